// Stand-in for the platform's operation service, written from its callers: "save" stores into the same store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceHelper {
    public static void executeOperate(String operation, String entityName, DynamicObject[] dataEntities,
                                      OperateOption option) {
        if (!"save".equals(operation)) {
            throw new UnsupportedOperationException(operation);
        }
        new HRBaseServiceHelper(entityName).save(dataEntities);
    }
}
