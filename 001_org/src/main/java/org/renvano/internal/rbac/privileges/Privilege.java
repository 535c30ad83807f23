/*
 * An immutable pair of an action and an optional selector, built only through Builder, which
 * insists on an action. toString gives the action name, followed by " on " and the selector when
 * there is one.
 */
package org.renvano.internal.rbac.privileges;

import org.jetbrains.annotations.Nullable;

/**
 * An action on the objects of a selector; no selector means the action itself, on no object in particular.
 */
public class Privilege {
    private final Action action;

    @Nullable
    private final Selector selector;

    private Privilege(Action action, @Nullable Selector selector) {
        this.action = action;
        this.selector = selector;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Action action() {
        return action;
    }

    @Nullable
    public Selector selector() {
        return selector;
    }

    @Override
    public String toString() {
        // For example, READ_ROLE with no selector prints "READ_ROLE".
        return selector == null ? action.name() : action.name() + " on " + selector;
    }

    /**
     * Privilege builder.
     */
    public static class Builder {
        private Action action;

        @Nullable
        private Selector selector;

        public Builder action(Action action) {
            this.action = action;
            return this;
        }

        public Builder selector(@Nullable Selector selector) {
            this.selector = selector;
            return this;
        }

        public Privilege build() {
            // Only the action is required; the selector may stay null.
            if (action == null) {
                throw new IllegalArgumentException("Action should not be null");
            }
            return new Privilege(action, selector);
        }
    }
}
