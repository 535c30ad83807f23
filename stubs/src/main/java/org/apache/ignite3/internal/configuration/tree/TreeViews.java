/* Stand-in of the host platform: written for this program from its callers, not the host's code. */
package org.apache.ignite3.internal.configuration.tree;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import org.apache.ignite3.configuration.NamedListChange;
import org.apache.ignite3.configuration.NamedListView;
import org.apache.ignite3.internal.configuration.SuperRoot;
import org.apache.ignite3.internal.configuration.tree.SchemaInfo.FieldInfo;
import org.jetbrains.annotations.Nullable;

/** Views (read-only) and changes (writable) of configuration nodes, as proxies of the View and Change interfaces. */
public final class TreeViews {
    private TreeViews() {
    }

    /** The view of a value, node or named list. */
    public static @Nullable Object view(@Nullable Object value) {
        if (value instanceof InnerNode) {
            InnerNode node = (InnerNode) value;
            // Each call reads the live node, so this view shows later changes to it; in Ignite a
            // view is an immutable node, because changes are made on copies.
            return proxy(node.schema().interfaces("View"), (proxy, method, args) -> method.isDefault()
                    ? InvocationHandler.invokeDefault(proxy, method, args)
                    : viewMethod(node, proxy, method, args));
        } else if (value instanceof NamedListNode) {
            return new NamedView((NamedListNode) value);
        }
        return InnerNode.copyValue(value);
    }

    /** A change of the node at the path of the tree; every value it sets is recorded in the tree. */
    public static Object change(InnerNode node, SuperRoot tree, List<String> path) {
        Class<?>[] changes = node.schema().interfaces("Change");
        return proxy(changes, new ChangeHandler(node, tree, path));
    }

    /** A change of the named list at the path of the tree. */
    public static NamedListChange<Object, Object> namedChange(NamedListNode list, SuperRoot tree, List<String> path) {
        return new NamedChange(list, tree, path);
    }

    private static Object proxy(Class<?>[] interfaces, InvocationHandler handler) {
        if (interfaces.length == 0) {
            throw new IllegalStateException("No interfaces to implement");
        }
        return Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, handler);
    }

    private static Object viewMethod(InnerNode node, Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if (method.getDeclaringClass() == Object.class) {
            switch (name) {
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                default:
                    return node.toString();
            }
        }
        FieldInfo field = node.field(name);
        if (field.kind == SchemaInfo.Kind.INJECTED_NAME) {
            return node.injectedName();
        }
        return view(node.get(name));
    }

    private static final class ChangeHandler implements InvocationHandler {
        private final InnerNode node;

        private final SuperRoot tree;

        private final List<String> path;

        ChangeHandler(InnerNode node, SuperRoot tree, List<String> path) {
            this.node = node;
            this.tree = tree;
            this.path = path;
        }

        @Override
        @SuppressWarnings("unchecked")
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            String name = method.getName();
            if (name.equals("convert") && args != null && args.length == 1) {
                String typeId = args[0] instanceof Class
                        ? node.schema().instanceForInterface((Class<?>) args[0]).typeId
                        : (String) args[0];
                node.convert(typeId);
                tree.changed(child(path, node.schema().polymorphicIdField));
                return change(node, tree, path);
            }
            if (!name.startsWith("change") || name.length() == "change".length() || method.getDeclaringClass() == Object.class) {
                return viewMethod(node, proxy, method, args);
            }
            String fieldName = name.substring(6, 7).toLowerCase(Locale.ROOT) + name.substring(7);
            FieldInfo field = node.field(fieldName);
            List<String> fieldPath = child(path, fieldName);
            Object current = node.get(fieldName);
            switch (field.kind) {
                case CONFIG: {
                    Object nested = change((InnerNode) current, tree, fieldPath);
                    if (args == null || args.length == 0) {
                        return nested;
                    }
                    ((Consumer<Object>) args[0]).accept(nested);
                    return proxy;
                }
                case NAMED: {
                    NamedChange nested = new NamedChange((NamedListNode) current, tree, fieldPath);
                    if (args == null || args.length == 0) {
                        return nested;
                    }
                    ((Consumer<Object>) args[0]).accept(nested);
                    return proxy;
                }
                default:
                    node.set(fieldName, InnerNode.copyValue(args[0]));
                    tree.changed(fieldPath);
                    return proxy;
            }
        }
    }

    private static List<String> child(List<String> path, String key) {
        List<String> child = new ArrayList<>(path);
        child.add(key);
        return child;
    }

    /** Read-only view of a named list. */
    private static class NamedView implements NamedListView<Object> {
        final NamedListNode list;

        NamedView(NamedListNode list) {
            this.list = list;
        }

        @Override
        public List<String> namedListKeys() {
            return list.keys();
        }

        @Override
        public Object get(String key) {
            return view(list.get(key));
        }

        @Override
        public Object get(int index) {
            return view(list.get(list.keys().get(index)));
        }

        @Override
        public int size() {
            return list.keys().size();
        }

        @Override
        public String toString() {
            return list.toString();
        }
    }

    /** Change of a named list. */
    private static final class NamedChange extends NamedView implements NamedListChange<Object, Object> {
        private final SuperRoot tree;

        private final List<String> path;

        NamedChange(NamedListNode list, SuperRoot tree, List<String> path) {
            super(list);
            this.tree = tree;
            this.path = path;
        }

        @Override
        public NamedListChange<Object, Object> create(String key, Consumer<Object> valConsumer) {
            if (list.get(key) != null) {
                throw new IllegalArgumentException("Element with name '" + key + "' already exists");
            }
            return createOrUpdate(key, valConsumer);
        }

        @Override
        public NamedListChange<Object, Object> createOrUpdate(String key, Consumer<Object> valConsumer) {
            InnerNode element = list.getOrCreate(key);
            List<String> elementPath = child(path, key);
            tree.changed(elementPath);
            valConsumer.accept(change(element, tree, elementPath));
            return this;
        }

        @Override
        public NamedListChange<Object, Object> update(String key, Consumer<Object> valConsumer) {
            if (list.get(key) == null) {
                throw new IllegalArgumentException("Element with name '" + key + "' does not exist");
            }
            return createOrUpdate(key, valConsumer);
        }

        @Override
        public NamedListChange<Object, Object> delete(String key) {
            if (list.remove(key)) {
                tree.changed(child(path, key));
            }
            return this;
        }
    }
}
