// Stand-in for the HR base data configuration, written from its callers: the audit flag of the entity's schema.
package kd.hr.hbp.business.util;

import kd.bos.entity.EntityMetadataCache;

public class HRBaseDataConfigUtil {
    public static boolean getAudit(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName).isAudit();
    }
}
