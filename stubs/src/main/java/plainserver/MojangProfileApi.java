// Stand-in for Mojang's profile API (GET <base>/<name>) as a small HTTP server on 127.0.0.1: 200 with
// the account's compact id and name, 404 for a name with no account.
package plainserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

public final class MojangProfileApi {

    private static final String PATH = "/users/profiles/minecraft/";

    private final Map<String, GameProfile> accounts;
    private final HttpServer http;

    public MojangProfileApi(final Map<String, GameProfile> accounts, final int port) throws IOException {
        this.accounts = accounts;
        this.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext(PATH, this::answer);
        http.start();
    }

    /** The address that SideGate's config points at. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + PATH;
    }

    public void stop() {
        http.stop(0);
    }

    private void answer(final HttpExchange exchange) throws IOException {
        final String name = exchange.getRequestURI().getPath().substring(PATH.length());
        final GameProfile account = accounts.get(name.toLowerCase(Locale.ROOT));
        if (account == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        final byte[] body = ("{\"id\":\"" + account.getId().toString().replace("-", "")
                + "\",\"name\":\"" + account.getName() + "\"}").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
