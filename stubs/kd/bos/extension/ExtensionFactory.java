// Stand-in for the hosting platform's extension registry: returns what was registered, else null.
package kd.bos.extension;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExtensionFactory<T> {

    private static final Map<Class<?>, ExtensionFactory<?>> FACTORIES = new ConcurrentHashMap<>();

    private final Map<String, T> extensions = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return (ExtensionFactory<T>) FACTORIES.computeIfAbsent(type, k -> new ExtensionFactory<T>());
    }

    public T getExtension(String name) {
        return extensions.get(name);
    }

    public void register(String name, T extension) {
        extensions.put(name, extension);
    }
}
