// Stand-in for the platform's base-data reference property, written from its callers.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {
    private final String baseEntityId;

    public BasedataProp(String name, String baseEntityId) {
        super(name, Object.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
