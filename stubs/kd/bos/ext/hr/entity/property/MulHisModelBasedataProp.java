// Stand-in for the HR extension's multi-select history-model base-data property, written from its callers.
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.MulBasedataProp;

public class MulHisModelBasedataProp extends MulBasedataProp {
    public MulHisModelBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
