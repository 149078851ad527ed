/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched.
 */
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;

import java.io.IOException;
import java.util.Optional;

public interface ObjectDataRemover<T> {

    Optional<T> removeObject(GluonObservableObject<T> observable) throws IOException;
}
