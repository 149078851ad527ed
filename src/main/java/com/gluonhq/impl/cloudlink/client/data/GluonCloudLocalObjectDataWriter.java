/*
 * Persists observable objects and lists as JSON in device-local storage. A single object is stored
 * as one JSON object holding its serialized form under "payload" and the observable's identifier
 * under "uid". A list is stored as a file whose "payload" array holds such entries. A list change
 * reads the whole file, rebuilds the array with the change applied and writes it back. All writes
 * run on one daemon background thread, so they are applied in submission order and never overlap,
 * but callers return before anything reaches storage and I/O failures are only logged.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;

class GluonCloudLocalObjectDataWriter {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudLocalObjectDataWriter.class.getName());
    
    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    /**
     * The single worker thread is what keeps writes ordered and prevents two read-modify-write
     * list updates from interleaving. It is a daemon thread, so pending writes do not keep the JVM
     * alive.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "LocalDataWriter");
        t.setDaemon(true);
        return t;
    });
    
    <T> void storeObject(final GluonObservableObjectImpl<T> observable, final T object, final IODataSource dataSource) {
        // The object is serialized on the calling thread before the task is queued, so the stored
        // value reflects the object at call time even if it changes later.
        final JsonObject toStore = Json.createObjectBuilder()
                .add("payload", SerializationUtils.serializeToString(observable.getMetadata().serialize(object)))
                .add("uid", observable.getIdentifier())
                .build();
        executorService.execute(() -> {
            // Closing the writer through try-with-resources also closes the data source's stream,
            // flushing the buffered JSON text.
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                writer.write(toStore.toString());
            } catch (IOException ex) {
                // A failed write is only logged. The caller has already returned and is never
                // told.
                LOGGER.log(Level.WARNING, null, ex);
            }
        });
    }
    /**
     * Overload for a payload that is already a serialized string, such as one taken from a cloud
     * response. It skips metadata serialization and otherwise writes the same "payload"/"uid"
     * shape.
     */
    void storeObject(final GluonObservableObjectImpl<?> observable, final String payload, final IODataSource dataSource) {
        final JsonObject toStore = Json.createObjectBuilder()
                .add("payload", payload)
                .add("uid", observable.getIdentifier())
                .build();
        executorService.execute(() -> {
            try (Writer writer = new BufferedWriter(new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                writer.write(toStore.toString());
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, null, ex);
            }
        });
    }

    <T> void addToList(final String listIdentifier,
            final GluonObservableObjectImpl<T> observable,
            final T object) {
        updateList(listIdentifier, observable, object, ListUpdateType.ADD);
    }

    <T> void updateInList(final String listIdentifier,
            final GluonObservableObjectImpl<T> observable,
            final T object) {
        updateList(listIdentifier, observable, object, ListUpdateType.UPDATE);
    }

    <T> void removeFromList(final String listIdentifier,
            final GluonObservableObjectImpl<T> observable) {
        updateList(listIdentifier, observable, null, ListUpdateType.REMOVE);
    }

    /**
     * The worker thread loads the list file and copies its entries into a new array. For UPDATE
     * and REMOVE it drops every entry whose "uid" equals the observable's identifier, while ADD
     * keeps them all, so adding the same identifier twice leaves two entries. ADD and UPDATE then
     * append a fresh entry. Example: with entries a, b, c, an UPDATE of a yields b, c, a', so the
     * updated entry moves to the end.
     */
    private <T> void updateList(final String listIdentifier,
            final GluonObservableObjectImpl<T> observable,
            final T object,
            final ListUpdateType updateType) {
        executorService.execute(() -> {
            try {
                // A null data source means the list file could not be created. The change is then
                // dropped, and only createListDataSource's log records it.
                IODataSource ioDataSource = createListDataSource(listIdentifier);
                if (ioDataSource != null) {
                    JsonArrayBuilder jab = builderFactory.createArrayBuilder();
                    try (JsonReader reader = readerFactory.createReader(new InputStreamReader(ioDataSource.getInputStream(), "UTF-8"))) {
                        JsonObject jsonObject = reader.readObject();
                        // If the stored object has no "payload" key, this yields null and the list
                        // is treated as empty. For UPDATE and REMOVE, an entry without a string
                        // "uid" makes the loop throw, and the catch below logs the failure.
                        JsonArray jsonArray = jsonObject.getJsonArray("payload");
                        if (jsonArray != null) {
                            for (JsonObject obj : jsonArray.getValuesAs(JsonObject.class)) {
                                if (updateType == ListUpdateType.ADD || !obj.getString("uid").equals(observable.getIdentifier())) {
                                    jab.add(obj);
                                }
                            }
                        }
                        if (updateType != ListUpdateType.REMOVE) {
                            JsonObject newObj = builderFactory.createObjectBuilder()
                                    .add("payload",
                                            SerializationUtils.serializeToString(observable.getMetadata().serialize(object)))
                                    .add("uid", observable.getIdentifier())
                                    .build();
                            jab.add(newObj);
                        }
                    }
                    // The reader is closed before the writer opens, so the file is fully read
                    // before being overwritten with the rebuilt {"payload": [...]} object.
                    try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(ioDataSource.getOutputStream(), "UTF-8"))) {
                        writer.write(builderFactory.createObjectBuilder()
                                .add("payload", jab)
                                .build());
                    }
                }
            } catch (Exception e) {
                LOGGER.log(Level.SEVERE, "Failed to completely add object " + observable.getIdentifier()
                        + " to list " + listIdentifier, e);
            }
        });
    }

    /**
     * Resolves the file named after the list identifier in private storage. On first use it seeds
     * the file with {"payload": []}, the shape updateList expects to read. Returns null when an
     * IOException occurs.
     */
    private IODataSource createListDataSource(String listIdentifier) {
        try {
            File listContent = new File(PrivateStorage.get(), listIdentifier);
            // When createNewFile returns false because the file appeared in the meantime, no seed
            // is written and the existing content is used as is.
            if (!listContent.exists() && listContent.createNewFile()) {
                JsonObject initialListObject = builderFactory.createObjectBuilder()
                        .add("payload", builderFactory.createArrayBuilder())
                        .build();
                try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(new FileOutputStream(listContent), "UTF-8"))) {
                    writer.writeObject(initialListObject);
                }
            }
            return new FileDataSource(listContent);
        } catch (IOException ex) {
            LOGGER.log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Decides which existing entries updateList keeps and whether it appends a new entry.
     */
    private enum ListUpdateType {
        ADD, UPDATE, REMOVE;
    }
}
