package com.dralatec.traceback;

import java.lang.reflect.Field;

// A field found in an object graph, with the value it held there.
public class ObjectField {
    private final Field field;
    private final Object value;

    public ObjectField(Field field, Object value) {
        this.field = field;
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
