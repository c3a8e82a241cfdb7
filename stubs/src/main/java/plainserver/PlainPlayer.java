// Stand-in for a joined player: a name, a UUID, an address and scoreboard tags, which persist with
// the player's data (by UUID) across joins.
package plainserver;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.bukkit.entity.Player;

public final class PlainPlayer implements Player {

    private final UUID uniqueId;
    private final Set<String> tags = new CopyOnWriteArraySet<>();
    private String name;
    private InetSocketAddress address;

    PlainPlayer(final UUID uniqueId) {
        this.uniqueId = uniqueId;
    }

    void joined(final String joinedName, final InetSocketAddress joinedAddress) {
        this.name = joinedName;
        this.address = joinedAddress;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public InetSocketAddress getAddress() {
        return address;
    }

    @Override
    public Set<String> getScoreboardTags() {
        return tags;
    }

    @Override
    public boolean addScoreboardTag(final String tag) {
        // No limit here; the game refuses a new tag once the entity already has 1024.
        return tags.add(tag);
    }

    @Override
    public boolean removeScoreboardTag(final String tag) {
        return tags.remove(tag);
    }

    @Override
    public String toString() {
        return name + " (" + uniqueId + ") tags " + tags;
    }
}
