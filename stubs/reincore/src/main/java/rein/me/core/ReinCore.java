/*
 * Replacement for the ReinCore library (the plug-in maker's own library, not served by any
 * registry). ReinCore: facts about this server shared by the library's parts; here only the
 * server's name, which tags cross-server packets, filter reports and the <server> placeholder.
 */
package rein.me.core;

/** Entry point of the ReinCore replacement. */
public final class ReinCore {

    private ReinCore() {
    }

    /** @return this server's name: system property {@code reincore.server-name}, else "server" */
    public static String serverName() {
        return System.getProperty("reincore.server-name", "server");
    }
}
