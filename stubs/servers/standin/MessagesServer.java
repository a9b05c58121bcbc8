package standin;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's message server (app-server.example), which cannot be had here. It keeps
 * its messages in a data file (messages.json beside it), answers the app's allMessages query with
 * the messages whose isActive matches the query's where clause, each with just the fields the
 * query asks for, and serves the images in images/ as application/octet-stream. A plain GET of /
 * answers 200, as any reachable web server does.
 */
public final class MessagesServer {
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*|[{}():]");

    public static HttpsServer start(InetSocketAddress address, String folder, Path messagesFile) throws Exception {
        HttpsServer server = Https.create(address, folder);
        server.createContext("/admin/api", exchange -> answerQuery(exchange, messagesFile));
        server.createContext("/images/", exchange -> serveImage(exchange, Path.of(folder, "images")));
        server.createContext("/", exchange -> Https.reply(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8)));
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        String folder = args.length > 0 ? args[0] : "stubs/servers";
        start(new InetSocketAddress("127.0.0.1", 443), folder, Path.of(folder, "messages.json"));
        PatronServer.start(new InetSocketAddress("127.0.0.2", 443), folder);
        System.out.println("stand-in servers running on 127.0.0.1:443 and 127.0.0.2:443");
    }

    private static void answerQuery(HttpExchange exchange, Path messagesFile) throws IOException {
        Map<String, String> request;
        try (InputStream in = exchange.getRequestBody()) {
            request = new Gson().fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
        }
        List<String> tokens = new ArrayList<>();
        Matcher matcher = TOKEN.matcher(request == null || request.get("query") == null ? "" : request.get("query"));
        while (matcher.find()) {
            tokens.add(matcher.group());
        }
        int at = tokens.indexOf("allMessages");
        if (at < 0) {
            Https.replyJson(exchange, 400, "{\"errors\":[{\"message\":\"unknown query\"}]}");
            return;
        }
        Boolean active = null;
        int position = at + 1;
        if (position < tokens.size() && tokens.get(position).equals("(")) {
            int end = tokens.indexOf(")");
            int key = tokens.subList(position, end).indexOf("isActive");
            if (key >= 0) {
                active = Boolean.valueOf(tokens.get(position + key + 2));
            }
            position = end + 1;
        }
        Map<String, Object> selection = new LinkedHashMap<>();
        parseSelection(tokens, position, selection);

        List<Map<String, Object>> messages = new Gson().fromJson(Files.readString(messagesFile),
                new TypeToken<List<Map<String, Object>>>() { }.getType());
        List<Object> answer = new ArrayList<>();
        for (Map<String, Object> message : messages) {
            if (active == null || active.equals(message.get("isActive"))) {
                answer.add(project(message, selection));
            }
        }
        Map<String, Object> data = Collections.singletonMap("allMessages", answer);
        Https.replyJson(exchange, 200, new Gson().toJson(Collections.singletonMap("data", data)));
    }

    /** Reads a selection set starting at its opening brace into field name → sub-selection; returns the index after it. */
    private static int parseSelection(List<String> tokens, int position, Map<String, Object> selection) {
        position++;
        while (position < tokens.size() && !tokens.get(position).equals("}")) {
            String field = tokens.get(position++);
            Map<String, Object> children = new LinkedHashMap<>();
            if (position < tokens.size() && tokens.get(position).equals("{")) {
                position = parseSelection(tokens, position, children);
            }
            selection.put(field, children);
        }
        return position + 1;
    }

    @SuppressWarnings("unchecked")
    private static Object project(Object value, Map<String, Object> selection) {
        if (!(value instanceof Map) || selection.isEmpty()) {
            return value;
        }
        Map<String, Object> projected = new LinkedHashMap<>();
        for (Map.Entry<String, Object> field : selection.entrySet()) {
            projected.put(field.getKey(), project(((Map<String, Object>) value).get(field.getKey()),
                    (Map<String, Object>) field.getValue()));
        }
        return projected;
    }

    private static void serveImage(HttpExchange exchange, Path images) throws IOException {
        Path file = images.resolve(exchange.getRequestURI().getPath().substring("/images/".length())).normalize();
        if (!file.startsWith(images) || !Files.isRegularFile(file)) {
            Https.reply(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        Https.reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private MessagesServer() {
    }
}
