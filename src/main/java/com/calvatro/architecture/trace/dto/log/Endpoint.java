package com.calvatro.architecture.trace.dto.log;

import java.net.URI;
import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The remote side of a traced call: service name, IPv4 address and port, each possibly null.
 */
public class Endpoint {

    private static final Logger logger = LoggerFactory.getLogger(Endpoint.class);

    private final String serviceName;
    private final String ipv4;
    private final Integer port;

    public Endpoint(String serviceName, String ipv4, Integer port) {
        this.serviceName = serviceName;
        this.ipv4 = ipv4;
        this.port = port;
    }

    public String serviceName() {
        return serviceName;
    }

    public String ipv4() {
        return ipv4;
    }

    public Integer port() {
        return port;
    }

    /**
     * The database a connection points at: its catalog as service name, and the host and port of
     * its JDBC URL, e.g. jdbc:mysql://10.0.0.1:3306/db. An URL without a host leaves both null; a
     * null connection or a failing lookup gives an empty endpoint.
     */
    public static Endpoint remoteDbEndpoint(Connection connection) {
        if (connection == null) {
            return new Endpoint(null, null, null);
        }
        try {
            URI uri = URI.create(connection.getMetaData().getURL().substring("jdbc:".length()));
            return new Endpoint(connection.getCatalog(), uri.getHost(), uri.getPort() == -1 ? null : uri.getPort());
        } catch (Exception e) {
            logger.warn(" can not read db endpoint from connection ", e);
            return new Endpoint(null, null, null);
        }
    }
}
