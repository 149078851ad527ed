/*
 * Common view of observable objects and lists: the identifier they are kept under and the metadata
 * for their values.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;

/**
 * An observable object or list that is kept under an identifier.
 */
public interface GluonObservableImpl<T> {

    String getIdentifier();

    ConnectMetadata<T> getMetadata();
}
