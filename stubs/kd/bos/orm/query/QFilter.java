// Stand-in for the platform's query filter, written from its callers: "=", "!=" and "in" on a field,
// joined by "and". A dotted path walks into references and, through an entry, matches when any row does.
// References are compared by id.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public boolean test(DynamicObject row) {
        return matches(row, property) && ands.stream().allMatch(filter -> filter.test(row));
    }

    private boolean matches(DynamicObject row, String path) {
        int dot = path.indexOf('.');
        Object head = dot > 0 ? row.get(path.substring(0, dot)) : null;
        if (head instanceof Collection) {
            return ((Collection<?>) head).stream()
                    .anyMatch(entry -> matches((DynamicObject) entry, path.substring(dot + 1)));
        }
        String actual = key(row.get(path));
        switch (cp) {
            case "=":
                return Objects.equals(actual, key(value));
            case "!=":
                return !Objects.equals(actual, key(value));
            case "in":
                Collection<?> candidates = value instanceof Collection ? (Collection<?>) value
                        : Arrays.asList((Object[]) value);
                return candidates.stream().anyMatch(candidate -> Objects.equals(actual, key(candidate)));
            default:
                // Any other operator throws in this stub, whereas the platform's QFilter also
                // accepts further comparisons such as "like" and ">".
                throw new UnsupportedOperationException(cp);
        }
    }

    private static String key(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        return value == null ? null : String.valueOf(value);
    }
}
