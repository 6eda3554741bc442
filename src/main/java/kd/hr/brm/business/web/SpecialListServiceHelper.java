/*
 * Holds static lookups for special-approval lists and for the link between employees and system
 * users. Callers can check whether a field value is already used by another list, turn employee
 * ids into user ids, build UserRosterInfo entries from user records, and read the person ids
 * stored in one list's "brm_list_person" entry.
 */
package kd.hr.brm.business.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.brm.business.model.UserRosterInfo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SpecialListServiceHelper {

    /**
     * 判断特批名单是否存在相同值
     *
     * @param specialListId 名单id,为空或0是查询全部
     * @param key 属性
     * @param value 属性值
     * @return 是否存在相同数据
     */
    public static boolean existSpecialListValue(Long specialListId, String key, String value) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_special_list");

        QFilter qFilter;
        // With a nonzero id, the list's own row is excluded, so saving a list again does not count
        // its own value as a duplicate.
        if (specialListId != null && specialListId != 0) {
            qFilter = new QFilter(key, "=", value).and("id", "!=", specialListId);
        } else {
            // 全部数据
            qFilter = new QFilter(key, "=", value);
        }
        return helper.isExists(new QFilter[] {qFilter});
    }

    public static Map<Long, Long> getUserIdMap(final List<Long> employeeIds) {
        // 得到系统用户ID与员工ID的映射
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_personuserrel");
        QFilter[] qFilters = {new QFilter("employee.id", "in", employeeIds)};
        // Reads the employee-to-user link rows for the given employees, fetching only those two
        // fields.
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("employee,user", qFilters);

        // Keyed by user id with the employee id as value. If one user is linked to two employees,
        // Collectors.toMap throws IllegalStateException.
        return Arrays.stream(dynamicObjects).collect(Collectors.toMap(dy -> dy.getLong("user"), dy -> dy.getLong("employee")));
    }

    public static List<Long> getUserIds(final List<Long> employeeIds) {
        // 得到系统用户ID列表
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hrpi_personuserrel");
        QFilter[] qFilters = {new QFilter("employee.id", "in", employeeIds)};
        DynamicObject[] dynamicObjects = helper.queryOriginalArray("employee,user", qFilters);

        // One entry per link row, so an employee linked to several users gives several ids, and an
        // employee with no link gives none.
        return Arrays.stream(dynamicObjects).map(dy -> dy.getLong("user")).collect(Collectors.toList());
    }


    public static List<UserRosterInfo> getBosUserRosterInfo(List<Long> userIds) {
        // An empty or null list returns an empty result without querying.
        if (CollectionUtils.isEmpty(userIds)) {
            return new ArrayList<>();
        }

        List<UserRosterInfo> userRosterInfos = new ArrayList<>(userIds.size());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("bos_user");
        QFilter[] qFilters = {new QFilter("id", "in", userIds)};
        // Results follow the order the query returns, which may differ from userIds; ids with no
        // user record give no entry.
        DynamicObject[] dynamicObjects = helper.query("number,entryentity.orgstructure,entryentity.ispartjob", qFilters);
        DynamicObjectCollection colls;
        for (int i = 0; i < dynamicObjects.length; i++) {
            UserRosterInfo info = new UserRosterInfo();
            final DynamicObject dynamicObject = dynamicObjects[i];
            colls = dynamicObject.getDynamicObjectCollection("entryentity");
            // The department comes from the first entry row that is not a part-time job. If every
            // row is part-time, or there are none, the department is never set.
            for (int j = 0; j < colls.size(); j++) {
                DynamicObject entityObject = colls.get(j);
                boolean ispartjob = entityObject.getBoolean("ispartjob");
                if (!ispartjob) {
                    // 设置部门
                    info.setDepartment(entityObject.getString("orgstructure.fullname"));
                    break;
                }
            }
            info.setId(dynamicObject.getLong("id"));
            info.setNumber(dynamicObject.getString("number"));
            userRosterInfos.add(info);
        }
        return userRosterInfos;
    }

    public static List<Long> getUserIds(final Long rosterId) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("brm_special_list");
        // Loads only the person field of the list's entry rows for this one list id.
        final DynamicObject rosterDy = helper.queryOne("brm_list_person.entityperson", rosterId);
        final DynamicObjectCollection dycolls = rosterDy.getDynamicObjectCollection("brm_list_person");
        // Reads each row's "entityperson" reference and keeps its id, in entry-row order.
        return dycolls.stream().map(dynamicObject ->
                dynamicObject.getDynamicObject("entityperson")
                        .getLong("id"))
                .collect(Collectors.toList());
    }
}
