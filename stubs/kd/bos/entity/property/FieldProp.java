// Stand-in for the platform's plain field property, the base of the typed properties the callers test for.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {
    private final Class<?> propertyType;

    public FieldProp(String name, Class<?> propertyType) {
        this.propertyType = propertyType;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }
}
