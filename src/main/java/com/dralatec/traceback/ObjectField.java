/*
 * Built by the search and passed to ObjectFieldChecker.check; getValue returns the value given to
 * the constructor.
 */
package com.dralatec.traceback;

import java.lang.reflect.Field;

// The value a field held in an object graph, as found by a search.
public class ObjectField {
    private final Object value;

    public ObjectField(Field field, Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
