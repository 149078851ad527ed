/*
 * Shared fixture for the data tests. It starts StandInDataServer, a temporary storage directory,
 * the client system properties and the JavaFX toolkit once. It holds the single
 * IncomingSseProcessor that all tests register with. Its helpers build observables, write through
 * a fresh writer, read storage files and wait for asynchronous work. Waiting either polls a
 * condition or sends a marker along the same path as the awaited work and polls until the marker
 * arrives.
 */
package com.gluonhq.impl.cloudlink.client.data;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.cloudlink.standin.StandInDataServer;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataObject;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

import javax.json.Json;
import javax.json.JsonObject;

/**
 * The stand-in data server on a free port, a temporary private storage and the JavaFX toolkit,
 * started once for all tests.
 */
final class TestEnv {
    /**
     * Names of the system properties the client configuration reads; ObjectDataTest briefly
     * changes KEY to build a refused reader.
     */
    static final String HOST = "com.gluonhq.cloudlink.client.host";
    static final String KEY = "com.gluonhq.cloudlink.client.applicationKey";
    /**
     * Serialises Note as a JSON object with title and stars, as the server payloads in the tests
     * show.
     */
    static final ConnectMetadataObject<Note> NOTES = new ConnectMetadataObject<>(Note.class);
    static StandInDataServer server;
    /**
     * Created once in start and shared by every observable and writer in both test classes.
     */
    static IncomingSseProcessor sse;

    public static class Note {
        final StringProperty title = new SimpleStringProperty();
        final IntegerProperty stars = new SimpleIntegerProperty();

        public Note() {
        }

        Note(String title) {
            this.title.set(title);
        }
    }

    /**
     * Synchronized and guarded by the null check, so a second test class reuses the running
     * server; Platform.startup may run only once per JVM and throws if called again.
     */
    static synchronized void start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port, which getPort reads back. The key and
            // secret must match the properties below, or every request gets 401.
            server = new StandInDataServer(0, "key", "secret");
            System.setProperty(HOST, "http://localhost:" + server.getPort());
            System.setProperty(KEY, "key");
            System.setProperty("com.gluonhq.cloudlink.client.applicationSecret", "secret");
            System.setProperty("com.gluonhq.cloudlink.client.privateStorage", Files.createTempDirectory("storage").toString());
            Platform.startup(() -> { });
            // Built after the properties are set, so CloudLinkConfiguration.get() sees the host,
            // key, secret and storage path.
            sse = IncomingSseProcessor.getInstance(CloudLinkConfiguration.get());
        }
    }

    /**
     * Polls every 20 ms and fails the test with timed out after about 10 seconds; a condition that
     * is already true returns at once.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * Each call builds its own DataClient without a user client, so no sign-in is asked for.
     */
    static GluonObservableObjectImpl<Note> note(OperationMode mode, String identifier, SyncFlag... syncFlags) {
        return new GluonObservableObjectImpl<>(new DataClient(mode, null), identifier, NOTES, syncFlags);
    }

    /**
     * Writes one value with a fresh writer and no user client. listIdentifier is null for plain
     * objects, and the writer's result is returned unchanged.
     */
    static <T> Optional<T> write(GluonObservableObjectImpl<T> observable, OperationMode mode,
                                 GluonCloudObjectDataWriterImpl.UsageType usageType, String listIdentifier, T value) throws Exception {
        GluonCloudObjectDataWriterImpl<T> writer = new GluonCloudObjectDataWriterImpl<>(observable, sse, mode, null);
        writer.setUsageType(usageType);
        writer.setListIdentifier(listIdentifier);
        return writer.writeObject(value);
    }

    /**
     * Any failure, a missing file included, gives an empty string, so await conditions keep
     * polling instead of throwing.
     */
    static String file(String name) {
        try {
            return Files.readString(Path.of(PrivateStorage.get().getPath(), name));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The given key of each entry of a list file, in order; empty while the file is unreadable.
     */
    static List<String> listFile(String name, String key) {
        try {
            // If the payload array holds entries with uids a and b, key uid gives [a, b]. An empty
            // string from file fails to parse and so gives an empty list.
            JsonObject list = Json.createReader(new StringReader(file(name))).readObject();
            return list.getJsonArray("payload").getValuesAs(JsonObject.class).stream()
                    .map(entry -> entry.getString(key)).collect(Collectors.toList());
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Returns once every event that the server sent before has been handled.
     */
    static void eventsDone() throws Exception {
        sse.getSseIdentifier();
        // A random identifier, so no list of any test shares it and only the marker below can fill
        // it.
        GluonObservableListImpl<String> list = new GluonObservableListImpl<>(new DataClient(OperationMode.CLOUD_ONLY, null),
                UUID.randomUUID().toString(), new ConnectMetadataString());
        sse.registerList(list);
        // The marker is added through the server, which sends its add event on the same streams
        // after the events it sent before. When list sees the marker, those earlier events have
        // been handled.
        write(new GluonObservableObjectImpl<>(new DataClient(OperationMode.CLOUD_ONLY, null), "done", new ConnectMetadataString()),
                OperationMode.CLOUD_ONLY, GluonCloudObjectDataWriterImpl.UsageType.ADD_TO_LIST, list.getIdentifier(), "done");
        await(() -> list.size() == 1);
    }

    /**
     * Returns once every field update queued before has run.
     */
    static void fieldUpdatesDone() throws Exception {
        String identifier = UUID.randomUUID().toString();
        // A local-only sentinel with write-through, whose title change is queued behind the field
        // updates already waiting.
        GluonObservableObjectImpl<Note> sentinel = note(OperationMode.LOCAL_ONLY, identifier, SyncFlag.OBJECT_WRITE_THROUGH);
        sentinel.set(new Note("Sentinel"));
        write(sentinel, OperationMode.LOCAL_ONLY, GluonCloudObjectDataWriterImpl.UsageType.STORE, null, sentinel.get());
        // The store must reach the file first, so that Done below can only come from the queued
        // field update.
        await(() -> file(identifier).contains("Sentinel"));
        sentinel.get().title.set("Done");
        await(() -> file(identifier).contains("Done"));
    }
}
