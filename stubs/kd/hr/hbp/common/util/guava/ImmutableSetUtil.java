// Stand-in for the HR base Guava helper, written from its callers.
package kd.hr.hbp.common.util.guava;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class ImmutableSetUtil {
    @SafeVarargs
    public static <T> Set<T> of(T... elements) {
        return ImmutableSet.copyOf(elements);
    }
}
