package standin;

import com.sun.net.httpserver.HttpsServer;

import java.net.InetSocketAddress;

/**
 * Stand-in for the patron server (server.example), a licence server that cannot be had here. It
 * always refuses: its whitelist query lists no account, and every code sent to register-user is
 * rejected with an error reply that carries svrbkErrMsg.
 */
public final class PatronServer {
    public static HttpsServer start(InetSocketAddress address, String folder) throws Exception {
        HttpsServer server = Https.create(address, folder);
        server.createContext("/admin/api/register-user", exchange -> {
            exchange.getRequestBody().readAllBytes();
            Https.replyJson(exchange, 403, "{\"svrbkErrMsg\":\"This code is not valid.\"}");
        });
        server.createContext("/admin/api", exchange -> {
            exchange.getRequestBody().readAllBytes();
            Https.replyJson(exchange, 200, "{\"data\":{\"allWhitelistedUsers\":[]}}");
        });
        server.start();
        return server;
    }

    private PatronServer() {
    }
}
