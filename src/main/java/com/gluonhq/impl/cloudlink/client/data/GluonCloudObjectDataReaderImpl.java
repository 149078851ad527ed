/*
 * Reads one observable object from local storage, from the cloud data service over REST, or from
 * both, according to the operation mode. Both sources hold a JSON object whose "payload" string is
 * deserialized through the observable's metadata, and which counts as present only when it has a
 * "uid". When a user client is given and not yet authenticated, the read waits until
 * authentication succeeds. In CLOUD_FIRST mode the local copy is read at once while a background
 * thread fetches the cloud copy. If that copy arrives within a minute, it replaces the result and
 * is saved back locally.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonString;

public class GluonCloudObjectDataReaderImpl<T> implements ObjectDataReader<T> {
    private static final Logger LOGGER = Logger.getLogger(GluonCloudObjectDataReaderImpl.class.getName());
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);

    private final CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
    /**
     * The background cloud fetch counts this latch down exactly once, in a finally block. It lets
     * read() wait for that fetch and makes cloudObject visible to the waiting thread.
     */
    private final CountDownLatch latchCloud = new CountDownLatch(1);
    private JsonObject cloudObject;

    /**
     * A single static instance shared by every reader and writer. All local writes from all of
     * them therefore go through one ordered background queue.
     */
    protected static GluonCloudLocalObjectDataWriter localObjectDataWriter = new GluonCloudLocalObjectDataWriter();

    protected GluonObservableObjectImpl<T> observable;
    final IncomingSseProcessor sseProcessor;
    protected final OperationMode operationMode;
    final UserClient userClient;

    public GluonCloudObjectDataReaderImpl(final GluonObservableObjectImpl<T> observable,
                                          final IncomingSseProcessor sseProcessor,
                                          final OperationMode mode,
                                          final UserClient userClient) {
        this.observable = observable;
        this.sseProcessor = sseProcessor;
        this.operationMode = mode;
        this.userClient = userClient;
    }

    @Override
    public GluonObservableObject<T> newGluonObservableObject() {
        return observable;
    }

    /**
     * The file is named after the observable's identifier. A missing file is created holding "{}".
     * Because that has no "uid", reading an object that was never stored yields null rather than
     * an error.
     */
    FileDataSource createFileDataSource() throws IOException {
        File objectContent = new File(PrivateStorage.get(), observable.getIdentifier());
        if (!objectContent.exists() && objectContent.createNewFile()) {
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(objectContent), "UTF-8")) {
                writer.write("{}");
            }
        }
        return new FileDataSource(objectContent);
    }

    /**
     * A POST to /client/retrieveObject keyed by the identifier, with a 30-second connect timeout
     * and a 60-second read timeout, authenticated with the application key and secret.
     */
    protected RestDataSource createRestDataSource() throws IOException {
        final RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .path("/client/retrieveObject")
                .readTimeout(60 * 1000)
                .connectTimeout(30 * 1000)
                .formParam("identifier", observable.getIdentifier())
                .header("accept-encoding", "gzip")
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());

        // Read-through observables send the SSE identifier and are registered with the processor,
        // so pushed updates can reach them. If obtaining the identifier fails, the observable is
        // marked FAILED on the FX thread. The request is still sent without it, and registration
        // still happens.
        if (observable.isReadThrough()) {
            try {
                String sseIdentifier = sseProcessor.getSseIdentifier();
                restClient.formParam("sseIdentifier", sseIdentifier);
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    observable.setException(ex);
                    observable.setState(ConnectState.FAILED);
                });
            }
            sseProcessor.registerObject(observable);
        }
        return restClient.createRestDataSource();
    }

    @Override
    public T readObject() throws IOException {
        // When authentication is needed, read() runs on a new daemon thread only after
        // authentication succeeds, while the caller blocks on future.get(). Because authenticate
        // is posted with runLater, calling this from the JavaFX application thread would block
        // that thread forever.
        if (userClient != null && !userClient.isAuthenticated()) {
            // authenticate first
            final FutureTask<T> future = new FutureTask<>(this::read);
            Platform.runLater( () -> userClient.authenticate(user -> {
                        final Thread thread = new Thread(future);
                        thread.setDaemon(true);
                        thread.start();
                    },
                    message -> future.cancel(true)
            ));
            try {
                return future.get();
            } catch (CancellationException ce) {
                // A failed authentication cancels the future, and that surfaces here as an
                // unchecked CancellationException. Execution and interruption failures are wrapped
                // in IOException instead.
                throw ce;
            } catch (Exception e) {
                throw new IOException("Exception while retrieving from future.", e);
            }
        }
        return read();
    }

    private T read() throws IOException {
        JsonObject jsonObject = null;
        switch (operationMode) {
            case LOCAL_ONLY:
                jsonObject = readJsonObject(createFileDataSource());
                break;
            case CLOUD_ONLY:
                jsonObject = readJsonObject(createRestDataSource());
                break;
            // In CLOUD_FIRST the local file is read synchronously, so the caller has a value even
            // when the cloud is slow or unreachable.
            case CLOUD_FIRST:
                // retrieve local storage immediately
                jsonObject = readJsonObject(createFileDataSource());

                // retrieve cloud storage in the background
                Thread thread = new Thread(() -> {
                    try {
                        cloudObject = readJsonObject(createRestDataSource());
                    } catch (IOException ex) {
                        // A cloud failure marks the observable FAILED, but read() still returns
                        // the local value.
                        Platform.runLater(() -> {
                            observable.setException(ex);
                            observable.setState(ConnectState.FAILED);
                        });
                    } finally {
                        // Counting down in finally wakes the waiting thread at once on failure,
                        // instead of after the full one-minute timeout.
                        latchCloud.countDown();
                    }
                }, "GluonCloudObjectDataReaderImpl#" + observable.getIdentifier());
                thread.setDaemon(true);
                thread.start();
                break;
        }
        
        // Deserialize the read object. In CLOUD_FIRST mode it is replaced by the
        // cloud object, whose payload is then saved to the local storage
        T t = unmarshallObject(jsonObject);
        
        if (operationMode == OperationMode.CLOUD_FIRST) {
            try {
                // The cloud copy is used only if it arrives within one minute, is non-null and
                // contains "uid". Otherwise, for example on timeout or when the object does not
                // exist in the cloud, the locally read value is returned.
                if (latchCloud.await(1, TimeUnit.MINUTES) && cloudObject != null && cloudObject.containsKey("uid")) {
                    JsonString payload = null;
                    try {
                        // deserialization to java
                        payload = cloudObject.getJsonString("payload");
                        t = observable.getMetadata().deserialize(payload.getString());
                        
                        // serialize to local storage
                        localObjectDataWriter.storeObject(observable, payload.getString(), createFileDataSource());
                    } catch (Exception e) {
                        // A bad cloud payload is only logged. Nothing is written locally, and t
                        // keeps the local value when deserialization was what failed.
                        LOGGER.log(Level.SEVERE, "Invalid response or payload from cloud: " + payload, e);
                    }
                }
            } catch (InterruptedException e) {
                LOGGER.log(Level.WARNING, "Waiting for cloud object got interrupted.", e);
            }
        }
        return t;
    }

    /**
     * Returns null when there is no "uid", as for the "{}" placeholder file. When "uid" is present
     * but "payload" is missing or not a string, the failure is rethrown as an IOException.
     */
    protected T unmarshallObject(JsonObject jsonObject) throws IOException {
        T t = null;
        if (jsonObject.containsKey("uid")) {
            JsonString payload = null;
            try {
                payload = jsonObject.getJsonString("payload");
                t = observable.getMetadata().deserialize(payload.getString());
            } catch (Exception e) {
                throw new IOException("Invalid response or payload: " + payload, e);
            }
        }
        return t;
    }

    /**
     * Expects exactly one JSON object. Empty or non-object content makes readObject throw the JSON
     * API's unchecked exception rather than IOException.
     */
    protected JsonObject readJsonObject(IODataSource dataSource) throws IOException {
        try (JsonReader reader = readerFactory.createReader(new InputStreamReader(dataSource.getInputStream(), "UTF-8"))) {
            return reader.readObject();
        }
    }

}
