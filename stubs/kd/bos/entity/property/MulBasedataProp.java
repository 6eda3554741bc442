// Stand-in for the platform's multi-select base-data property, written from its callers.
package kd.bos.entity.property;

public class MulBasedataProp extends FieldProp {
    private final String baseEntityId;

    public MulBasedataProp(String name, String baseEntityId) {
        super(name, Object.class);
        this.baseEntityId = baseEntityId;
    }

    public String getBaseEntityId() {
        return baseEntityId;
    }
}
