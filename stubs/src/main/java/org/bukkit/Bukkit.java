// Stand-in for the Bukkit API (the host is not to be had here): only the members that SideGate and
// ProtocolLib call. The plain server in package plainserver sets the server.
package org.bukkit;

import java.util.logging.Logger;

import org.bukkit.plugin.ServicesManager;

public final class Bukkit {

    private static Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    // Unlike Bukkit's, this may be called again, so that each test can start its own server.
    public static void setServer(final Server newServer) {
        server = newServer;
    }

    public static String getVersion() {
        return server.getVersion();
    }

    public static String getBukkitVersion() {
        return server.getBukkitVersion();
    }

    public static ServicesManager getServicesManager() {
        return server.getServicesManager();
    }

    public static Logger getLogger() {
        return server.getLogger();
    }

    public static boolean isPrimaryThread() {
        return server.isPrimaryThread();
    }
}
