// Stand-in for the platform's ORM id generator, written from its callers: ids from one growing sequence.
package kd.bos.orm;

import java.util.concurrent.atomic.AtomicLong;

public class ORM {
    private static final AtomicLong SEQUENCE = new AtomicLong(1_000_000_000_000L);
    private static final ORM INSTANCE = new ORM();

    public static ORM create() {
        return INSTANCE;
    }

    public long genLongId(String entityName) {
        return SEQUENCE.incrementAndGet();
    }

    public long[] genLongIds(String entityName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId(entityName);
        }
        return ids;
    }
}
