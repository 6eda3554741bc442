// Stand-in for the platform's entry (child rows) property: its rows are of the item type.
package kd.bos.entity.property;

import kd.bos.entity.MainEntityType;

public class EntryProp extends FieldProp {
    private final MainEntityType itemType;

    public EntryProp(String name, MainEntityType itemType) {
        super(name, Object.class);
        this.itemType = itemType;
    }

    public MainEntityType getItemType() {
        return itemType;
    }
}
