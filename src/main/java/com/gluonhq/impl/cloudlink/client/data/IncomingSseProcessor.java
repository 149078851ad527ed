/*
 * Keeps one server-sent-events reader per CloudLink host and applies the events it receives from
 * the data service's /client/sse endpoint to the observable lists, chunked function lists and
 * objects registered with it. The reader runs on a daemon thread that is started lazily by the
 * first getSseIdentifier call, which then blocks until a register event supplies the identifier,
 * missing credentials release it, or the timeout passes. The registration maps are
 * ConcurrentHashMaps because callers register and unregister from other threads while the SSE
 * thread reads them. The SSE thread only reads lines, parses JSON and looks up targets, and
 * changes to observable state are posted to the JavaFX thread with Platform.runLater. The read
 * loop ends at end of stream or on the first exception of any kind.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.function.GluonObservableRemoteFunctionChunkedListImpl;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;

public class IncomingSseProcessor {
    private static final Logger LOGGER = Logger.getLogger(IncomingSseProcessor.class.getName());

    /**
     * Keyed by the plain host from getHost(), and guarded only by the synchronized getInstance,
     * since HashMap itself is not thread-safe.
     */
    private static final Map<String, IncomingSseProcessor> instances = new HashMap<>();

    /**
     * Read once at class load, in milliseconds, defaulting to 60000 (one minute); a non-numeric
     * property value makes Long.parseLong throw during class initialization.
     */
    private static final long sseRegistrationTimeout = Long.parseLong(
        System.getProperty("com.gluonhq.cloudlink.client.data.sseRegistrationTimeout", "60000")  // value in Milliseconds
    );

    /**
     * A null configuration map gives a factory with default settings, shared by every JSON parse
     * on the SSE thread.
     */
    private final JsonReaderFactory jsonReaderFactory = Json.createReaderFactory(null);

    /**
     * List identifier to list, looked up by add and remove events.
     */
    private final Map<String, GluonObservableListImpl> listMap = new ConcurrentHashMap<>();
    /**
     * List identifier to chunked function list, looked up by remote_function_chunk events.
     */
    private final Map<String, GluonObservableRemoteFunctionChunkedListImpl> asyncFunctionListMap = new ConcurrentHashMap<>();
    /**
     * Object uid to the list holding it, filled by add events for read-through lists and used by
     * update events when no observable object matches.
     */
    private final Map<String, GluonObservableListImpl> objectListMap = new ConcurrentHashMap<>();
    /**
     * Object identifier to observable object, checked first by update events and by delete events.
     */
    private final Map<String, GluonObservableObjectImpl> objectMap = new ConcurrentHashMap<>();

    /**
     * Guards the single sseThread.start() call, since starting a Thread twice throws
     * IllegalThreadStateException.
     */
    private final AtomicBoolean sseThreadStarted = new AtomicBoolean();
    private final Thread sseThread;

    /**
     * Counted down once, by a register event or by missing credentials; after that await returns
     * at once, so later getSseIdentifier calls do not block.
     */
    private final CountDownLatch registrationCountDown = new CountDownLatch(1);

    /**
     * Written on the SSE thread before countDown and read after await, and the latch's
     * happens-before ordering makes the written value visible to the caller.
     */
    private String sseIdentifier;

    /**
     * The first configuration seen for a host creates the processor, so a later configuration with
     * the same host but other credentials gets the existing instance and its credentials.
     */
    public static synchronized IncomingSseProcessor getInstance(CloudLinkConfiguration cloudLinkConfiguration) {
        cloudLinkConfiguration.validateCredentials();

        IncomingSseProcessor sseProcessor = instances.get(cloudLinkConfiguration.getHost());
        if (sseProcessor == null) {
            sseProcessor = new IncomingSseProcessor(cloudLinkConfiguration);
            instances.put(cloudLinkConfiguration.getHost(), sseProcessor);
        }
        return sseProcessor;
    }

    /**
     * Only builds the thread; no connection is opened until getSseIdentifier starts it.
     */
    private IncomingSseProcessor(CloudLinkConfiguration cloudLinkConfiguration) {
        sseThread = new Thread("Gluon CloudLink SSE Thread") {
            @Override
            public void run() {
                // The connection uses the host with the data namespace, while the instance is
                // keyed by the plain host.
                if (cloudLinkConfiguration.hasValidCredentials()) {
                    try {
                        RestClient restClient = RestClient.create()
                                .host(cloudLinkConfiguration.getHost("data")) // always add data namespace
                                .path("/client/sse")
                                .header("Cache-Control", "no-cache")
                                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
                        RestDataSource dataSource = restClient.createRestDataSource();
                        LOGGER.fine("Connecting SSE reader to " + cloudLinkConfiguration.getHost());
                        try (BufferedReader reader =
                                     new BufferedReader(new InputStreamReader(dataSource.getInputStream()));) {
                            LOGGER.fine("SSE reader connected successfully.");
                            // Blocks on this thread for the life of the connection, reading events
                            // until the stream ends or an exception stops the loop.
                            activate(reader);
                        } catch (IOException e) {
                            // A 401 is logged as a credential error and swallowed, while any other
                            // IOException is rethrown to the outer catch and logged; in both cases
                            // the latch is not released, so waiting callers get the timeout
                            // IOException.
                            if (dataSource.getResponseCode() == 401) {
                                LOGGER.log(Level.SEVERE, "Gluon CloudLink Error: failed to initialize " +
                                    "connection to the Gluon CloudLink server. Please verify that you have " +
                                    "correctly configured the Gluon Application credentials for CloudLink Client.");
                            } else {
                                throw e;
                            }
                        }
                    } catch (IOException e) {
                        LOGGER.log(Level.SEVERE, "Exception while initializing incoming sse processor.", e);
                    }
                } else {
                    // Releasing the latch here without setting sseIdentifier makes
                    // getSseIdentifier return null at once instead of waiting out the full
                    // timeout.
                    LOGGER.log(Level.WARNING, "SSE Processor initialized with empty Gluon Application credentials.");
                    registrationCountDown.countDown();
                }
            }
        };
        // Daemon, so an open SSE connection does not keep the JVM running.
        sseThread.setDaemon(true);
    }

    /**
     * For example, with the default property the first call starts the thread and waits up to
     * 60000 ms for the register event; an interrupt while waiting is reported with the same
     * timeout IOException.
     */
    public String getSseIdentifier() throws IOException {
        if (sseThreadStarted.compareAndSet(false, true)) {
            sseThread.start();
        }
        try {
            if (!registrationCountDown.await(sseRegistrationTimeout, TimeUnit.MILLISECONDS)) {
                throw new IOException("SSE Registration timed out. Try again later.");
            }
        } catch (InterruptedException e) {
            throw new IOException("SSE Registration timed out. Try again later.");
        }

        // Null when the thread released the latch because of missing credentials.
        return sseIdentifier;
    }

    /**
     * A second list with the same identifier replaces the first, so only the latest one receives
     * add and remove events.
     */
    public void registerList(GluonObservableListImpl list) {
        listMap.put(list.getIdentifier(), list);
    }

    public void registerList(GluonObservableRemoteFunctionChunkedListImpl list) {
        asyncFunctionListMap.put(list.getIdentifier(), list);
    }

    /**
     * Lets update events for the object uid reach this list's copy of the object.
     */
    public void registerObjectFromList(String identifier, GluonObservableListImpl list) {
        objectListMap.put(identifier, list);
    }

    public void unregisterObjectFromList(String identifier) {
        objectListMap.remove(identifier);
    }

    public void registerObject(GluonObservableObjectImpl object) {
        objectMap.put(object.getIdentifier(), object);
    }

    public void unregisterObject(String identifier) {
        objectMap.remove(identifier);
    }

    /**
     * Each event starts with an "event: <type>" line followed by "data: " lines in a fixed order
     * per type; other lines, such as blank separators, are skipped. For example, "event: add"
     * gives substring(6) = " add", trimmed to "add". Types are matched with startsWith, in the
     * order of the branches below.
     */
    private void activate(BufferedReader reader) {
        boolean go = true;
        while (go) {
            try {
                String entry = reader.readLine();
                if (entry != null) {
                    LOGGER.info("reading entry: " + entry);
                    if (entry.startsWith("event")) {
                        String type = entry.substring("event".length()+1).trim();
                        LOGGER.log(Level.INFO, "Type = {0}", type);
                        if (type.startsWith("register")) {
                            // read next line for data
                            sseIdentifier = reader.readLine().substring("data: ".length());
                            LOGGER.info("Register sseid: " + sseIdentifier);
                            registrationCountDown.countDown();
                        } else if (type.startsWith("add")) {
                            // Add carries two data lines, the list identifier and then JSON with
                            // payload and uid; the second line is read even for an unknown list so
                            // the stream stays aligned on the next event.
                            String listIdentifier = reader.readLine().substring("data: ".length());
                            GluonObservableListImpl list = listMap.get(listIdentifier);
                            LOGGER.log(Level.INFO, "add for list {0}, list = {1}", new Object[]{listIdentifier, list});
                            LOGGER.log(Level.FINER, "before adding, list = {0}", list);
                            String dataLine = reader.readLine();
                            if (list != null) {
                                String data = dataLine.substring("data: ".length());
                                try (JsonReader jsonReader = jsonReaderFactory.createReader(new StringReader(data))) {
                                    JsonObject readObject = jsonReader.readObject();

                                    LOGGER.log(Level.INFO, "readObject = {0}", readObject);
                                    String payload = readObject.getString("payload");
                                    String uid = readObject.getString("uid");

                                    // CLOUD_FIRST marks the entry as coming from the server; the
                                    // skeleton is built before the duplicate check so
                                    // containsDataSkel can compare it with the list's entries.
                                    ListDataSkel dataSkel = new ListDataSkel<>();
                                    dataSkel.setOperationMode(OperationMode.CLOUD_FIRST);
                                    dataSkel.setUid(uid);
                                    dataSkel.setPayload(payload);

                                    // An add event for an entry the list already holds leaves the
                                    // list unchanged.
                                    if (!list.containsDataSkel(dataSkel)) {
                                        LOGGER.log(Level.INFO, "We don''t have remote {0} locally, add it.", dataSkel);
                                        // The payload is deserialized on the SSE thread, and only
                                        // the insertion into the list runs on the JavaFX thread.
                                        dataSkel.setObject(list.getMetadata().deserialize(payload));
                                        Platform.runLater(() -> list.addLocalDataSkel(dataSkel));
                                        // Recording the uid lets a later update event for this
                                        // object find the list through objectListMap.
                                        if(list.isObjectReadThrough()) {
                                            objectListMap.put(dataSkel.getUid(), list);
                                        }
                                    } else {
                                        LOGGER.log(Level.INFO, "We already have remote {0} locally, don''t add it.", dataSkel);
                                    }
                                }
                            }
                        } else if (type.startsWith("remove")) {
                            String id = reader.readLine().substring("data: ".length());
                            // Remove carries the list identifier and then the uid, and both lines
                            // are read before the lookup to keep the stream aligned.
                            String dataLine = reader.readLine();
                            GluonObservableListImpl list = listMap.get(id);
                            LOGGER.log(Level.INFO, "remove for id {0}, proxy = {1}", new Object[]{id, list});
                            if (list != null) {
                                String uid = dataLine.substring("data: ".length());

                                // The removal skeleton carries only the uid and the mode, with no
                                // payload or object.
                                ListDataSkel dataSkelToRemove = new ListDataSkel<>();
                                dataSkelToRemove.setOperationMode(OperationMode.CLOUD_FIRST);
                                dataSkelToRemove.setUid(uid);

                                Platform.runLater(() -> list.removeLocalDataSkel(dataSkelToRemove));

                                // Keeps objectListMap in step with the add branch, so updates for
                                // a removed uid no longer reach this list.
                                if(list.isObjectReadThrough()) {
                                    objectListMap.remove(uid);
                                }
                                LOGGER.info("done removing dataskel from list");
                            }
                        } else if (type.startsWith("update")) {
                            // Update carries the object id and then a JSON object whose first key
                            // names the changed field.
                            String id = reader.readLine().substring("data: ".length());
                            LOGGER.log(Level.INFO, "Update field in object with id {0}.", id);
                            String dataLine = reader.readLine();
                            LOGGER.log(Level.INFO, "Event.update.data = {0}", dataLine);
                            String data = dataLine.substring("data: ".length());
                            try (JsonReader jsonReader = jsonReaderFactory.createReader(new StringReader(data))) {
                                JsonObject jsonObject = jsonReader.readObject();
                                LOGGER.log(Level.INFO, "Event.update.json = {0}", jsonObject);

                                // Only the first key is applied; an empty JSON object makes next()
                                // throw NoSuchElementException, which the outer catch turns into
                                // the end of the loop.
                                String key = jsonObject.keySet().iterator().next();

                                // we have this in clientdata for the object we've received through a GluonObservableObject
                                DataSkel localDataSkel = null;
                                // do we also have a GluonObservableObject corresponding to this object?
                                GluonObservableObjectImpl object = objectMap.get(id);
                                LOGGER.log(Level.FINE, "Has GluonObject that listens for object changes {0}.", object);

                                // An observable object registered for the id takes precedence, and
                                // the lists are consulted only when no local skeleton was found
                                // through it.
                                if(object != null) {
                                    // apply payload to local object
                                    localDataSkel = object.getLocalDataSkel();
                                    if(localDataSkel != null) {
                                        ConnectMetadata metadata = object.getMetadata();
                                        // With ConnectMetadataString the deserialized field value
                                        // replaces the object's whole value through set on the
                                        // JavaFX thread, while other metadata change the existing
                                        // object in place through applySseUpdate.
                                        if (metadata instanceof ConnectMetadataString) {
                                            Object newValue = metadata.deserializeField(key, jsonObject);
                                            localDataSkel.setProxyValue(key, newValue);
                                            Platform.runLater(() -> object.set(newValue));
                                        } else {
                                            applySseUpdate(key, jsonObject, localDataSkel, metadata);
                                        }
                                    }
                                }
                                if(localDataSkel == null) {
                                    // No local data skel was found through a GluonObservableObject, try the lists.
                                    GluonObservableListImpl list = objectListMap.get(id);
                                    LOGGER.log(Level.FINE, "Has GluonList that listens for object changes {0}.", list);
                                    if(list != null) {
                                        // Here the id is the object uid, which objectListMap and
                                        // getDataSkelByUid both use as the key.
                                        localDataSkel = list.getDataSkelByUid(id);
                                        if(localDataSkel != null) {
                                            applySseUpdate(key, jsonObject, localDataSkel, list.getMetadata());
                                        }
                                    }
                                }
                            }
                        } else if (type.startsWith("delete")) {
                            // Delete carries the object id and one more data line, which is only
                            // read and logged to keep the stream aligned.
                            String id = reader.readLine().substring("data: ".length());
                            LOGGER.log(Level.INFO, "Delete object with id {0}.", id);
                            String dataLine = reader.readLine();
                            LOGGER.log(Level.INFO, "Event.delete.data = {0}", dataLine);

                            // do we have a GluonObservableObject corresponding to this object?
                            GluonObservableObjectImpl object = objectMap.get(id);
                            LOGGER.log(Level.FINE, "Has GluonObject that listens for object changes {0}.", object);
                            // Unregistering first means later update events for this id no longer
                            // reach the object; lists holding the same object are not changed
                            // here.
                            if(object != null) {
                                unregisterObject(id);
                                Platform.runLater(() -> {
                                    object.set(null);
                                    object.setState(ConnectState.REMOVED);
                                    object.setException(null);
                                });
                            }
                        } else if (type.startsWith("remote_function_chunk")) {
                            // Chunk data is passed to offerChunk as raw text, and
                            // Platform.runLater runs the posted tasks in submission order, so
                            // chunks reach the list in stream order.
                            String listIdentifier = reader.readLine().substring("data: ".length());
                            GluonObservableRemoteFunctionChunkedListImpl list = asyncFunctionListMap.get(listIdentifier);
                            LOGGER.log(Level.INFO, "add chunk for list {0}, list = {1}", new Object[]{listIdentifier, list});
                            LOGGER.log(Level.FINER, "before adding chunk, list = {0}", list);
                            String dataLine = reader.readLine();
                            if (list != null) {
                                String data = dataLine.substring("data: ".length());
                                Platform.runLater(() -> {
                                    list.offerChunk(data);
                                });
                            }
                        }
                    }
                } else {
                    // end of stream: the server closed the connection
                    go = false;
                }
            } catch (Exception e) {
                // Any exception, such as a short line breaking substring or a null from readLine
                // when the stream ends partway through an event, stops the whole loop, not just
                // the current event.
                LOGGER.warning("Exception in handling SSE message: " + e);
                e.printStackTrace();
                go = false;
            }
        }
        // Reached after end of stream or after an exception, and nothing in this class restarts
        // the thread afterwards.
        LOGGER.warning("SSE Thread STOPPED");
    }

    /**
     * Both steps deserialize the same field from the update JSON: the first sets the skeleton's
     * proxy value, and the second writes the field into the skeleton's held object through the
     * metadata.
     */
    private void applySseUpdate(String key, JsonObject update, DataSkel dataSkel, ConnectMetadata metadata) {
        dataSkel.setProxyValue(key, metadata.deserializeField(key, update));
        // add field to original object
        metadata.addToObject(key, update, dataSkel.getObject());
    }

}
