/*
 * A list entry: adds its uid and three marks that DataClient.push reads to choose between adding,
 * updating or removing the entry, clearing each mark once the work is queued.
 */
package com.gluonhq.impl.cloudlink.client.data;

/**
 * One entry of a GluonObservableListImpl, with its uid and the marks of what is still to be
 * pushed.
 */
public class ListDataSkel<E> extends DataSkel<E> {

    private String uid;
    private String payload;
    private boolean markedForAddition;
    private boolean markedForUpdate;
    private boolean markedForRemoval;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public void setPayload(String payload) {
        this.payload = payload;
    }

    public boolean isMarkedForAddition() {
        return markedForAddition;
    }

    public void setMarkedForAddition(boolean markedForAddition) {
        this.markedForAddition = markedForAddition;
    }

    public boolean isMarkedForUpdate() {
        return markedForUpdate;
    }

    public void setMarkedForUpdate(boolean markedForUpdate) {
        this.markedForUpdate = markedForUpdate;
    }

    public void setMarkedForRemoval(boolean markedForRemoval) {
        this.markedForRemoval = markedForRemoval;
    }

    /**
     * Field readers for an entry carry its object and uid; the observable given to track must be
     * the GluonObservableListImpl that holds this entry, or the cast fails.
     */
    @Override
    GluonCloudUpdateFieldReader<E> createFieldReader(String field, GluonObservableImpl<E> observable) {
        return new GluonCloudUpdateFieldReader<>(field, (GluonObservableListImpl<E>) observable, getObject(), uid, getOperationMode());
    }
}
