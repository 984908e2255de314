/*
 * Compile-time constants: a debug-build switch and the base address of the default server.
 */
package uk.co.elririx.smartpressure;

public final class Config {

    public static final boolean DEBUG_BUILD = false;
    public static final String DEFAULT_SERVER = "https://www.app-server.example/";
}
