// Stand-in for the Bukkit API: ProtocolLib's PacketEvent names it as a parent type of Player.
package org.bukkit;

public interface OfflinePlayer {
}
