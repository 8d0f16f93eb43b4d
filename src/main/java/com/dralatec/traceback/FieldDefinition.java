/*
 * Read-only options used by IAgent.getFields and the getObject methods; FieldDefinitionBuilder
 * sets only the type to find and the superclass flag.
 */
package com.dralatec.traceback;

import java.util.Collection;

// What a reflective field search looks for: the field type, how many matches to skip,
// modifiers to include and exclude, types to ignore, and how far up the superclasses to go.
public interface FieldDefinition {
    Class getTypeToFind();

    int getSkipFields();

    int getModifiersToInclude();

    int getModifiersToExclude();

    Collection<Class> getTypesToIgnore();

    boolean shouldSearchForExactType();

    boolean shouldSearchInSuperclass();

    int getSuperLevelLimit();
}
