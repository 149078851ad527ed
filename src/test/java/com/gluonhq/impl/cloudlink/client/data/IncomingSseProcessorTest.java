/*
 * Tests IncomingSseProcessor against the server that TestEnv starts once for the class. The shared
 * processor for the default configuration must follow update and delete events of a registered
 * object. A processor for another host must take its identifier and function chunks from a local
 * stream. Missing or wrong credentials must give no identifier.
 */
package com.gluonhq.impl.cloudlink.client.data;

import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_ONLY;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_READ_THROUGH;
import static com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl.UsageType.STORE;
import static com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl.UsageType.UPDATE;
import static com.gluonhq.impl.cloudlink.client.data.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableRemoteFunctionChunkedListImpl;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class IncomingSseProcessorTest {

    @BeforeAll
    static void startAll() throws Exception {
        start();
    }

    /**
     * Each call builds a new object under "text", so a test can change the server value through
     * one object and watch another.
     */
    private static GluonObservableObjectImpl<String> text(SyncFlag... syncFlags) {
        return new GluonObservableObjectImpl<>(new DataClient(CLOUD_ONLY, null), "text", new ConnectMetadataString(), syncFlags);
    }

    /**
     * The processor of the configuration with the given host and key.
     */
    private static IncomingSseProcessor processor(String host, String key) {
        // Host and key are set only while the configuration is read; because
        // CloudLinkConfiguration reads the properties at construction, restoring them leaves the
        // returned processor on the given host and key and the other tests on TestEnv's.
        String[] kept = {System.getProperty(HOST), System.getProperty(KEY)};
        System.setProperty(HOST, host);
        System.setProperty(KEY, key);
        try {
            return IncomingSseProcessor.getInstance(CloudLinkConfiguration.get());
        } finally {
            System.setProperty(HOST, kept[0]);
            System.setProperty(KEY, kept[1]);
        }
    }

    @Test
    void updateAndDeleteEventsReachRegisteredObject() throws Exception {
        // The processor for the default configuration must be the one TestEnv keeps in sse.
        assertSame(sse, IncomingSseProcessor.getInstance(CloudLinkConfiguration.get()));
        GluonObservableObjectImpl<String> followed = text(OBJECT_READ_THROUGH);
        followed.set("old");
        write(followed, CLOUD_ONLY, STORE, null, "old");
        String sseIdentifier = sse.getSseIdentifier();
        assertNotNull(sseIdentifier);
        // A second call must return the same identifier.
        assertEquals(sseIdentifier, sse.getSseIdentifier());

        // A different object writes the update, so followed can change only through the event
        // stream.
        write(text(), CLOUD_ONLY, UPDATE, null, "new");
        await(() -> "new".equals(followed.get()));

        // Removal through yet another object must leave followed in the REMOVED state with no
        // value.
        new GluonCloudObjectDataWriterImpl<String>(sse, CLOUD_ONLY, null).removeObject(text());
        await(() -> followed.getState() == ConnectState.REMOVED);
        assertNull(followed.get());
    }

    @Test
    void chunksOfOwnStreamReachRegisteredChunkedList() throws Exception {
        // Port 0 takes a free loopback port, so this stream does not clash with TestEnv's server.
        HttpServer stream = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stream.createContext("/data/client/sse", exchange -> {
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                // The register event gives the stream's identifier; each chunk event names the
                // function in its first data line and carries the payload in the second, so the
                // chunk for "other" must not reach the list registered as "fn".
                out.write(("event: register\ndata: own-stream\n\n"
                        + "event: remote_function_chunk\ndata: fn\ndata: {\"value\":\"one\"}\n\n"
                        + "event: remote_function_chunk\ndata: other\ndata: {\"value\":\"lost\"}\n\n"
                        + "event: remote_function_chunk\ndata: fn\ndata: {\"value\":\"two\"}\n\n").getBytes(StandardCharsets.UTF_8));
            }
        });
        stream.start();
        try {
            IncomingSseProcessor processor = processor("http://127.0.0.1:" + stream.getAddress().getPort(), "key");
            GluonObservableRemoteFunctionChunkedListImpl<String> chunks = new GluonObservableRemoteFunctionChunkedListImpl<>("fn", new ConnectMetadataString());
            processor.registerList(chunks);
            assertEquals("own-stream", processor.getSseIdentifier());
            await(() -> chunks.size() == 2);
            // The two matching chunks must arrive in stream order.
            assertEquals(List.of("one", "two"), chunks);
        } finally {
            stream.stop(0);
        }
    }

    @Test
    void missingOrWrongCredentialsGiveNoIdentifier() throws Exception {
        long begin = System.currentTimeMillis();
        // An empty key must give no identifier, and within one second.
        assertNull(processor("http://localhost:1", "").getSseIdentifier());
        assertTrue(System.currentTimeMillis() - begin < 1000);

        // Records are collected from whichever thread logs them, and the list accepts adds while
        // the test reads it.
        List<LogRecord> records = new CopyOnWriteArrayList<>();
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                records.add(record);
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger.getLogger(IncomingSseProcessor.class.getName()).addHandler(handler);
        try {
            IncomingSseProcessor processor = processor("http://127.0.0.1:" + server.getPort(), "wrong");
            // Rejected credentials must surface as an IOException from getSseIdentifier, together
            // with a SEVERE record that mentions credentials.
            assertThrows(IOException.class, processor::getSseIdentifier);
            assertTrue(records.stream().anyMatch(r -> r.getLevel() == Level.SEVERE && r.getMessage().contains("credentials")));
        } finally {
            // The handler is removed so it does not keep collecting records for later tests.
            Logger.getLogger(IncomingSseProcessor.class.getName()).removeHandler(handler);
        }
    }
}
