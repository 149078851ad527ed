/*
 * The value of one observable object, whose field readers need only that object's observable and
 * the operation mode.
 */
package com.gluonhq.impl.cloudlink.client.data;

/**
 * The value of a GluonObservableObjectImpl.
 */
public class ObjectDataSkel<T> extends DataSkel<T> {

    /**
     * The observable given to track must be a GluonObservableObjectImpl, or the cast fails.
     */
    @Override
    GluonCloudUpdateFieldReader<T> createFieldReader(String field, GluonObservableImpl<T> observable) {
        return new GluonCloudUpdateFieldReader<>(field, (GluonObservableObjectImpl<T>) observable, getOperationMode());
    }
}
