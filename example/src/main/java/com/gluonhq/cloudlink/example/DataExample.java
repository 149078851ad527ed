/*
 * Starts a headless JavaFX toolkit, stores a Note in the cloud in CLOUD_FIRST mode, waits for its
 * local copy and reads it back through a reader that shares the same server-event processor. It
 * then registers one observable list for server events and changes a second list under the same
 * identifier "tasks", using latches to wait until the additions and the removal come back as
 * events. Every step only prints, and any exception ends the run with a "Failed" line.
 */
package com.gluonhq.cloudlink.example;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataReaderImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableListImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableObjectImpl;
import com.gluonhq.impl.cloudlink.client.data.IncomingSseProcessor;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataObject;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.collections.ListChangeListener;

/**
 * Stores and reads an object in CLOUD_FIRST mode, then follows a list through the server's events.
 * The host, key and secret come from the system properties of CloudLinkConfiguration.
 */
public class DataExample {

    /**
     * Serialized by ConnectMetadataObject as title and stars; only title, being a JavaFX property,
     * is an observable field, so changes to stars never send field updates.
     */
    public static class Note {
        private final StringProperty title = new SimpleStringProperty();
        private int stars;
    }

    public static void main(String[] args) throws Exception {
        // Monocle's headless glass with the software pipeline lets the toolkit start without a
        // display; these properties must be set before Platform.startup reads them.
        System.setProperty("glass.platform", "Monocle");
        System.setProperty("monocle.platform", "Headless");
        System.setProperty("prism.order", "sw");
        // The toolkit must be running because the list changes below are posted with
        // Platform.runLater.
        Platform.startup(() -> { });
        try {
            run();
        } catch (Exception e) {
            System.out.println("Failed: " + e);
        } finally {
            // Exiting in finally keeps the JavaFX thread from holding the JVM open after a
            // failure.
            Platform.exit();
        }
    }

    private static void run() throws Exception {
        DataClient dataClient = new DataClient(OperationMode.CLOUD_FIRST, null);
        IncomingSseProcessor sseProcessor = IncomingSseProcessor.getInstance(CloudLinkConfiguration.get());
        ConnectMetadataObject<Note> metadata = new ConnectMetadataObject<>(Note.class);

        Note note = new Note();
        note.title.set("Groceries");
        note.stars = 3;
        GluonObservableObjectImpl<Note> stored = new GluonObservableObjectImpl<>(dataClient, "note", metadata, SyncFlag.OBJECT_READ_THROUGH);
        File localNote = new File(PrivateStorage.get(), "note");
        // Removing a file from an earlier run makes the wait loop below watch only the copy
        // written now.
        localNote.delete();
        System.out.println("Storing note: " + metadata.serialize(note));
        // writeObject gives an Optional, so answer is null when it is empty.
        Note answer = new GluonCloudObjectDataWriterImpl<>(stored, sseProcessor, OperationMode.CLOUD_FIRST, null).writeObject(note).orElse(null);
        System.out.println("Server answered: " + metadata.serialize(answer));
        // The local copy is written in the background, starting from "{}": read back once it is on disk.
        while (localNote.length() <= "{}".length()) {
            Thread.sleep(10);
        }

        GluonObservableObjectImpl<Note> read = new GluonObservableObjectImpl<>(dataClient, "note", metadata);
        Note readNote = new GluonCloudObjectDataReaderImpl<>(read, sseProcessor, OperationMode.CLOUD_FIRST, null).readObject();
        System.out.println("Read back: " + metadata.serialize(readNote));

        // Only this list, with LIST_READ_THROUGH and registered at the processor, receives the
        // server's events for "tasks".
        GluonObservableListImpl<String> watched = new GluonObservableListImpl<>(dataClient, "tasks", new ConnectMetadataString(), SyncFlag.LIST_READ_THROUGH);
        sseProcessor.registerList(watched);
        // Counts the two additions and the one removal expected back as events.
        CountDownLatch added = new CountDownLatch(2);
        CountDownLatch removed = new CountDownLatch(1);
        watched.addListener((ListChangeListener<String>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(task -> {
                    System.out.println("Registered list received: " + task);
                    added.countDown();
                });
                change.getRemoved().forEach(task -> {
                    System.out.println("Registered list lost: " + task);
                    removed.countDown();
                });
            }
        });
        System.out.println("Registered list tasks for events, stream " + sseProcessor.getSseIdentifier());

        // A second list under the same identifier makes the changes; watched sees them only
        // through the event stream.
        GluonObservableListImpl<String> tasks = new GluonObservableListImpl<>(dataClient, "tasks", new ConnectMetadataString(), SyncFlag.LIST_WRITE_THROUGH);
        System.out.println("Adding two tasks to another list tasks");
        // List changes run on the JavaFX thread while the main thread waits on the latch.
        Platform.runLater(() -> tasks.addAll("Buy milk", "Call home"));
        // The await result is ignored: after ten seconds without events the run goes on, and the
        // final print shows whatever arrived.
        added.await(10, TimeUnit.SECONDS);
        System.out.println("Removing Buy milk");
        Platform.runLater(() -> tasks.remove("Buy milk"));
        removed.await(10, TimeUnit.SECONDS);
        System.out.println("Registered list now holds: " + watched);
    }
}
