// Stand-in for the game server's network listener: it holds the open connections.
package plainserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ServerConnectionListener {

    private final List<Connection> connections = new CopyOnWriteArrayList<>();

    public List<Connection> getConnections() {
        return connections;
    }
}
