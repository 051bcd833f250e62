package app.integrity;

import java.util.Comparator;

/**
 * Orders entries by name in String.compareTo order; digest entry order depends on this.
 */
final class EntryNameComparator implements Comparator {
    @Override // java.util.Comparator
    public final int compare(Object obj, Object obj2) {
        return ((EntryKey) obj).name.compareTo(((EntryKey) obj2).name);
    }
}
