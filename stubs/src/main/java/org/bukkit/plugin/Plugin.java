// Stand-in for the Bukkit API: only the members that SideGate, ProtocolLib and the plain server call.
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {

    String getName();

    PluginDescriptionFile getDescription();

    boolean isEnabled();

    Logger getLogger();

    Server getServer();

    void onEnable();

    void onDisable();
}
