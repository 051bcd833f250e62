/*
 * Orders EntryKey objects by their name in natural String order; casting fails for other types.
 */
package com.calteren.ro3.artbootstrap;

import app.integrity.EntryKey;

import java.util.Comparator;

final class KeyComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ((EntryKey) first).name.compareTo(((EntryKey) second).name);
    }
}
