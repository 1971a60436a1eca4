/*
 * Sorts the running system into Windows, macOS or a UNIX default by the prefix of the "os.name"
 * property.
 */
package com.ak.util;

/**
 * Enum naming the operating system the application runs on
 *
 */
public enum OS {
    WINDOWS,
    OSX,
    UNIX;

    /**
     * Get the current operating system from the "os.name" system property.
     *
     * @return WINDOWS or OSX for those systems, UNIX for any other
     */
    public static OS get() {
        // The empty default keeps startsWith safe when the property is unset, and such a system
        // counts as UNIX.
        final String osName = System.getProperty("os.name", "");

        if (osName.startsWith("Windows")) {
            return WINDOWS;
        } else if (osName.startsWith("Mac")) {
            return OSX;
        }

        return UNIX;
    }
}
