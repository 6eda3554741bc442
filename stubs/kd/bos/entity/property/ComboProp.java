// Stand-in for the platform's combo (enum) property, written from its callers.
package kd.bos.entity.property;

import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    private final List<ValueMapItem> comboItems;

    public ComboProp(String name, List<ValueMapItem> comboItems) {
        super(name, String.class);
        this.comboItems = comboItems;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
