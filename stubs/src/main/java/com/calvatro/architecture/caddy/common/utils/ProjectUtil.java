package com.calvatro.architecture.caddy.common.utils;

/**
 * Stand-in for the maker's project jar: the application's name and build versions, read from
 * system properties.
 */
public class ProjectUtil {

    /**
     * Never null, because the tracer's local service name must be set.
     */
    public static String getProjectName() {
        return System.getProperty("project.name", "trace-client");
    }

    public static String getCurrentVersion() {
        return System.getProperty("project.version", "");
    }

    public static String getGitTagVersion() {
        return System.getProperty("project.git.tag");
    }

    public static String getGitBuildVersion() {
        return System.getProperty("project.git.build");
    }
}
