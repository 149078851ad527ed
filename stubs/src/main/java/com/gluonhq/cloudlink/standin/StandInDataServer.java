/*
 * Stand-in for the cloud data service, which cannot be had here: a small HTTP server on this
 * machine that keeps objects and lists in memory under /data/client/ and sends its changes as
 * server-sent events to every open stream.
 */
package com.gluonhq.cloudlink.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;

public class StandInDataServer {
    private static final Logger LOGGER = Logger.getLogger(StandInDataServer.class.getName());
    private static final String BASE = "/data/client/";

    private final HttpServer server;
    private final String authorization;
    private final Map<String, String> objects = new HashMap<>();
    private final Map<String, Map<String, String>> lists = new HashMap<>();
    private final List<OutputStream> streams = new CopyOnWriteArrayList<>();

    public StandInDataServer(int port, String applicationKey, String applicationSecret) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString(
                (applicationKey + ":" + applicationSecret).getBytes(StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext(BASE, this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        StandInDataServer dataServer = new StandInDataServer(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Stand-in data server listening on port " + dataServer.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * The payload of the object with that identifier, or null.
     */
    public synchronized String getObject(String identifier) {
        return objects.get(identifier);
    }

    /**
     * A copy of the list's entries, uid to payload, in order.
     */
    public synchronized Map<String, String> getList(String identifier) {
        return new LinkedHashMap<>(lists.getOrDefault(identifier, Map.of()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String call = exchange.getRequestURI().getPath().substring(BASE.length());
        if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            LOGGER.info("401 for " + call);
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
            return;
        }
        if (call.equals("sse")) {
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            OutputStream stream = exchange.getResponseBody();
            synchronized (this) {
                send(stream, "register", UUID.randomUUID().toString());
                streams.add(stream);
            }
            return;
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        JsonObject answer = answer(call, form);
        byte[] body = answer == null ? new byte[0] : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized JsonObject answer(String call, Map<String, String> form) {
        String identifier = form.get("identifier");
        String objectIdentifier = form.get("objectIdentifier");
        String target = form.get("target");
        Map<String, String> holder = form.containsKey("listIdentifier")
                ? lists.computeIfAbsent(form.get("listIdentifier"), l -> new LinkedHashMap<>()) : objects;
        switch (call) {
            case "retrieveObject":
                return objects.containsKey(identifier) ? entry(identifier, objects.get(identifier)) : JsonObject.EMPTY_JSON_OBJECT;
            case "storeObject":
            case "updateObject":
                String old = holder.put(identifier, target);
                if (old != null) {
                    JsonObject before = parse(old);
                    parse(target).forEach((field, value) -> {
                        if (!Objects.equals(before.get(field), value)) {
                            broadcast("update", identifier, Json.createObjectBuilder().add(field, value).build().toString());
                        }
                    });
                }
                return entry(identifier, target);
            case "addToList":
                lists.computeIfAbsent(identifier, l -> new LinkedHashMap<>()).put(objectIdentifier, target);
                broadcast("add", identifier, entry(objectIdentifier, target).toString());
                return entry(objectIdentifier, target);
            case "removeFromList":
                lists.computeIfAbsent(identifier, l -> new LinkedHashMap<>()).remove(objectIdentifier);
                broadcast("remove", identifier, objectIdentifier);
                return JsonObject.EMPTY_JSON_OBJECT;
            case "deleteObject":
                objects.remove(identifier);
                broadcast("delete", identifier, identifier);
                return JsonObject.EMPTY_JSON_OBJECT;
            case "updateField":
                JsonObjectBuilder merged = Json.createObjectBuilder(parse(holder.getOrDefault(objectIdentifier, "{}")));
                parse(target).forEach(merged::add);
                String payload = merged.build().toString();
                holder.put(objectIdentifier, payload);
                broadcast("update", objectIdentifier, target);
                return entry(objectIdentifier, payload);
            default:
                return null;
        }
    }

    private static JsonObject entry(String uid, String payload) {
        return Json.createObjectBuilder().add("payload", payload).add("uid", uid).build();
    }

    private static JsonObject parse(String json) {
        try (JsonReader reader = Json.createReader(new StringReader(json))) {
            return reader.readObject();
        }
    }

    private void broadcast(String type, String... data) {
        for (OutputStream stream : streams) {
            try {
                send(stream, type, data);
            } catch (IOException e) {
                streams.remove(stream);
            }
        }
    }

    private static void send(OutputStream stream, String type, String... data) throws IOException {
        StringBuilder event = new StringBuilder("event: ").append(type).append('\n');
        for (String line : data) {
            event.append("data: ").append(line).append('\n');
        }
        stream.write(event.append('\n').toString().getBytes(StandardCharsets.UTF_8));
        stream.flush();
    }
}
