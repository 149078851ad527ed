/*
 * Checks list synchronisation against the StandInDataServer started by TestEnv. The first test
 * links a writing list and a reading list under one identifier. It traces each change from the
 * writer to the reader and into the server's store. The second pushes the pending edits of a
 * local-only list to its file and checks that the addition, update and removal marks are cleared
 * after each push.
 */
package com.gluonhq.impl.cloudlink.client.data;

import static com.gluonhq.cloudlink.client.data.OperationMode.CLOUD_ONLY;
import static com.gluonhq.cloudlink.client.data.OperationMode.LOCAL_ONLY;
import static com.gluonhq.cloudlink.client.data.SyncFlag.LIST_READ_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.LIST_WRITE_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_READ_THROUGH;
import static com.gluonhq.cloudlink.client.data.SyncFlag.OBJECT_WRITE_THROUGH;
import static com.gluonhq.impl.cloudlink.client.data.TestEnv.*;
import static org.junit.jupiter.api.Assertions.*;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadataString;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.collections.ListChangeListener;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ListDataTest {

    @BeforeAll
    static void startAll() throws Exception {
        start();
    }

    @Test
    void observableListSyncsEntriesWithServer() throws Exception {
        DataClient dataClient = new DataClient(CLOUD_ONLY, null);
        // Both lists share one data client and the identifier tasks. Mine sends its changes;
        // theirs only receives them, and only once it is registered with sse below.
        GluonObservableListImpl<Note> mine = new GluonObservableListImpl<>(dataClient, "tasks", NOTES, LIST_WRITE_THROUGH, OBJECT_WRITE_THROUGH);
        GluonObservableListImpl<Note> theirs = new GluonObservableListImpl<>(dataClient, "tasks", NOTES, LIST_READ_THROUGH, OBJECT_READ_THROUGH);
        List<String> changes = new CopyOnWriteArrayList<>();
        // Each change becomes +title or -title, in order. The final assertion can therefore check
        // exactly which additions and removals reached theirs.
        theirs.addListener((ListChangeListener<Note>) change -> {
            while (change.next()) {
                change.getAddedSubList().forEach(note -> changes.add("+" + note.title.get()));
                change.getRemoved().forEach(note -> changes.add("-" + note.title.get()));
            }
        });
        sse.registerList(theirs);
        sse.getSseIdentifier();

        mine.add(new Note("One"));
        mine.add(new Note("Two"));
        await(() -> theirs.size() == 2);
        mine.get(0).title.set("One edited");
        await(() -> "One edited".equals(theirs.get(0).title.get()));
        // Replacing the second element reaches theirs as a field change of the entry already
        // there, not as a removal and an addition. The log therefore still ends with only three
        // entries.
        mine.set(1, new Note("Three"));
        await(() -> "Three".equals(theirs.get(1).title.get()));
        mine.remove(0);
        await(() -> changes.size() == 3);
        assertEquals(List.of("+One", "+Two", "-One edited"), changes);
        // After One is removed, the server keeps one entry, whose uid is read here and reused
        // below. Stars is 0 because Three never set it.
        String uid = server.getList("tasks").keySet().iterator().next();
        assertEquals(List.of(uid), List.copyOf(server.getList("tasks").keySet()));
        assertEquals("{\"title\":\"Three\",\"stars\":0}", server.getList("tasks").get(uid));

        // Adding again under that uid makes the server replace the entry's payload and send an add
        // event. Theirs already holds that uid, so it keeps a single entry still titled Three.
        write(new GluonObservableObjectImpl<>(dataClient, uid, NOTES), CLOUD_ONLY, GluonCloudObjectDataWriterImpl.UsageType.ADD_TO_LIST, "tasks", new Note("Again"));
        eventsDone();
        assertEquals(1, theirs.size());
        assertEquals("Three", theirs.get(0).title.get());
    }

    @Test
    void pushWritesPendingChangesAndClearsMarks() throws Exception {
        DataClient dataClient = new DataClient(LOCAL_ONLY, null);
        GluonObservableListImpl<String> list = new GluonObservableListImpl<>(dataClient, "pushed", new ConnectMetadataString());
        // Three additions, one replacement and one removal happen before any push, so only a and B
        // may reach the file, in list order.
        list.addAll("a", "b", "c");
        list.set(1, "B");
        list.remove(2);
        dataClient.push(list, true);
        // Each string is stored in the file as an object with a single value field.
        await(() -> listFile("pushed", "payload").equals(List.of("{\"value\":\"a\"}", "{\"value\":\"B\"}")));
        assertTrue(list.getMarkedForRemoval().isEmpty());
        assertTrue(list.getLocalDataSkels().stream().noneMatch(s -> s.isMarkedForAddition() || s.isMarkedForUpdate()));

        // Edits after the first push go out in the second one, replacing a with A and dropping B,
        // so the file ends up holding only A.
        list.set(0, "A");
        list.remove(1);
        dataClient.push(list, true);
        await(() -> listFile("pushed", "payload").equals(List.of("{\"value\":\"A\"}")));
    }
}
