// Stand-in for the Bukkit API: only the members that SideGate and the plain server call.
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);
}
