/*
 * Extends the reader to store, update, add to a list and delete observable objects, locally, in
 * the cloud, or in both, according to the operation mode. The usage type chooses the cloud
 * endpoint and its form parameters. Together with the list identifier, it also chooses the local
 * write path. The alwaysCreate flag, usage type and list identifier are instance state that must
 * be set before writeObject or removeObject runs. Cloud calls block until the server's JSON reply
 * is read, while local changes are only queued on the shared background writer.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.cloudlink.client.user.UserClient;
import com.gluonhq.connect.ConnectState;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.ObjectDataRemover;
import com.gluonhq.connect.provider.ObjectDataWriter;
import com.gluonhq.connect.provider.RestClient;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.FutureTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.application.Platform;

public class GluonCloudObjectDataWriterImpl<T> extends GluonCloudObjectDataReaderImpl<T> implements ObjectDataRemover<T>, ObjectDataWriter<T> {
    private static final Logger LOGGER = Logger.getLogger(GluonCloudObjectDataWriterImpl.class.getName());

    /**
     * The superclass field is private, so this class keeps its own configuration for building
     * requests.
     */
    private CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();
    
    private boolean alwaysCreate = false;
    private UsageType usageType = UsageType.STORE;
    private String listIdentifier;

    public GluonCloudObjectDataWriterImpl(final GluonObservableObjectImpl<T> observable,
                                          final IncomingSseProcessor sseProcessor,
                                          final OperationMode mode,
                                          final UserClient userClient) {
        super(observable, sseProcessor, mode, userClient);
    }

    public GluonCloudObjectDataWriterImpl(final IncomingSseProcessor sseProcessor,
                                          final OperationMode mode,
                                          final UserClient userClient) {
        // Leaves observable null. removeObject assigns it from its argument before anything uses
        // it.
        super(null, sseProcessor, mode, userClient);
    }

    public void setAlwaysCreate(boolean value) {
        alwaysCreate = value;
    }

    public void setUsageType(UsageType usageType) {
        this.usageType = usageType;
    }

    public void setListIdentifier(String listIdentifier) {
        this.listIdentifier = listIdentifier;
    }
    /**
     * The returned request has neither path nor identifier; the write and remove methods set both.
     * SSE registration happens only for STORE, so updates and list additions do not register the
     * observable.
     */
    @Override
    protected RestDataSource createRestDataSource() throws IOException {
        RestClient restClient = RestClient.create()
                .method("POST")
                .host(cloudLinkConfiguration.getHost("data"))
                .readTimeout(60 * 1000)
                .connectTimeout(30 * 1000)
                .consumerKey(cloudLinkConfiguration.getApplicationKey())
                .consumerSecret(cloudLinkConfiguration.getApplicationSecret());
        if (observable.isReadThrough() && usageType == UsageType.STORE) {
            try {
                String sseIdentifier = sseProcessor.getSseIdentifier();
                restClient.formParam("sseIdentifier", sseIdentifier);
            } catch (IOException ex) {
                Platform.runLater(() -> {
                    observable.setException(ex);
                    observable.setState(ConnectState.FAILED);
                });
            }
            sseProcessor.registerObject(observable);
        }
        return restClient.createRestDataSource();
    }

    /**
     * Uses the same wait-for-authentication pattern as readObject, including the rule that callers
     * must stay off the JavaFX application thread.
     */
    @Override
    public Optional<T> writeObject(final T object) throws IOException {
        if (userClient != null && !userClient.isAuthenticated()) {
            // authenticate first
            final FutureTask<Optional<T>> future = new FutureTask<>(() -> write(object));
            Platform.runLater( () -> {
                userClient.authenticate(
                        user -> {
                            final Thread thread = new Thread(future);
                            thread.setDaemon(true);
                            thread.start();
                        },
                        message -> future.cancel(true)
                );
            });
            try {
                return future.get();
            } catch (CancellationException ce) {
                throw ce;
            } catch (Exception e) {
                throw new IOException("Exception while retrieving from future.", e);
            }
        }
        return write(object);
    }

    private Optional<T> write(final T object) throws IOException {
        switch (operationMode) {
            case CLOUD_ONLY:
                return writeGluonCloudObject(object);
            case LOCAL_ONLY:
                return writeLocalObject(object);
            // The cloud write runs first. If it throws, the exception propagates and the local
            // write is skipped. The result is the object the server returned, not the local one.
            case CLOUD_FIRST:
                Optional<T> cloudObject = writeGluonCloudObject(object);
                writeLocalObject(object);
                return cloudObject;
            default:
                return Optional.empty();
        }
    }

    private Optional<T> writeGluonCloudObject(final T object) throws IOException {
        RestDataSource restDataSource = createRestDataSource();
        // The endpoint comes from the usage type, for example UPDATE gives "/client/updateObject".
        restDataSource.setPath("/client/" + usageType.path);

        // STORE and UPDATE send the object's own identifier, plus the list identifier when one is
        // set. ADD_TO_LIST sends the list identifier as "identifier" and moves the object's
        // identifier to "objectIdentifier".
        switch(usageType) {
            case STORE:
            case UPDATE:
                restDataSource.addFormParam("target",
                        SerializationUtils.serializeToString(observable.getMetadata().serialize(object)));
                restDataSource.addFormParam("identifier", observable.getIdentifier());
                if (listIdentifier != null) {
                    restDataSource.addFormParam("listIdentifier", listIdentifier);
                }
                if (alwaysCreate) {
                    restDataSource.addFormParam("alwaysCreate", "true");
                }
                break;
            case ADD_TO_LIST:
                restDataSource.addFormParam("target",
                        SerializationUtils.serializeToString(observable.getMetadata().serialize(object)));
                restDataSource.addFormParam("identifier", listIdentifier);
                restDataSource.addFormParam("objectIdentifier", observable.getIdentifier());
                break;

        }

        // Empty when the server's reply has no "uid". Otherwise it holds the object deserialized
        // from the reply.
        return Optional.ofNullable(unmarshallObject(readJsonObject(restDataSource)));
    }

    /**
     * The local write is only queued, so the returned Optional holds the argument itself, not data
     * read back from storage.
     */
    private Optional<T> writeLocalObject(final T object) throws IOException {
        switch(usageType) {
            case STORE:
                localObjectDataWriter.storeObject(observable, object, createFileDataSource());
                break;
            case UPDATE:
                // Without a list identifier, UPDATE rewrites the object's own file. With one, it
                // replaces the object's entry in that list file.
                if (listIdentifier == null) {
                    localObjectDataWriter.storeObject(observable, object, createFileDataSource());
                } else {
                    localObjectDataWriter.updateInList(listIdentifier, observable, object);
                }
                break;
            case ADD_TO_LIST:
                localObjectDataWriter.addToList(listIdentifier, observable, object);
                break;
        }
        return Optional.of(object);
    }

    /**
     * Casts the argument to the implementation type and keeps it in the shared observable field,
     * so later calls on this instance use it too. The object to remove is taken from the
     * observable's current value.
     */
    @Override
    public Optional<T> removeObject(final GluonObservableObject<T> observable) throws IOException {
        this.observable = (GluonObservableObjectImpl<T>) observable;
        if (userClient != null && !userClient.isAuthenticated()) {
            // authenticate first
            final FutureTask<Optional<T>> future = new FutureTask<>(() -> remove(observable.get()));
            Platform.runLater( () -> {
                userClient.authenticate(
                        user -> {
                            final Thread thread = new Thread(future);
                            thread.setDaemon(true);
                            thread.start();
                        },
                        message -> future.cancel(true)
                );
            });
            try {
                return future.get();
            } catch (CancellationException ce) {
                throw ce;
            } catch (Exception e) {
                throw new IOException("Exception while retrieving from future.", e);
            }
        }
        return remove(observable.get());
    }

    private Optional<T> remove(final T object) throws IOException {
        switch (operationMode) {
            case CLOUD_ONLY:
                return removeGluonCloudObject();
            case LOCAL_ONLY:
                return removeLocalObject(object);
            // The cloud reply is discarded here. Because removeLocalObject always returns empty,
            // LOCAL_ONLY and CLOUD_FIRST removals always yield Optional.empty(), and only
            // CLOUD_ONLY returns the server's reply.
            case CLOUD_FIRST:
                removeGluonCloudObject();
                return removeLocalObject(object);
            default:
                return Optional.empty();
        }
    }

    private Optional<T> removeGluonCloudObject() throws IOException {
        RestDataSource restDataSource = createRestDataSource();
        // With a list identifier, only the entry is removed from that list, and the SSE
        // registration is left in place. Without one, the whole object is deleted and a
        // read-through observable is unregistered.
        if (listIdentifier != null) {
            restDataSource.setPath("/client/removeFromList");
            restDataSource.addFormParam("identifier", listIdentifier);
            restDataSource.addFormParam("objectIdentifier", observable.getIdentifier());
        } else {
            restDataSource.setPath("/client/deleteObject");
            restDataSource.addFormParam("identifier", observable.getIdentifier());
            if (observable.isReadThrough()) {
                sseProcessor.unregisterObject(observable.getIdentifier());
            }
        }
        return Optional.ofNullable(unmarshallObject(readJsonObject(restDataSource)));
    }

    private Optional<T> removeLocalObject(final T object) throws IOException {
        if (listIdentifier != null) {
            localObjectDataWriter.removeFromList(listIdentifier, observable);
        } else {
            // createFileDataSource creates the file first if it is missing, so the delete below
            // normally has a file to remove.
            final FileDataSource fileDataSource = createFileDataSource();
            // A failed delete is only logged. The method still returns normally.
            if (!fileDataSource.getFile().delete()) {
                LOGGER.log(Level.WARNING, "Failed to delete object " + object + " from FileDataSource " + fileDataSource.getFile() + ".");
            }
        }
        return Optional.empty();
    }

    /**
     * Each constant carries the endpoint name that writeGluonCloudObject appends to "/client/".
     */
    public enum UsageType {
        STORE("storeObject"),
        UPDATE("updateObject"),
        ADD_TO_LIST("addToList");
        private String path;
        UsageType(String path) {
            this.path = path;
        }
    }
}
