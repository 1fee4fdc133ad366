// Stand-in for com.gu:option 1.3's UnitFunction (no registry serves it), as net.rdrei.android.dirchooser 3.2 calls it.
package com.gu.option;

/** A function of one argument with no result. */
public interface UnitFunction<T> {
    void apply(T value);
}
