/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.apache.ignite3.configuration.ConfigurationModule;
import org.apache.ignite3.configuration.ConfigurationProperty;
import org.apache.ignite3.configuration.ConfigurationTree;
import org.apache.ignite3.configuration.ConfigurationValidationException;
import org.apache.ignite3.configuration.ConfigurationValue;
import org.apache.ignite3.configuration.NamedConfigurationTree;
import org.apache.ignite3.configuration.NamedListChange;
import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.configuration.RootKey;
import org.apache.ignite3.configuration.notifications.ConfigurationListener;
import org.apache.ignite3.configuration.notifications.ConfigurationNotificationEvent;
import org.apache.ignite3.configuration.validation.Immutable;
import org.apache.ignite3.configuration.validation.Range;
import org.apache.ignite3.configuration.validation.ValidationContext;
import org.apache.ignite3.configuration.validation.ValidationIssue;
import org.apache.ignite3.configuration.validation.Validator;
import org.apache.ignite3.internal.configuration.tree.ConfigurationSource;
import org.apache.ignite3.internal.configuration.tree.InnerNode;
import org.apache.ignite3.internal.configuration.tree.NamedListNode;
import org.apache.ignite3.internal.configuration.tree.SchemaInfo;
import org.apache.ignite3.internal.configuration.tree.SchemaInfo.FieldInfo;
import org.apache.ignite3.internal.configuration.tree.TreeViews;
import org.jetbrains.annotations.Nullable;

/**
 * One configuration (node-local or cluster-wide): its roots, validators and listeners. A change is applied to a copy
 * of the tree, the validators of every value it sets (and of the fields above them) run on the copy, and only then
 * does the copy become current and the listeners of what changed get the old and new values.
 */
public class ConfigurationRegistry {
    private final Map<String, RootKey<?, ?>> rootKeys = new LinkedHashMap<>();

    private final Map<Class<? extends Annotation>, List<Validator<Annotation, Object>>> validators = new HashMap<>();

    private final Map<List<String>, List<ConfigurationListener<Object>>> listeners = new ConcurrentHashMap<>();

    private volatile SuperRoot current;

    private volatile boolean initialized;

    private long revision;

    /** A registry of the roots, validators and polymorphic types of the modules of the type. */
    public ConfigurationRegistry(Collection<ConfigurationModule> modules) {
        // There is no start or stop step here: the roots exist with their defaults as soon as the
        // constructor returns. Ignite's registry, by contrast, is a component that must be started
        // before it reads its configuration storage.
        for (ConfigurationModule module : modules) {
            module.rootKeys().forEach(key -> rootKeys.put(key.key(), key));
            module.polymorphicSchemaExtensions().forEach(SchemaInfo::registerPolymorphicExtension);
            module.validators().forEach(this::addValidator);
        }
        addValidator(new RangeValidator());
        addValidator(new ImmutableValidator());
        current = newSuperRoot();
        rootKeys.keySet().forEach(current::getOrCreateRoot);
    }

    @SuppressWarnings("unchecked")
    private void addValidator(Validator<?, ?> validator) {
        validators.computeIfAbsent(annotationOf(validator.getClass()), k -> new ArrayList<>())
                .add((Validator<Annotation, Object>) validator);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Annotation> annotationOf(Class<?> validatorClass) {
        for (Class<?> c = validatorClass; c != null; c = c.getSuperclass()) {
            for (Type type : c.getGenericInterfaces()) {
                if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == Validator.class) {
                    Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
                    return (Class<? extends Annotation>) (arg instanceof ParameterizedType ? ((ParameterizedType) arg).getRawType() : arg);
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell the annotation of validator " + validatorClass.getName());
    }

    /** Names of the roots of this configuration. */
    public Set<String> rootNames() {
        return rootKeys.keySet();
    }

    /** A new empty tree that may hold this configuration's roots. */
    public SuperRoot newSuperRoot() {
        return new SuperRoot(rootKeys);
    }

    /** The current tree. */
    public SuperRoot superRoot() {
        return current;
    }

    /** The configuration of the root. */
    @SuppressWarnings("unchecked")
    public <V, C, T extends ConfigurationTree<V, C>> T getConfiguration(RootKey<T, V> rootKey) {
        if (!rootKeys.containsKey(rootKey.key())) {
            throw new IllegalArgumentException("Unknown configuration root: " + rootKey.key());
        }
        return (T) treeProxy(SchemaInfo.of(rootKey.schemaClass()).interfaces("Configuration"), List.of(rootKey.key()));
    }

    /**
     * Applies the first configuration (the configuration at start): it is validated as a change, and then every
     * listener gets the values, whether they changed or not.
     */
    public void initializeWith(ConfigurationSource source) {
        try {
            applyChange(source::descend, true).join();
        } catch (CompletionException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : e;
        }
    }

    /** Applies a change from a source. */
    public CompletableFuture<Void> change(ConfigurationSource source) {
        return applyChange(source::descend, false);
    }

    /** Validates the values of a source as a change, without applying it; refuses it like a change. */
    public void validate(ConfigurationSource source) {
        SuperRoot oldRoot = current;
        SuperRoot newRoot = oldRoot.copy();
        source.descend(newRoot);
        List<ValidationIssue> issues = validate(initialized ? oldRoot : null, newRoot, newRoot.takeChangedPaths());
        if (!issues.isEmpty()) {
            throw new ConfigurationValidationException(issues);
        }
    }

    private CompletableFuture<Void> applyChange(Consumer<SuperRoot> mutation, boolean init) {
        SuperRoot oldRoot;
        SuperRoot newRoot;
        synchronized (this) {
            oldRoot = current;
            newRoot = oldRoot.copy();
            try {
                mutation.accept(newRoot);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
            Set<List<String>> changed = newRoot.takeChangedPaths();
            List<ValidationIssue> issues = validate(initialized ? oldRoot : null, newRoot, changed);
            if (!issues.isEmpty()) {
                // The revision is only an in-memory counter, raised once for each applied change,
                // and nothing is written to storage. Ignite's registry instead persists each
                // change to its configuration storage and takes the revision from there.
                return CompletableFuture.failedFuture(new ConfigurationValidationException(issues));
            }
            current = newRoot;
            initialized = true;
            revision++;
        }
        List<CompletableFuture<?>> futures = new ArrayList<>();
        for (Map.Entry<List<String>, List<ConfigurationListener<Object>>> entry : listeners.entrySet()) {
            List<String> path = entry.getKey();
            Object oldValue = oldRoot.at(path);
            Object newValue = newRoot.at(path);
            if (init || !InnerNode.contentEquals(oldValue, newValue)) {
                ConfigurationNotificationEvent<Object> event = event(init ? null : TreeViews.view(oldValue), TreeViews.view(newValue));
                for (ConfigurationListener<Object> listener : entry.getValue()) {
                    try {
                        // Only onUpdate is called, even for listeners on named lists. Ignite also
                        // calls onCreate, onRename and onDelete on named-list listeners.
                        CompletableFuture<?> future = listener.onUpdate(event);
                        futures.add(future == null ? CompletableFuture.completedFuture(null) : future);
                    } catch (RuntimeException e) {
                        futures.add(CompletableFuture.failedFuture(e));
                    }
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(new CompletableFuture<?>[0]));
    }

    private ConfigurationNotificationEvent<Object> event(@Nullable Object oldValue, Object newValue) {
        long rev = revision;
        return new ConfigurationNotificationEvent<>() {
            @Override
            public @Nullable Object oldValue() {
                return oldValue;
            }

            @Override
            public Object newValue() {
                return newValue;
            }

            @Override
            public long storageRevision() {
                return rev;
            }
        };
    }

    /** Runs the validators of every set value and of the fields above it. */
    private List<ValidationIssue> validate(@Nullable SuperRoot oldRoot, SuperRoot newRoot, Set<List<String>> changed) {
        Set<List<String>> toValidate = new LinkedHashSet<>();
        for (List<String> path : changed) {
            for (int len = 2; len <= path.size(); len++) {
                toValidate.add(path.subList(0, len));
            }
        }
        List<ValidationIssue> issues = new ArrayList<>();
        for (List<String> path : toValidate) {
            Object parent = newRoot.at(path.subList(0, path.size() - 1));
            Object newValue = newRoot.at(path);
            if (!(parent instanceof InnerNode) || newValue == null && !changed.contains(path)) {
                continue;
            }
            FieldInfo field = ((InnerNode) parent).schema().fields.get(path.get(path.size() - 1));
            if (field == null) {
                continue;
            }
            Object oldValue = oldRoot == null ? null : oldRoot.at(path);
            for (Annotation annotation : field.annotations) {
                for (Validator<Annotation, Object> validator : validators.getOrDefault(annotation.annotationType(), List.of())) {
                    validator.validate(annotation, context(String.join(".", path), oldRoot, newRoot, oldValue, newValue, issues));
                }
            }
        }
        return issues;
    }

    private static ValidationContext<Object> context(String key, @Nullable SuperRoot oldRoot, SuperRoot newRoot,
            @Nullable Object oldValue, @Nullable Object newValue, List<ValidationIssue> issues) {
        return new ValidationContext<>() {
            @Override
            public String currentKey() {
                return key;
            }

            @Override
            public @Nullable Object getOldValue() {
                return TreeViews.view(oldValue);
            }

            @Override
            public Object getNewValue() {
                return TreeViews.view(newValue);
            }

            @Override
            public <R> @Nullable R getOldRoot(RootKey<?, R> rootKey) {
                return oldRoot == null ? null : oldRoot.getRoot(rootKey);
            }

            @Override
            public <R> R getNewRoot(RootKey<?, R> rootKey) {
                return newRoot.getRoot(rootKey);
            }

            @Override
            public void addIssue(ValidationIssue issue) {
                issues.add(issue);
            }
        };
    }

    private CompletableFuture<Void> changeAt(List<String> path, Consumer<Object> change) {
        return applyChange(tree -> {
            Object node = tree.at(path);
            if (node instanceof InnerNode) {
                change.accept(TreeViews.change((InnerNode) node, tree, path));
            } else if (node instanceof NamedListNode) {
                change.accept(TreeViews.namedChange((NamedListNode) node, tree, path));
            } else {
                throw new IllegalArgumentException("No configuration at " + String.join(".", path));
            }
        }, false);
    }

    private void listen(List<String> path, ConfigurationListener<?> listener) {
        listeners.computeIfAbsent(List.copyOf(path), k -> new CopyOnWriteArrayList<>()).add(cast(listener));
    }

    private void stopListen(List<String> path, ConfigurationListener<?> listener) {
        List<ConfigurationListener<Object>> list = listeners.get(path);
        if (list != null) {
            list.remove(listener);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }

    private static List<String> child(List<String> path, String key) {
        List<String> child = new ArrayList<>(path);
        child.add(key);
        return List.copyOf(child);
    }

    private Object treeProxy(Class<?>[] interfaces, List<String> path) {
        return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, new TreeHandler(path));
    }

    /** Handles the methods of a Configuration interface bound to a path. */
    private final class TreeHandler implements InvocationHandler {
        private final List<String> path;

        TreeHandler(List<String> path) {
            this.path = path;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            switch (method.getName()) {
                case "equals":
                    return args[0] == proxy;
                case "hashCode":
                    return path.hashCode();
                case "toString":
                    return "Configuration " + String.join(".", path);
                case "value":
                    return TreeViews.view(current.at(path));
                case "directProxy":
                    return proxy;
                case "listen":
                    listen(path, (ConfigurationListener<?>) args[0]);
                    return null;
                case "stopListen":
                    stopListen(path, (ConfigurationListener<?>) args[0]);
                    return null;
                case "change":
                    return changeAt(path, (Consumer<Object>) args[0]);
                default:
                    return property(method.getReturnType(), child(path, method.getName()));
            }
        }
    }

    private Object property(Class<?> type, List<String> path) {
        if (type == ConfigurationValue.class) {
            return new ValueProperty(path);
        } else if (type == NamedConfigurationTree.class) {
            return new NamedProperty(path);
        }
        return treeProxy(new Class<?>[] {type}, path);
    }

    /** A leaf value bound to a path. */
    private class ValueProperty implements ConfigurationValue<Object> {
        final List<String> path;

        ValueProperty(List<String> path) {
            this.path = path;
        }

        @Override
        public Object value() {
            return TreeViews.view(current.at(path));
        }

        @Override
        public void listen(ConfigurationListener<Object> listener) {
            ConfigurationRegistry.this.listen(path, listener);
        }

        @Override
        public void stopListen(ConfigurationListener<Object> listener) {
            ConfigurationRegistry.this.stopListen(path, listener);
        }
    }

    /** A named list bound to a path. */
    private final class NamedProperty implements NamedConfigurationTree<ConfigurationProperty<Object>, Object, Object> {
        final List<String> path;

        NamedProperty(List<String> path) {
            this.path = path;
        }

        @Override
        public NamedListView<Object> value() {
            return cast(TreeViews.view(current.at(path)));
        }

        @Override
        public void listen(ConfigurationListener<NamedListView<Object>> listener) {
            ConfigurationRegistry.this.listen(path, listener);
        }

        @Override
        public void stopListen(ConfigurationListener<NamedListView<Object>> listener) {
            ConfigurationRegistry.this.stopListen(path, listener);
        }

        @Override
        public CompletableFuture<Void> change(Consumer<NamedListChange<Object, Object>> change) {
            return changeAt(path, cast(change));
        }

        @Override
        public NamedConfigurationTree<ConfigurationProperty<Object>, Object, Object> directProxy() {
            return this;
        }

        @Override
        public @Nullable ConfigurationProperty<Object> get(String name) {
            Object node = current.at(child(path, name));
            return node == null ? null : cast(treeProxy(((InnerNode) node).schema().interfaces("Configuration"), child(path, name)));
        }
    }

    /** Checks {@link Range}. */
    private static final class RangeValidator implements Validator<Range, Number> {
        @Override
        public void validate(Range range, ValidationContext<Number> ctx) {
            long value = ctx.getNewValue().longValue();
            if (value < range.min()) {
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), "Configuration value '" + ctx.currentKey()
                        + "' must not be less than " + range.min()));
            }
            if (value > range.max()) {
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), "Configuration value '" + ctx.currentKey()
                        + "' must not be more than " + range.max()));
            }
        }
    }

    /** Checks {@link Immutable}: no change after the configuration at start. */
    private static final class ImmutableValidator implements Validator<Immutable, Object> {
        @Override
        public void validate(Immutable annotation, ValidationContext<Object> ctx) {
            if (ctx.getOldValue() != null && !InnerNode.contentEquals(ctx.getOldValue(), ctx.getNewValue())) {
                ctx.addIssue(new ValidationIssue(ctx.currentKey(), "'" + ctx.currentKey()
                        + "' configuration value is immutable and cannot be updated"));
            }
        }
    }
}
