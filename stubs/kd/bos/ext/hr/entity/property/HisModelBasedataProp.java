// Stand-in for the HR extension's history-model base-data property, written from its callers.
package kd.bos.ext.hr.entity.property;

import kd.bos.entity.property.BasedataProp;

public class HisModelBasedataProp extends BasedataProp {
    public HisModelBasedataProp(String name, String baseEntityId) {
        super(name, baseEntityId);
    }
}
