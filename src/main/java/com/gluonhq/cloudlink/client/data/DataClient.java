/*
 * Holds the operation mode and user client handed to every writer it builds, and pushes a list's
 * pending changes. push turns each marked entry of a GluonObservableListImpl into a standalone
 * observable object keyed by the entry's uid and queues a write or a remove for it. All pushes,
 * from every list, run one after another on one thread in submission order.
 */
package com.gluonhq.cloudlink.client.data;

import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.impl.cloudlink.client.data.GluonCloudObjectDataWriterImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableListImpl;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableObjectImpl;
import com.gluonhq.impl.cloudlink.client.data.ListDataSkel;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps data in its operation mode, and pushes the pending changes of a list there.
 */
public class DataClient {
    private static final Logger LOGGER = Logger.getLogger(DataClient.class.getName());

    /**
     * One daemon thread runs all pushed writes in order, so the caller never waits on the network
     * or on sign-in.
     */
    private final ExecutorService pushService = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "DataClientPush");
        t.setDaemon(true);
        return t;
    });

    private final OperationMode operationMode;
    private final UserClient userClient;

    public DataClient(OperationMode operationMode, UserClient userClient) {
        this.operationMode = operationMode;
        this.userClient = userClient;
    }

    public OperationMode getOperationMode() {
        return operationMode;
    }

    /**
     * Reads and clears the list's marks on the caller's thread, then writes the entries marked for
     * addition or update and removes those marked for removal. With wait, returns when the writes
     * are done.
     */
    public <E> void push(GluonObservableListImpl<E> list, boolean wait) {
        // Tasks are only built here; running them later means the marks below are cleared before
        // any network call, so a failed write is logged and not retried by the next push.
        List<Runnable> writes = new ArrayList<>();
        for (ListDataSkel<E> dataSkel : list.getLocalDataSkels()) {
            if (dataSkel.isMarkedForAddition() || dataSkel.isMarkedForUpdate()) {
                // An entry marked for both addition and update is written once, as an addition.
                GluonCloudObjectDataWriterImpl.UsageType usageType = dataSkel.isMarkedForAddition()
                        ? GluonCloudObjectDataWriterImpl.UsageType.ADD_TO_LIST : GluonCloudObjectDataWriterImpl.UsageType.UPDATE;
                GluonObservableObjectImpl<E> observable = entry(list, dataSkel);
                writes.add(() -> {
                    // Each write gets a fresh writer with no event processor, bound to the list
                    // identifier so the entry is added or updated inside that list.
                    GluonCloudObjectDataWriterImpl<E> writer = new GluonCloudObjectDataWriterImpl<>(observable, null, operationMode, userClient);
                    writer.setListIdentifier(list.getIdentifier());
                    writer.setUsageType(usageType);
                    // A failure only logs, so one failed entry does not stop the remaining writes.
                    try {
                        writer.writeObject(observable.get());
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Failed to write " + dataSkel.getUid() + " to list " + list.getIdentifier(), e);
                    }
                });
                dataSkel.setMarkedForAddition(false);
                dataSkel.setMarkedForUpdate(false);
            }
        }
        for (ListDataSkel<E> dataSkel : list.getMarkedForRemoval()) {
            GluonObservableObjectImpl<E> observable = entry(list, dataSkel);
            writes.add(() -> {
                GluonCloudObjectDataWriterImpl<E> remover = new GluonCloudObjectDataWriterImpl<>(null, operationMode, userClient);
                remover.setListIdentifier(list.getIdentifier());
                try {
                    remover.removeObject(observable);
                } catch (Exception e) {
                    LOGGER.log(Level.WARNING, "Failed to remove " + dataSkel.getUid() + " from list " + list.getIdentifier(), e);
                }
            });
            dataSkel.setMarkedForRemoval(false);
        }
        // Entries marked for removal leave the pending set here; their own marks were cleared in
        // the loop above.
        list.getMarkedForRemoval().clear();

        // All writes of this push run as one task; with a single thread, it starts only after
        // every earlier push has finished.
        Future<?> done = pushService.submit(() -> writes.forEach(Runnable::run));
        // Waiting also covers earlier pushes still queued, so an empty push with wait returns once
        // the queue is drained.
        if (wait) {
            try {
                done.get();
            } catch (InterruptedException | ExecutionException e) {
                LOGGER.log(Level.WARNING, "Push of list " + list.getIdentifier() + " interrupted.", e);
            }
        }
    }

    /**
     * The standalone object uses the list's metadata and the entry's uid as its identifier, and
     * holds the entry's current object.
     */
    private <E> GluonObservableObjectImpl<E> entry(GluonObservableListImpl<E> list, ListDataSkel<E> dataSkel) {
        GluonObservableObjectImpl<E> observable = new GluonObservableObjectImpl<>(this, dataSkel.getUid(), list.getMetadata());
        observable.set(dataSkel.getObject());
        return observable;
    }
}
