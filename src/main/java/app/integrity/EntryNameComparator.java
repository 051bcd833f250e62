/*
 * Orders EntryKey objects by name with String.compareTo, giving CriticalHasher a fixed digest
 * order.
 */
package app.integrity;

import java.util.Comparator;

final class EntryNameComparator implements Comparator {
    @Override
    public final int compare(Object first, Object second) {
        return ((EntryKey) first).name.compareTo(((EntryKey) second).name);
    }
}
