// Stand-in for the Bukkit API.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerJoinEvent extends Event {

    private final Player player;

    public PlayerJoinEvent(final Player player, final String joinMessage) {
        // Drops the join message that Bukkit keeps.
        this.player = player;
    }

    public final Player getPlayer() {
        return player;
    }
}
