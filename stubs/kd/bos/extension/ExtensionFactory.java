// Stand-in for the hosting platform's extension registry: no extension is installed on the stand-in platform,
// so none is ever found.
package kd.bos.extension;

public class ExtensionFactory<T> {

    public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
        return new ExtensionFactory<>();
    }

    public T getExtension(String name) {
        return null;
    }
}
