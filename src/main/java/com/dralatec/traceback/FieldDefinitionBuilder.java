/*
 * Obtained from IAgent.createFieldDefBuilder; each setter returns the builder so calls chain
 * before build.
 */
package com.dralatec.traceback;

// Builds a FieldDefinition.
public interface FieldDefinitionBuilder {
    FieldDefinitionBuilder setTypeToFind(Class typeToFind);

    FieldDefinitionBuilder searchInSuperclass(boolean searchInSuperclass);

    FieldDefinition build();
}
