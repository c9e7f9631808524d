package com.calvatro.architecture.trace.constant;

/**
 * Which side of a call a span stands for.
 */
public enum Kind {
    CLIENT,
    SERVER
}
