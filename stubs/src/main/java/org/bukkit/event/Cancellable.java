// Stand-in for the Bukkit API: ProtocolLib's PacketEvent implements it.
package org.bukkit.event;

public interface Cancellable {

    boolean isCancelled();

    void setCancelled(boolean cancel);
}
