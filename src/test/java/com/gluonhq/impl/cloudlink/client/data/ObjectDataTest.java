/*
 * Exercises the object reader, writer, remover and field updater in each operation mode against
 * the server and the private storage files, through the helpers of TestEnv. Each test uses its own
 * identifiers, so the shared server and storage never mix their data. Asynchronous results, such
 * as local files and pushed events, are waited for with await, eventsDone and fieldUpdatesDone.
 * The sign-in test also checks that a user client is asked first and that a refused sign-in
 * cancels reads, writes and removals.
 */
package com.gluonhq.impl.cloudlink.client.data;

import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_FIRST;
import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_ONLY;
import static com.gluonhq.cloudlink.client.data.OperationMode.LOCAL_ONLY;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_READ_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_WRITE_THROUGH;
import static com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl.UsageType.ADD_TO_LIST;
import static com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl.UsageType.STORE;
import static com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl.UsageType.UPDATE;
import static com.gluonhq.impl.cloudlink.client.data.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.User;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.cloudlink.standin.StandInUserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ObjectDataTest {

    @BeforeAll
    static void startAll() throws Exception {
        start();
    }

    /**
     * Reads with no user client, so no sign-in runs. Null means nothing was found in the storage
     * the mode reads.
     */
    private static Note read(OperationMode mode, GluonObservableObjectImpl<Note> observable) throws Exception {
        return new GluonCloudObjectDataReaderImpl<>(observable, sse, mode, null).readObject();
    }

    @Test
    void readObjectInEachMode() throws Exception {
        write(note(CLOUD_ONLY, "read"), CLOUD_ONLY, STORE, null, new Note("In the cloud"));
        // The value exists only on the server, so a local-only read of the same identifier gives
        // null.
        assertNull(read(LOCAL_ONLY, note(LOCAL_ONLY, "read")));
        assertEquals("In the cloud", read(CLOUD_ONLY, note(CLOUD_ONLY, "read")).title.get());

        // With OBJECT_READ_THROUGH, the read also makes followed receive later server changes. The
        // cloud value is copied to the local file as well, and the await below waits for that
        // copy.
        GluonObservableObjectImpl<Note> followed = note(CLOUD_FIRST, "read", OBJECT_READ_THROUGH);
        followed.set(read(CLOUD_FIRST, followed));
        assertEquals("In the cloud", followed.get().title.get());
        await(() -> file("read").contains("In the cloud"));

        // An update made through a separate cloud-only observable reaches followed through the
        // server's update event.
        write(note(CLOUD_ONLY, "read"), CLOUD_ONLY, UPDATE, null, new Note("Changed elsewhere"));
        await(() -> "Changed elsewhere".equals(followed.get().title.get()));
    }

    @Test
    void cloudFirstKeepsLocalValueWhenCloudHasNone() throws Exception {
        write(note(LOCAL_ONLY, "kept"), LOCAL_ONLY, STORE, null, new Note("Local copy"));
        await(() -> file("kept").contains("Local copy"));
        // The server holds nothing under kept, so the cloud-first read falls back to the value in
        // the local file.
        assertEquals("Local copy", read(CLOUD_FIRST, note(CLOUD_FIRST, "kept")).title.get());
    }

    @Test
    void writeObjectWithEachUsageType() throws Exception {
        Note stored = new Note("Stored");
        // A local-only write gives back the very instance it was handed, while the file is written
        // asynchronously.
        assertSame(stored, write(note(LOCAL_ONLY, "w1"), LOCAL_ONLY, STORE, null, stored).get());
        await(() -> file("w1").contains("Stored"));
        // A cloud-only write returns a note with the stored title; only the title is checked, not
        // identity.
        assertEquals("Stored", write(note(CLOUD_ONLY, "w2"), CLOUD_ONLY, STORE, null, stored).get().title.get());
        assertTrue(server.getObject("w2").contains("Stored"));

        // ADD_TO_LIST puts the object under uid w3 in list wl, both on the server and in the local
        // file wl.
        assertEquals("Added", write(note(CLOUD_FIRST, "w3"), CLOUD_FIRST, ADD_TO_LIST, "wl", new Note("Added")).get().title.get());
        assertTrue(server.getList("wl").get("w3").contains("Added"));
        await(() -> file("wl").contains("Added"));
        write(note(CLOUD_FIRST, "w3"), CLOUD_FIRST, UPDATE, "wl", new Note("Updated"));
        assertTrue(server.getList("wl").get("w3").contains("Updated"));
        // The update replaces the entry with uid w3 on both sides, so the local file no longer
        // holds Added.
        await(() -> file("wl").contains("Updated") && !file("wl").contains("Added"));
    }

    @Test
    void listFileKeepsDuplicatesOnAddAndDropsByUidOnUpdateAndRemove() throws Exception {
        GluonObservableObjectImpl<Note> a = note(LOCAL_ONLY, "a");
        GluonObservableObjectImpl<Note> b = note(LOCAL_ONLY, "b");
        // Two additions for a and one for b: the local list file keeps both a entries, giving uids
        // a, a, b.
        write(a, LOCAL_ONLY, ADD_TO_LIST, "dl", new Note("First"));
        write(a, LOCAL_ONLY, ADD_TO_LIST, "dl", new Note("Second"));
        write(b, LOCAL_ONLY, ADD_TO_LIST, "dl", new Note("Third"));
        await(() -> listFile("dl", "uid").equals(List.of("a", "a", "b")));

        // Updating a leaves a single a entry holding Fourth. Removing b through a writer built
        // without an observable then leaves uids [a].
        write(a, LOCAL_ONLY, UPDATE, "dl", new Note("Fourth"));
        GluonCloudObjectDataWriterImpl<Note> remover = new GluonCloudObjectDataWriterImpl<>(sse, LOCAL_ONLY, null);
        remover.setListIdentifier("dl");
        remover.removeObject(b);
        await(() -> listFile("dl", "uid").equals(List.of("a")));
        assertTrue(file("dl").contains("Fourth"));
    }

    @Test
    void removeObjectDeletesEverywhereAndUnregisters() throws Exception {
        // Read-through links gone to server events; after removal, the server's delete event must
        // not change it.
        GluonObservableObjectImpl<Note> gone = note(CLOUD_FIRST, "gone", OBJECT_READ_THROUGH);
        gone.set(new Note("Gone"));
        write(gone, CLOUD_FIRST, STORE, null, gone.get());
        await(() -> file("gone").contains("Gone"));

        new GluonCloudObjectDataWriterImpl<Note>(sse, CLOUD_FIRST, null).removeObject(gone);
        assertFalse(new File(PrivateStorage.get(), "gone").exists());
        assertNull(server.getObject("gone"));
        eventsDone();
        // Once the delete event has been handled, gone still holds its value and its state is
        // still null, so the event did not reach it.
        assertNotNull(gone.get());
        assertNull(gone.getState());
    }

    @Test
    void signInComesFirst() throws Exception {
        write(note(LOCAL_ONLY, "signed"), LOCAL_ONLY, STORE, null, new Note("Signed"));
        await(() -> file("signed").contains("Signed"));
        // Records whether the user client is asked to authenticate on the JavaFX application
        // thread.
        AtomicBoolean onFxThread = new AtomicBoolean();
        UserClient user = new StandInUserClient(false) {
            @Override
            public void authenticate(Consumer<User> onAuthenticated, Consumer<String> onFailure) {
                onFxThread.set(Platform.isFxApplicationThread());
                super.authenticate(onAuthenticated, onFailure);
            }
        };
        // Reading with a user client that is not yet signed in makes the reader call authenticate
        // first; the read then succeeds.
        assertEquals("Signed", new GluonCloudObjectDataReaderImpl<>(note(LOCAL_ONLY, "signed"), sse, LOCAL_ONLY, user).readObject().title.get());
        assertTrue(user.isAuthenticated());
        assertTrue(onFxThread.get());

        // A client that refuses sign-in cancels a read, a write and a removal alike. None of them
        // touches the local file, which still reads Signed.
        UserClient refusing = new StandInUserClient(true);
        GluonObservableObjectImpl<Note> observable = note(LOCAL_ONLY, "signed");
        assertThrows(CancellationException.class, () -> new GluonCloudObjectDataReaderImpl<>(observable, sse, LOCAL_ONLY, refusing).readObject());
        assertThrows(CancellationException.class, () -> new GluonCloudObjectDataWriterImpl<>(observable, sse, LOCAL_ONLY, refusing).writeObject(new Note("No")));
        assertThrows(CancellationException.class, () -> new GluonCloudObjectDataWriterImpl<Note>(sse, LOCAL_ONLY, refusing).removeObject(observable));
        assertTrue(file("signed").contains("Signed"));
    }

    @Test
    void updateFieldOfObjectAndOfListEntry() throws Exception {
        GluonObservableObjectImpl<Note> observable = note(CLOUD_FIRST, "field");
        observable.set(new Note("Before"));
        write(observable, CLOUD_FIRST, STORE, null, observable.get());
        await(() -> file("field").contains("Before"));
        // Both fields change only in memory, because the observable has no write-through flags, so
        // nothing is sent yet.
        observable.get().title.set("After");
        observable.get().stars.set(5);
        // Updating the field title in cloud-first mode writes the whole object, stars 5 included,
        // to the local file. It sends only title to the server, whose copy keeps stars 0.
        new GluonCloudUpdateFieldReader<>("title", observable, CLOUD_FIRST).readObject();
        assertTrue(file("field").contains("After") && file("field").contains("5"));
        assertEquals("{\"title\":\"After\",\"stars\":0}", server.getObject("field"));
        // The application key is taken when the reader is built. The wrong key is in place only
        // during construction, yet the later request is still refused, and readObject throws
        // IOException.
        System.setProperty(KEY, "wrong");
        GluonCloudUpdateFieldReader<Note> refused = new GluonCloudUpdateFieldReader<>("title", observable, CLOUD_ONLY);
        System.setProperty(KEY, "key");
        assertThrows(IOException.class, refused::readObject);

        // Only the identifier fl of this list is used; the entries are written with separate
        // observables.
        GluonObservableListImpl<Note> list = new GluonObservableListImpl<>(new DataClient(LOCAL_ONLY, null), "fl", NOTES);
        write(note(LOCAL_ONLY, "e1"), LOCAL_ONLY, ADD_TO_LIST, "fl", new Note("One"));
        write(note(LOCAL_ONLY, "e2"), LOCAL_ONLY, ADD_TO_LIST, "fl", new Note("Two"));
        await(() -> listFile("fl", "uid").size() == 2);
        // Updating entry e2 of list fl replaces that entry in place. The uid order stays e1, e2,
        // and Two is gone from the file.
        new GluonCloudUpdateFieldReader<>("title", list, new Note("Changed"), "e2", LOCAL_ONLY).readObject();
        assertEquals(List.of("e1", "e2"), listFile("fl", "uid"));
        assertTrue(file("fl").contains("One") && file("fl").contains("Changed") && !file("fl").contains("Two"));
    }

    @Test
    void observableObjectSendsPropertyChangesOfItsCurrentValue() throws Exception {
        GluonObservableObjectImpl<Note> observable = note(CLOUD_ONLY, "watched", OBJECT_WRITE_THROUGH);
        Note first = new Note("First");
        // Write-through follows the observable's current value: changes to first are sent while
        // first is the one set.
        observable.set(first);
        write(observable, CLOUD_ONLY, STORE, null, first);
        first.title.set("Edited");
        await(() -> server.getObject("watched").contains("Edited"));

        Note second = new Note("Second");
        second.stars.set(4);
        // After second replaces first, stars 9 on first is not sent, and neither is stars 4, set
        // before second became current. Only second's title change reaches the server, which keeps
        // stars 0.
        observable.set(second);
        first.stars.set(9);
        second.title.set("Current");
        await(() -> server.getObject("watched").contains("Current"));
        assertEquals("{\"title\":\"Current\",\"stars\":0}", server.getObject("watched"));
    }

    @Test
    void fieldFromServerIsWrittenIntoObjectAndNotSentBack() throws Exception {
        // With both flags, server events fill the object, and write-through must not send those
        // changes back. The local file still holding Mine shows that it did not.
        GluonObservableObjectImpl<Note> observable = note(CLOUD_FIRST, "proxy", OBJECT_READ_THROUGH, OBJECT_WRITE_THROUGH);
        observable.set(new Note("Mine"));
        write(observable, CLOUD_FIRST, STORE, null, observable.get());
        await(() -> file("proxy").contains("Mine"));

        write(note(CLOUD_ONLY, "proxy"), CLOUD_ONLY, UPDATE, null, new Note("Theirs"));
        await(() -> "Theirs".equals(observable.get().title.get()));
        // Waits for the server events and then for the queued field updates, so any change sent
        // back would already have reached the file.
        eventsDone();
        fieldUpdatesDone();
        assertTrue(file("proxy").contains("Mine"));
    }
}
