// Stand-in for com.gu:option 1.3's Option (no registry serves it), with only the members that
// net.rdrei.android.dirchooser 3.2 calls: none, some, option, get, foreach.
package com.gu.option;

import java.util.NoSuchElementException;

/** A value that may be absent (none). */
public final class Option<T> {
    private static final Option<?> NONE = new Option<>(null);

    private final T value;

    private Option(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Option<T> none() {
        return (Option<T>) NONE;
    }

    public static <T> Option<T> some(T value) {
        if (value == null) {
            throw new NullPointerException("some(null)");
        }
        return new Option<>(value);
    }

    /** some(value), or none() when value is null. */
    public static <T> Option<T> option(T value) {
        return value == null ? Option.<T>none() : some(value);
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("none");
        }
        return value;
    }

    /** Applies the function to the value, if there is one. */
    public void foreach(UnitFunction<? super T> function) {
        if (value != null) {
            function.apply(value);
        }
    }
}
