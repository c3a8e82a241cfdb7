// Stand-in for the Bukkit API: SideGate calls none of its members.
package org.bukkit.scheduler;

public interface BukkitTask {
}
