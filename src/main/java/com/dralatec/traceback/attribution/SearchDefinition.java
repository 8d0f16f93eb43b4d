package com.dralatec.traceback.attribution;

import com.dralatec.traceback.FieldDefinition;
import com.dralatec.traceback.FieldDefinitionBuilder;

import java.util.Collection;
import java.util.HashSet;

/**
 * What {@link ListenerInjector} searches fields by. By default: fields assignable to the type,
 * none skipped, any modifiers, the class itself only (or, when superclasses are searched, all of them).
 */
final class SearchDefinition implements FieldDefinition {
    private Class typeToFind;
    private int skipFields;
    private boolean searchForExactType;
    private int modifiersToInclude;
    private int modifiersToExclude;
    private Collection<Class> typesToIgnore = new HashSet<Class>();
    private boolean searchInSuperclass;
    private int superLevelLimit = -1;

    final void configure(Class typeToFind, int skipFields, boolean searchForExactType, int modifiersToInclude,
                         int modifiersToExclude, boolean searchInSuperclass, int superLevelLimit) {
        this.typeToFind = typeToFind;
        this.skipFields = skipFields;
        this.searchForExactType = searchForExactType;
        this.modifiersToInclude = modifiersToInclude;
        this.modifiersToExclude = modifiersToExclude;
        this.searchInSuperclass = searchInSuperclass;
        this.superLevelLimit = superLevelLimit;
    }

    @Override
    public Class getTypeToFind() {
        return typeToFind;
    }

    @Override
    public int getSkipFields() {
        return skipFields;
    }

    @Override
    public int getModifiersToInclude() {
        return modifiersToInclude;
    }

    @Override
    public int getModifiersToExclude() {
        return modifiersToExclude;
    }

    @Override
    public Collection<Class> getTypesToIgnore() {
        return typesToIgnore;
    }

    @Override
    public boolean shouldSearchForExactType() {
        return searchForExactType;
    }

    @Override
    public boolean shouldSearchInSuperclass() {
        return searchInSuperclass;
    }

    @Override
    public int getSuperLevelLimit() {
        return superLevelLimit;
    }

    static final class SearchDefinitionBuilder implements FieldDefinitionBuilder {
        private final SearchDefinition definition = new SearchDefinition();

        @Override
        public SearchDefinitionBuilder setTypeToFind(Class typeToFind) {
            definition.typeToFind = typeToFind;
            return this;
        }

        @Override
        public SearchDefinitionBuilder searchInSuperclass(boolean searchInSuperclass) {
            definition.searchInSuperclass = searchInSuperclass;
            return this;
        }

        @Override
        public FieldDefinition build() {
            return definition;
        }
    }
}
