/*
 * Final wrapper around a single value that is set once in the constructor.
 */
package common;

// The value may be null, which is how a null lookup gets cached.
public final class ValueHolder<T> {
    public final T value;

    public ValueHolder(T value) {
        this.value = value;
    }
}
