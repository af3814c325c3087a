/*
 * Orders Category elements by name through Kotlin compareValues, null names first; a non-Category
 * element throws ClassCastException at the cast.
 */
package meldarix.solutions.xobo.fragments;

import java.util.Comparator;

import kotlin.comparisons.ComparisonsKt;
import meldarix.solutions.xobo.models.Category;

public final class CategoryNameComparator<T> implements Comparator<T> {

    @Override
    public final int compare(T o1, T o2) {
        String name1 = ((Category)o1).getName();
        String name2 = ((Category)o2).getName();
        return ComparisonsKt.compareValues(name1, name2);
    }
}
