/*
 * Serializable wrapper around one arbitrary object; Java serialization of the wrapper fails if the
 * held object is not itself serializable.
 */
package com.obmeza.android.utils;

import java.io.Serializable;

public class ContainerSerializable implements Serializable {

    private Object objectInContainer;


    public void setObjectInContainer(Object o) {
        objectInContainer = o;
    }


    public Object getObjectInContainer() {
        return objectInContainer;
    }
}
