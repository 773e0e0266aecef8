// Stand-in for the traceback agent's FieldDefinition: what a field search looks for.
package com.dralatec.traceback;

public final class FieldDefinition {
    final Class<?> type;
    final boolean exactType;
    final int modifiers;
    final int excludedModifiers;

    FieldDefinition(Class<?> type, boolean exactType, int modifiers, int excludedModifiers) {
        this.type = type;
        this.exactType = exactType;
        this.modifiers = modifiers;
        this.excludedModifiers = excludedModifiers;
    }

    public static final class Builder {
        private Class<?> type = Object.class;
        private boolean exactType = true;

        public Builder setTypeToFind(Class<?> type) {
            this.type = type;
            return this;
        }

        public Builder searchForExactType(boolean exactType) {
            this.exactType = exactType;
            return this;
        }

        public FieldDefinition build() {
            return new FieldDefinition(type, exactType, 0, 0);
        }
    }
}
