// Stand-in for the platform's entity-type utility, written from its callers.
package kd.hr.hbp.business.service.complexobj.util;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;

public class MainEntityTypeUtil {
    public MainEntityType getMainEntityType(String entityNumber) {
        return EntityMetadataCache.getDataEntityType(entityNumber);
    }
}
