/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched.
 */
package com.gluonhq.connect.provider;

import java.io.IOException;
import java.util.Optional;

public interface ObjectDataWriter<T> {

    Optional<T> writeObject(T object) throws IOException;
}
