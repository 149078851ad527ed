/*
 * Collects the chunks of a remote function call into a list: the metadata turns each chunk's JSON
 * payload into one element, which is appended. Elements live in a private ArrayList that get and
 * size read and that only the doAdd, doSet and doRemove hooks change.
 */
package com.gluonhq.impl.cloudlink.client.data.function;

import com.gluonhq.connect.GluonObservableList;
import com.gluonhq.impl.cloudlink.client.data.GluonObservableImpl;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a remote function that arrives in chunks: each chunk is added as one element.
 */
public class GluonObservableRemoteFunctionChunkedListImpl<E> extends GluonObservableList<E> implements GluonObservableImpl<E> {

    private final List<E> elements = new ArrayList<>();

    private final String identifier;
    private final ConnectMetadata<E> metadata;

    public GluonObservableRemoteFunctionChunkedListImpl(String identifier, ConnectMetadata<E> metadata) {
        this.identifier = identifier;
        this.metadata = metadata;
    }

    /**
     * The identifier names the remote function; the event stream delivers to this list only the
     * chunks tagged with it.
     */
    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public ConnectMetadata<E> getMetadata() {
        return metadata;
    }

    /**
     * Example: with ConnectMetadataString the chunk {"value":"one"} appends "one", so elements
     * keep arrival order.
     */
    public void offerChunk(String chunk) {
        add(metadata.deserialize(chunk));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    protected void doAdd(int index, E element) {
        elements.add(index, element);
    }

    @Override
    protected E doSet(int index, E element) {
        return elements.set(index, element);
    }

    @Override
    protected E doRemove(int index) {
        return elements.remove(index);
    }
}
