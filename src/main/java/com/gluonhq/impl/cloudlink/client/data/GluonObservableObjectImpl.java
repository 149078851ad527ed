/*
 * Observable single object that, when read-through or write-through applies, mirrors its value
 * into an ObjectDataSkel carrying the client's operation mode. With write-through, set untracks
 * the skel before a non-null old value is replaced and tracks it again once a non-null new value
 * is stored.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.DataClient;
import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.data.SyncFlag;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;

import java.util.Arrays;

public class GluonObservableObjectImpl<T> extends GluonObservableObject<T> implements GluonObservableImpl<T> {

    private final String identifier;
    private final ConnectMetadata<T> metadata;

    private final boolean readThrough;
    private final boolean writeThrough;

    private ObjectDataSkel<T> localDataSkel;

    public GluonObservableObjectImpl(DataClient dataClient, String identifier, ConnectMetadata<T> metadata, SyncFlag... syncFlags) {
        this.identifier = identifier;
        this.metadata = metadata;
        // Read-through is off in LOCAL_ONLY mode, and the skel exists only when either flag is on,
        // so getLocalDataSkel returns null otherwise.
        this.readThrough = (dataClient.getOperationMode() != OperationMode.LOCAL_ONLY) && (syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_READ_THROUGH));
        this.writeThrough = (syncFlags != null && Arrays.asList(syncFlags).contains(SyncFlag.OBJECT_WRITE_THROUGH));

        if (readThrough || writeThrough) {
            this.localDataSkel = new ObjectDataSkel<>();
            localDataSkel.setOperationMode(dataClient.getOperationMode());
        }
    }

    public boolean isReadThrough() {
        return readThrough;
    }

    public boolean isWriteThrough() {
        return writeThrough;
    }

    @Override
    public void set(T newValue) {
        if (isWriteThrough()) {
            T previousValue = get();
            if (previousValue != null) {
                localDataSkel.untrack(this);
            }
        }
        super.set(newValue);
        if (localDataSkel != null) {
            localDataSkel.setObject(newValue);
        }
        if (isWriteThrough() && newValue != null) {
            localDataSkel.track(this);
        }
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    public ConnectMetadata<T> getMetadata() {
        return metadata;
    }

    public ObjectDataSkel<T> getLocalDataSkel() {
        return localDataSkel;
    }

}
