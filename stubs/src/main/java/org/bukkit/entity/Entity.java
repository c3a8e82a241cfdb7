// Stand-in for the Bukkit API: only named by ProtocolLib's ProtocolManager, which the plain server
// implements.
package org.bukkit.entity;

public interface Entity {
}
