/*
 * Stand-in for the com.gluonhq.connect library, which is not fetched: an observable list whose
 * subclasses hold the elements.
 */
package com.gluonhq.connect;

import javafx.collections.ModifiableObservableListBase;

public abstract class GluonObservableList<E> extends ModifiableObservableListBase<E> {
}
