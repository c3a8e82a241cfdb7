// Stand-in for ProtocolLib's login-time player: before the login ends only its address is known,
// and getInjector() hands out the connection's injector.
package plainserver;

import java.net.InetSocketAddress;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Player;

public final class LoginPlayer implements Player {

    private final Connection connection;

    LoginPlayer(final Connection connection) {
        this.connection = connection;
    }

    public Object getInjector() {
        return connection;
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) connection.getRemoteAddress();
    }

    @Override
    public String getName() {
        throw new UnsupportedOperationException("The player is still logging in");
    }

    @Override
    public UUID getUniqueId() {
        throw new UnsupportedOperationException("The player is still logging in");
    }

    @Override
    public Set<String> getScoreboardTags() {
        throw new UnsupportedOperationException("The player is still logging in");
    }

    @Override
    public boolean addScoreboardTag(final String tag) {
        throw new UnsupportedOperationException("The player is still logging in");
    }

    @Override
    public boolean removeScoreboardTag(final String tag) {
        throw new UnsupportedOperationException("The player is still logging in");
    }
}
