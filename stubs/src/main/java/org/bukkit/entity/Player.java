// Stand-in for the Bukkit API: only the members that SideGate calls. Bukkit declares them on
// Player's parent types; the calls resolve the same either way.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import org.bukkit.OfflinePlayer;

public interface Player extends OfflinePlayer {

    String getName();

    UUID getUniqueId();

    InetSocketAddress getAddress();

    Set<String> getScoreboardTags();

    boolean addScoreboardTag(String tag);

    boolean removeScoreboardTag(String tag);
}
