package com.calvatro.swift.occ.client.spring;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for the maker's config-centre client: reads properties files under the folder named by
 * the system property global.config.path; the environment and namespace come from the system
 * properties env and namespace.
 */
public class OccPropertiesLoaderUtils {

    /**
     * Empty when the folder is unset or the file is missing.
     */
    public static Properties getProperties(String pool, String path) {
        Properties properties = new Properties();
        String folder = System.getProperty("global.config.path");
        if (folder == null) {
            return properties;
        }
        File file = new File(folder, path);
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (IOException e) {
                throw new IllegalStateException("can not read " + file, e);
            }
        }
        return properties;
    }

    public static String getEnv() {
        return System.getProperty("env");
    }

    public static String getNamespace() {
        return System.getProperty("namespace");
    }
}
