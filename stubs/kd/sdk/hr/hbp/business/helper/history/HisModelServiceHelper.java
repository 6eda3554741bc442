// Stand-in for the HR history-model helper, written from its callers: the history-model flag of the entity's schema.
package kd.sdk.hr.hbp.business.helper.history;

import kd.bos.entity.EntityMetadataCache;

public class HisModelServiceHelper {
    public static boolean isInheritHisModelTemplate(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).isHisModel();
    }
}
