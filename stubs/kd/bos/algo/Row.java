// Stand-in for the platform's data-set row, written from its callers.
package kd.bos.algo;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {
    private final DynamicObject data;

    public Row(DynamicObject data) {
        this.data = data;
    }

    public Long getLong(String name) {
        return data.getLong(name);
    }
}
