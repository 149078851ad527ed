/*
 * Sends one changed field of a stored object to the cloud service, rewrites the locally cached
 * copy, or does both, depending on the operation mode. One of two constructors captures the field
 * name, the value, its identifier and metadata, plus the owning list's identifier for list
 * members. readObject then dispatches on the mode: createRestDataSource builds a POST form
 * request, and createLocalDataSource finds the cached file that updateLocalObject rewrites. The
 * reader yields no value, since its observable is Void and readObject returns null, so it is used
 * only for its side effects.
 */
package com.gluonhq.impl.cloudlink.client.data;

import com.gluonhq.cloudlink.client.data.OperationMode;
import com.gluonhq.connect.GluonObservableObject;
import com.gluonhq.connect.provider.ObjectDataReader;
import com.gluonhq.connect.source.FileDataSource;
import com.gluonhq.connect.source.IODataSource;
import com.gluonhq.connect.source.RestDataSource;
import com.gluonhq.impl.cloudlink.client.CloudLinkConfiguration;
import com.gluonhq.impl.cloudlink.client.PrivateStorage;
import com.gluonhq.impl.cloudlink.client.data.metadata.ConnectMetadata;
import com.gluonhq.impl.cloudlink.client.data.metadata.SerializationUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonArrayBuilder;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonReaderFactory;
import javax.json.JsonWriter;
import javax.json.JsonWriterFactory;

public class GluonCloudUpdateFieldReader<T> implements ObjectDataReader<Void> {

    private static final Logger LOGGER = Logger.getLogger(GluonCloudUpdateFieldReader.class.getName());

    /**
     * Read once per instance; supplies the host, application key and secret used by every request
     * this reader builds.
     */
    private CloudLinkConfiguration cloudLinkConfiguration = CloudLinkConfiguration.get();

    /**
     * Static JSON factories with no configuration (null map), shared by all instances for the
     * local rewrite.
     */
    private static final JsonBuilderFactory builderFactory = Json.createBuilderFactory(null);
    private static final JsonReaderFactory readerFactory = Json.createReaderFactory(null);
    private static final JsonWriterFactory writerFactory = Json.createWriterFactory(null);

    private final String fieldName;
    /**
     * The value captured at construction; in the object form it is whatever the observable held
     * when the reader was created.
     */
    private final T object;
    private final String objectIdentifier;
    /**
     * Null marks a standalone object. Non-null marks a list member and selects the list branches
     * in both the request form and the local rewrite.
     */
    private final String listIdentifier;
    private final ConnectMetadata<T> metadata;

    private final OperationMode operationMode;

    /**
     * Standalone form: identifier and metadata come from the observable, and listIdentifier stays
     * null.
     */
    public GluonCloudUpdateFieldReader(String fieldName, GluonObservableObjectImpl<T> object, OperationMode operationMode) {
        this.fieldName = fieldName;
        this.objectIdentifier = object.getIdentifier();
        this.object = object.get();
        this.listIdentifier = null;
        this.metadata = object.getMetadata();
        this.operationMode = operationMode;
    }

    /**
     * List-member form: the element and its identifier are passed separately, while metadata and
     * listIdentifier come from the list.
     */
    public GluonCloudUpdateFieldReader(String fieldName, GluonObservableListImpl<T> list, T object, String objectIdentifier, OperationMode operationMode) {
        this.fieldName = fieldName;
        this.objectIdentifier = objectIdentifier;
        this.object = object;
        this.listIdentifier = list.getIdentifier();
        this.metadata = list.getMetadata();
        this.operationMode = operationMode;
    }

    @Override
    public GluonObservableObject<Void> newGluonObservableObject() {
        return new GluonObservableObject<>();
    }

    /**
     * Each call builds a fresh POST source authenticated with the application key and secret, so
     * nothing is reused between reads.
     */
    private IODataSource createRestDataSource() {
        RestDataSource restDataSource = new RestDataSource();
        restDataSource.setHost(cloudLinkConfiguration.getHost("data"));
        restDataSource.setConsumerKey(cloudLinkConfiguration.getApplicationKey());
        restDataSource.setConsumerSecret(cloudLinkConfiguration.getApplicationSecret());

        restDataSource.setMethod("POST");

        restDataSource.setPath("/client/updateField");

        // Example: object identifier "abc" and field "name" give the form value "abc/name".
        String fieldIdentifier = objectIdentifier + "/" + fieldName;
        restDataSource.addFormParam("identifier", fieldIdentifier);
        restDataSource.addFormParam("objectIdentifier", objectIdentifier);
        if (listIdentifier != null) {
            restDataSource.addFormParam("listIdentifier", listIdentifier);
        }
        // Only the named field is serialized here, not the whole object as in the local rewrite.
        restDataSource.addFormParam("target", SerializationUtils.serializeToString(metadata.serializeField(fieldName, object)));
        restDataSource.addHeader("accept-encoding", "gzip");

        return restDataSource;
    }

    /**
     * List members use the cached list file and standalone objects their own file, both named by
     * identifier in private storage. It returns null when that file is absent, so data that was
     * never cached gets no local file created.
     */
    private IODataSource createLocalDataSource() {
        if (listIdentifier != null) {
            File listContent = new File(PrivateStorage.get(), listIdentifier);
            if (listContent.exists()) {
                return new FileDataSource(listContent);
            }
        } else {
            File objectContent = new File(PrivateStorage.get(), objectIdentifier);
            if (objectContent.exists()) {
                return new FileDataSource(objectContent);
            }
        }
        return null;
    }

    @Override
    public Void readObject() throws IOException {
        // There is no default branch, so an unmatched mode does no work and still returns null.
        switch (operationMode) {
            case CLOUD_ONLY:
                // Opening the stream sends the request and the response body is never read. An
                // IOException is logged and thrown to the caller.
                try (InputStream in = createRestDataSource().getInputStream()) {
                    // Ignore input stream, as the update is enough
                    LOGGER.log(Level.FINE, "Ignoring response from input source.");
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Exception while reading input stream.", ex);
                    throw ex;
                }
                break;

            // A missing cache file means the local update is skipped without error.
            case LOCAL_ONLY:
                IODataSource localDataSource = createLocalDataSource();
                if (localDataSource != null) {
                    updateLocalObject(localDataSource);
                }
                break;

            // The cache is rewritten before the request is sent. Because updateLocalObject only
            // logs its own failures, a failing request leaves the local change in place and its
            // IOException still reaches the caller.
            case CLOUD_FIRST:
                localDataSource = createLocalDataSource();
                if (localDataSource != null) {
                    updateLocalObject(localDataSource);
                }
                
                try (InputStream in = createRestDataSource().getInputStream()) {
                    // Ignore input stream, as the update is enough
                    LOGGER.log(Level.FINE, "Ignoring response from input source.");
                } catch (IOException ex) {
                    LOGGER.log(Level.WARNING, "Exception while reading input stream.", ex);
                    throw ex;
                }
                break;
        }

        return null;
    }

    /**
     * Unlike the request, both branches serialize the whole object, and read or write failures are
     * only logged. The list branch copies the cached "payload" array, swapping the entry with the
     * matching uid for a new {payload, uid} object, then writes {"payload": [...]} back to the
     * same source. The standalone branch overwrites the file with {"payload": ..., "uid": ...}.
     */
    private void updateLocalObject(IODataSource dataSource) {
        if (listIdentifier != null) {
            JsonArrayBuilder newItemsArray = builderFactory.createArrayBuilder();
            try (JsonReader reader = readerFactory.createReader(new InputStreamReader(dataSource.getInputStream(), "UTF-8"))) {
                // Only the payload array is carried over, so any other top-level keys of the
                // cached list are not written back.
                JsonObject listObject = reader.readObject();
                JsonArray itemsArray = listObject.getJsonArray("payload");
                // With no payload array, newItemsArray stays empty and the rewrite stores
                // "payload": [].
                if (itemsArray != null) {
                    for (JsonObject candidate : itemsArray.getValuesAs(JsonObject.class)) {
                        // Every entry whose uid matches is replaced. If none matches, the array is
                        // written back with the same entries and the object is not appended.
                        if (candidate.getString("uid").equals(objectIdentifier)) {
                            newItemsArray.add(builderFactory.createObjectBuilder()
                                    .add("payload", SerializationUtils.serializeToString(metadata.serialize(object)))
                                    .add("uid", objectIdentifier));
                        } else {
                            newItemsArray.add(candidate);
                        }
                    }
                }
            } catch (IOException ex) {
                // A read failure is only logged, and the file is then left as it is.
                LOGGER.log(Level.WARNING, "Exception while reading input stream.", ex);
                return;
            }

            // The reader's try block has already closed before the writer opens the same source.
            try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                writer.write(builderFactory.createObjectBuilder()
                        .add("payload", newItemsArray)
                        .build());
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Exception while writing output stream.", ex);
            }
        } else {
            JsonObject toStore = Json.createObjectBuilder()
                    .add("payload", SerializationUtils.serializeToString(metadata.serialize(object)))
                    .add("uid", objectIdentifier)
                    .build();        
            try (JsonWriter writer = writerFactory.createWriter(new OutputStreamWriter(dataSource.getOutputStream(), "UTF-8"))) {
                writer.write(toStore);
            } catch (IOException ex) {
                LOGGER.log(Level.WARNING, "Exception while writing output stream.", ex);
            }
        }
    }

}
