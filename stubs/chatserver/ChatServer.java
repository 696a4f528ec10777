// Stand-in for the chat server that the app's FlukyServerService describes: an in-memory HTTP server on loopback.
// Its pushes are kept per receiving user until takePushes hands them over, as the push service would.
package chatserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ChatServer {

    private static final Gson GSON = new Gson();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> ROUTES = Set.of(
            "POST users", "PUT users/me", "DELETE users/me",
            "PUT users/*/status", "GET users/*/status", "PUT users/*/block",
            "PUT conversations/*/typing", "POST search", "DELETE search", "POST messages");
    /** A push names the app's broadcast it becomes. */
    private static final String NEW_CONTACT = "com.brivafen.chaskapp.NEW_CONTACT",
            NEW_MESSAGE = "com.brivafen.chaskapp.NEW_MESSAGE",
            STATUS = "com.brivafen.chaskapp.UPDATE_USER_STATUS",
            UNLOCKED = "com.brivafen.chaskapp.UNLOCKED_USER";
    /** Messages longer than this count towards unlocking; each of two users must send UNLOCK_COUNT. */
    private static final int LONG_MESSAGE = 10, UNLOCK_COUNT = 15;

    private static final class User {
        final String id;
        final String token;
        JsonObject profile;
        String status;
        String partner;
        final Set<String> blocked = new HashSet<>();

        User(String id, String token, JsonObject profile) {
            this.id = id;
            this.token = token;
            this.profile = profile;
            this.status = String.valueOf(System.currentTimeMillis());
        }
    }

    /** A reply: HTTP code and a JSON body (null = empty body). */
    private static final class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    // All state below is guarded by synchronized (lock).
    private final Object lock = new Object();
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> byToken = new HashMap<>();
    private final Map<String, JsonObject> waiting = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> messages = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    /** Long messages sent, by "sender>receiver". */
    private final Map<String, Integer> longMessages = new HashMap<>();

    private final HttpServer server;
    private final ExecutorService executor;

    public ChatServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdown();
    }

    public String partnerOf(String userId) {
        synchronized (lock) {
            User u = users.get(userId);
            return u == null ? null : u.partner;
        }
    }

    public List<JsonObject> messagesFor(String userId) {
        synchronized (lock) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject m : messages.getOrDefault(userId, List.of())) {
                copy.add(m.deepCopy());
            }
            return copy;
        }
    }

    public JsonObject profileOf(String userId) {
        synchronized (lock) {
            User u = users.get(userId);
            return u == null ? null : u.profile.deepCopy();
        }
    }

    /** The pushes kept for the user, oldest first; they are handed over once. */
    public List<Map<String, String>> takePushes(String userId) {
        synchronized (lock) {
            List<Map<String, String>> taken = pushes.remove(userId);
            return taken == null ? new ArrayList<>() : taken;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3000;
        ChatServer server = new ChatServer(port);
        System.out.println(server.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Reply reply;
            try {
                reply = route(exchange);
            } catch (RuntimeException e) { // malformed JSON or wrong field types
                reply = new Reply(400, null);
            }
            byte[] bytes = reply.body == null ? new byte[0]
                    : GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            }
        }
    }

    private Reply route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String[] p = path.split("/");
        String key = exchange.getRequestMethod() + " " + path;
        String arg = null;
        if (p.length == 3) {
            key = exchange.getRequestMethod() + " " + p[0] + "/*/" + p[2];
            arg = p[1];
        }
        if (!ROUTES.contains(key)) {
            return new Reply(404, null);
        }
        String text;
        try (InputStream in = exchange.getRequestBody()) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        synchronized (lock) {
            if (key.equals("POST users")) {
                return createUser(object(text));
            }
            User me = auth != null && auth.startsWith("Bearer ") ? byToken.get(auth.substring(7)) : null;
            if (me == null) {
                return new Reply(401, null);
            }
            JsonObject body = text.isBlank() ? null : object(text);
            switch (key) {
                case "PUT users/me":
                    me.profile = object(body);
                    return ok("ok");
                case "DELETE users/me":
                    users.remove(me.id);
                    byToken.remove(me.token);
                    waiting.remove(me.id);
                    messages.remove(me.id);
                    pushes.remove(me.id);
                    return ok(true);
                case "PUT users/*/status":
                    return setStatus(me, arg, object(body));
                case "GET users/*/status": {
                    User u = users.get(arg);
                    return u == null ? new Reply(404, null) : ok(u.status);
                }
                case "PUT users/*/block": {
                    if (!users.containsKey(arg)) {
                        return new Reply(404, null);
                    }
                    boolean block = object(body).get("block").getAsBoolean();
                    if (block) {
                        me.blocked.add(arg);
                    } else {
                        me.blocked.remove(arg);
                    }
                    return ok(block);
                }
                case "PUT conversations/*/typing":
                    me.status = object(body).get("typing").getAsBoolean() ? "typing" : "online";
                    pushStatus(me);
                    return ok("ok");
                case "POST search":
                    return search(me, object(body));
                case "DELETE search":
                    waiting.remove(me.id);
                    return ok("cancelled");
                case "POST messages":
                    return sendMessage(me, object(body));
                default:
                    return new Reply(404, null);
            }
        }
    }

    private Reply createUser(JsonObject profile) {
        String id = randomHex(12);
        String token = UUID.randomUUID().toString();
        User user = new User(id, token, profile);
        users.put(id, user);
        byToken.put(token, user);
        JsonObject answer = new JsonObject();
        answer.addProperty("_id", id);
        answer.addProperty("token", token);
        return new Reply(200, answer);
    }

    private Reply setStatus(User me, String userId, JsonObject body) {
        if (!me.id.equals(userId)) {
            return new Reply(403, null);
        }
        String status = body.get("status").getAsString();
        if (status.equals("online")) {
            me.status = "online";
        } else if (status.equals("offline")) {
            me.status = String.valueOf(System.currentTimeMillis());
        } else {
            return new Reply(400, null);
        }
        pushStatus(me);
        return ok("ok");
    }

    private Reply search(User me, JsonObject search) {
        waiting.remove(me.id);
        Iterator<Map.Entry<String, JsonObject>> it = waiting.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, JsonObject> entry = it.next();
            User other = users.get(entry.getKey());
            if (other != null && fits(me, search, other, entry.getValue())) {
                it.remove();
                me.partner = other.id;
                other.partner = me.id;
                push(me.id, contactPush(other));
                push(other.id, contactPush(me));
                return ok("paired");
            }
        }
        waiting.put(me.id, search);
        return ok("searching");
    }

    private boolean fits(User a, JsonObject searchA, User b, JsonObject searchB) {
        return wantsGender(searchA, b.profile) && wantsGender(searchB, a.profile)
                && inAgeRange(searchA, age(b.profile)) && inAgeRange(searchB, age(a.profile))
                && shareLanguage(searchA, searchB)
                && !a.blocked.contains(b.id) && !b.blocked.contains(a.id);
    }

    private static boolean wantsGender(JsonObject search, JsonObject profile) {
        int wanted = search.has("gender") ? search.get("gender").getAsInt() : 3;
        if (wanted == 3) {
            return true;
        }
        String gender = profile.has("gender") ? profile.get("gender").getAsString() : "";
        return (wanted == 1 && gender.equals("MALE")) || (wanted == 2 && gender.equals("FEMALE"));
    }

    private static boolean inAgeRange(JsonObject search, int age) {
        int min = search.has("ageMin") ? search.get("ageMin").getAsInt() : 0;
        int max = search.has("ageMax") ? search.get("ageMax").getAsInt() : 60;
        return age >= min && (max >= 60 || age <= max);
    }

    private static int age(JsonObject profile) {
        long birthday = profile.has("birthday") ? profile.get("birthday").getAsLong() : 0;
        LocalDate born = Instant.ofEpochMilli(birthday).atZone(ZoneOffset.UTC).toLocalDate();
        return Period.between(born, LocalDate.now(ZoneOffset.UTC)).getYears();
    }

    private static boolean shareLanguage(JsonObject a, JsonObject b) {
        if (!a.has("languages") || !b.has("languages")) {
            return false;
        }
        JsonArray languagesB = b.getAsJsonArray("languages");
        for (JsonElement language : a.getAsJsonArray("languages")) {
            if (languagesB.contains(language)) {
                return true;
            }
        }
        return false;
    }

    private Reply sendMessage(User me, JsonObject message) {
        User receiver = message.has("to") ? users.get(message.get("to").getAsString()) : null;
        if (receiver == null) {
            return new Reply(404, null);
        }
        if (receiver.blocked.contains(me.id)) {
            return ok("blocked");
        }
        String id = randomHex(12);
        JsonObject stored = message.deepCopy();
        stored.addProperty("_id", id);
        stored.addProperty("from", me.id);
        messages.computeIfAbsent(receiver.id, k -> new ArrayList<>()).add(stored);
        Map<String, String> push = new HashMap<>();
        for (Map.Entry<String, JsonElement> field : stored.entrySet()) {
            putPresent(push, field.getKey(), field.getValue());
        }
        push.put("action", NEW_MESSAGE);
        push(receiver.id, push);
        String content = push.getOrDefault("content", "");
        if (content.length() > LONG_MESSAGE
                && longMessages.merge(me.id + ">" + receiver.id, 1, Integer::sum) == UNLOCK_COUNT
                && longMessages.getOrDefault(receiver.id + ">" + me.id, 0) >= UNLOCK_COUNT) {
            push(me.id, userPush(UNLOCKED, receiver.id, null));
            push(receiver.id, userPush(UNLOCKED, me.id, null));
        }
        return ok(id);
    }

    private void push(String userId, Map<String, String> push) {
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(push);
    }

    /** The user's id and profile, for the user paired with them. */
    private static Map<String, String> contactPush(User user) {
        Map<String, String> push = new HashMap<>();
        push.put("action", NEW_CONTACT);
        push.put("serverId", user.id);
        for (String field : new String[] {"name", "gender", "birthday", "profileImageURL"}) {
            putPresent(push, field, user.profile.get(field));
        }
        return push;
    }

    /** A push's data are strings; a missing or null JSON value is left out. */
    private static void putPresent(Map<String, String> push, String name, JsonElement value) {
        if (value != null && !value.isJsonNull()) {
            push.put(name, value.getAsString());
        }
    }

    private static Map<String, String> userPush(String action, String userId, String status) {
        Map<String, String> push = new HashMap<>();
        push.put("action", action);
        push.put("userId", userId);
        if (status != null) {
            push.put("userStatus", status);
        }
        return push;
    }

    /** The user's new status, for their partner. */
    private void pushStatus(User me) {
        if (me.partner != null && users.containsKey(me.partner)) {
            push(me.partner, userPush(STATUS, me.id, me.status));
        }
    }

    /** The text as a JSON object; anything else throws (answered 400). */
    private static JsonObject object(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /** The body as an object; a missing body fails with IllegalArgumentException (answered 400). */
    private static JsonObject object(JsonObject body) {
        if (body == null) {
            throw new IllegalArgumentException("JSON object body expected");
        }
        return body;
    }

    private static Reply ok(String value) {
        return new Reply(200, new JsonPrimitive(value));
    }

    private static Reply ok(boolean value) {
        return new Reply(200, new JsonPrimitive(value));
    }

    private static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }
}
