/*
 * Holder for a value that may be absent, where null means empty; one shared EMPTY instance stands
 * for the empty case of every type.
 */
package games.my.mrgs.utils.optional;

import java.util.NoSuchElementException;

public final class Optional<T> {
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        // The unchecked cast holds because EMPTY carries no value to read as T.
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        // of rejects null outright, whereas ofNullable maps it to empty.
        if (value == null) {
            throw new NullPointerException("value cannot be null");
        }
        return new Optional<>(value);
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    /**
     * Nothing runs when empty; the consumer is only called with a non-null value.
     */
    public void ifPresent(Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }
}
