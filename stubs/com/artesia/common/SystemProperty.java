/*
 * Stand-in for the credential encryption library's SystemProperty, which is not served anywhere:
 * only the member that the delivery service calls.
 */
package com.artesia.common;

import java.io.File;

public class SystemProperty {

    /**
     * True on systems whose file separator is the slash.
     */
    public static boolean isUnixEnv() {
        return File.separatorChar == '/';
    }
}
