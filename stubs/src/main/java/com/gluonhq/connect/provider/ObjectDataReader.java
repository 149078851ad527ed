/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched.
 */
package com.gluonhq.connect.provider;

import com.gluonhq.connect.GluonObservableObject;

import java.io.IOException;

public interface ObjectDataReader<T> {

    GluonObservableObject<T> newGluonObservableObject();

    T readObject() throws IOException;
}
