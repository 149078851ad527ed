/*
 * Observable list whose elements are wrapped in ListDataSkel records, keyed by uid in an
 * insertion-ordered map, so a list index is a position in that map's iteration order. Local edits
 * through doAdd, doSet and doRemove create or mark skels. With list write-through they then ask
 * the DataClient to push the list. Remote changes arrive through addLocalDataSkel,
 * removeLocalDataSkel and updateLocalDataSkel, and only the first two fire change events. With
 * object write-through, each skel is tracked by this list while present and untracked around
 * replacement or removal.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class GluonObservableListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private static final Logger LOG = Logger.getLogger(GluonObservableListImpl.class.getName());

    /**
     * LinkedHashMap keeps insertion order, which defines indices; each uid maps to one skel.
     */
    private Map<String, ListDataSkel<E>> localDataSkels = new LinkedHashMap<>();
    /**
     * Skels removed locally stay reachable here, through getMarkedForRemoval, after they leave the
     * map.
     */
    private List<ListDataSkel<E>> markedForRemoval = new LinkedList<>();

    private final DataClient dataClient;

    private final String identifier;
    private final ConnectMetadata<E> metadata;

    private final boolean objectReadThrough;
    private final boolean listReadThrough;
    private final boolean objectWriteThrough;
    private final boolean listWriteThrough;

    public GluonObservableListImpl(DataClient dataClient, String identifier, ConnectMetadata<E> metadata, SyncFlag... syncFlags) {
        this.dataClient = dataClient;
        this.identifier = identifier;
        this.metadata = metadata;
        // Read-through flags are forced false in LOCAL_ONLY mode, while write-through flags depend
        // only on the sync flags passed in.
        this.objectReadThrough = (dataClient.getOperationMode() != OperationMode.LOCAL_ONLY) && (syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_READ_THROUGH));
        this.listReadThrough = (dataClient.getOperationMode() != OperationMode.LOCAL_ONLY) && (syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.LIST_READ_THROUGH));
        this.objectWriteThrough = (syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_WRITE_THROUGH));
        this.listWriteThrough = (syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.LIST_WRITE_THROUGH));
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public ConnectMetadata<E> getMetadata() {
        return metadata;
    }

    public E get(int index) {
        return getDataSkel(index).getObject();
    }

    /**
     * Index lookup walks the map's values, so each access is linear. Example: index 2 skips two
     * values and returns the third.
     */
    private ListDataSkel<E> getDataSkel(int index) {
        if (index >= localDataSkels.size()) {
            throw new IndexOutOfBoundsException();
        }
        Iterator<ListDataSkel<E>> iterator = localDataSkels.values().iterator();
        for (int i = 0; i < index; i++) {
            iterator.next();
        }
        return iterator.next();
    }

    public int size() {
        return localDataSkels.size();
    }

    /**
     * The index is not used; addElement puts a new uid into the map, which places it last.
     */
    protected void doAdd(int index, E element) {
        addElement(element);
    }

    protected E doSet(int index, E element) {
        return setElement(index, element);
    }

    /**
     * Removing through the iterator keeps the map and the index positions aligned before the skel
     * is marked for removal.
     */
    protected E doRemove(int index) {
        if (index >= localDataSkels.size()) {
            throw new IndexOutOfBoundsException();
        }
        Iterator<ListDataSkel<E>> iterator = localDataSkels.values().iterator();
        for (int i = 0; i < index; i++) {
            iterator.next();
        }
        ListDataSkel<E> removed = iterator.next();
        iterator.remove();
        removeElement(removed);
        return removed.getObject();
    }

    public boolean isObjectReadThrough() {
        return objectReadThrough;
    }

    public boolean isListReadThrough() {
        return listReadThrough;
    }

    public boolean isObjectWriteThrough() {
        return objectWriteThrough;
    }

    public boolean isListWriteThrough() {
        return listWriteThrough;
    }

    public List<ListDataSkel<E>> getMarkedForRemoval() {
        return markedForRemoval;
    }

    public Collection<ListDataSkel<E>> getLocalDataSkels() {
        return localDataSkels.values();
    }

    public boolean containsDataSkel(String uid) {
        return localDataSkels.containsKey(uid);
    }

    public boolean containsDataSkel(ListDataSkel<E> dataSkel) {
        return containsDataSkel(dataSkel.getUid());
    }

    public ListDataSkel<E> getDataSkelByUid(String uid) {
        return localDataSkels.get(uid);
    }

    /**
     * With object write-through the skel is untracked during the replacement and tracked again
     * afterwards; no change event is fired.
     */
    public void updateLocalDataSkel(ListDataSkel<E> dataSkel, String payload) {
        if (isObjectWriteThrough()) {
            dataSkel.untrack(this);
        }
        dataSkel.setObject(metadata.deserialize(payload));
        if (isObjectWriteThrough()) {
            dataSkel.track(this);
        }
    }

    /**
     * For skels arriving from remote it appends at index size() and fires a single-element add
     * change. The skel is not marked for addition and no push is requested.
     */
    public void addLocalDataSkel(ListDataSkel<E> dataSkel) {
        LOG.log(Level.FINE, "Adding DataSkel from Remote {0}.", dataSkel);

        int index = size();
        localDataSkels.put(dataSkel.getUid(), dataSkel);

        beginChange();
        nextAdd(index, index + 1);
        modCount++;
        endChange();

        if (isObjectWriteThrough()) {
            dataSkel.track(this);
        }
    }

    /**
     * The position is found by uid because the removal change event needs an index; a uid not in
     * the map is ignored. Unlike doRemove, the skel is not added to markedForRemoval.
     */
    public void removeLocalDataSkel(ListDataSkel<E> dataSkel) {
        int size = size();
        int index = -1;
        Iterator<String> iterator = localDataSkels.keySet().iterator();
        for (int i = 0; i < size; i++) {
            String uid = iterator.next();
            if (uid.equals(dataSkel.getUid())) {
                index = i;
                break;
            }
        }

        if (index != -1) {
            ListDataSkel<E> localDataSkel = localDataSkels.remove(dataSkel.getUid());

            beginChange();
            nextRemove(index, localDataSkel.getObject());
            modCount++;
            endChange();

            if (isObjectWriteThrough()) {
                localDataSkel.untrack(this);
            }
        }
    }

    /**
     * Every local add gets a random UUID uid, so adding the same element twice yields two entries.
     */
    private void addElement(E element) {
        ListDataSkel<E> dataSkel = new ListDataSkel<>();
        dataSkel.setOperationMode(dataClient.getOperationMode());

        dataSkel.setUid(UUID.randomUUID().toString());

        dataSkel.setObject(element);

        LOG.log(Level.FINE, "Adding DataSkel from Local {0}.", dataSkel);

        localDataSkels.put(dataSkel.getUid(), dataSkel);

        if (isObjectWriteThrough()) {
            dataSkel.track(this);
        }

        // The mark is set after insertion and tracking and before the optional push of the list.
        dataSkel.setMarkedForAddition(true);

        if (isListWriteThrough()) {
            dataClient.push(this, false);
        }
    }

    /**
     * Replaces the wrapped object in place, so the uid and position stay the same, and returns the
     * previous object.
     */
    private E setElement(int index, E element) {
        ListDataSkel<E> dataSkel = getDataSkel(index);
        E old = dataSkel.getObject();
        if (isObjectWriteThrough()) {
            dataSkel.untrack(this);
        }
        dataSkel.setObject(element);
        if (isObjectWriteThrough()) {
            dataSkel.track(this);
        }

        dataSkel.setMarkedForUpdate(true);

        if (isListWriteThrough()) {
            dataClient.push(this, false);
        }

        return old;
    }

    /**
     * The skel has already left the map; here it is only flagged, remembered, untracked and
     * optionally pushed.
     */
    private void removeElement(ListDataSkel<E> dataSkel) {
        dataSkel.setMarkedForRemoval(true);
        markedForRemoval.add(dataSkel);

        if (isObjectWriteThrough()) {
            dataSkel.untrack(this);
        }

        if (isListWriteThrough()) {
            dataClient.push(this, false);
        }
    }

}
