// Stand-in for the platform's transfer utility, written from its callers: base-data ids become their key
// values ({number}) on export, and key values become the ids of this environment's store on import.
package kd.hr.hbp.business.service.transfer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class SpecialFieldTransferConfigUtil {
    private static final String ADMIN_ORG = "haos_adminorghrf7";

    /**
     * @return key "entity|id", value the row's key values
     */
    public static Map<String, Map<String, Object>> getBaseDataKeyValueMap(Set<String> entityNumbers,
            Map<String, List<Object>> baseDataIdMap, ITransferConfPostMicroService transferConfService) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (String entity : entityNumbers) {
            List<Object> ids = baseDataIdMap.get(entity);
            if (ids == null || ids.isEmpty()) {
                continue;
            }
            for (DynamicObject dy : new HRBaseServiceHelper(entity).queryOriginalCollection("id,number",
                    new QFilter[]{new QFilter("id", "in", ids)})) {
                Map<String, Object> keyValue = new LinkedHashMap<>();
                keyValue.put("number", dy.getString("number"));
                result.put(entity + "|" + dy.getString("id"), keyValue);
            }
        }
        return result;
    }

    /**
     * @return per entity, the key values joined by "|" to the id; idToNameMap gets each found id's name
     */
    public static Map<String, Map<String, String>> queryDataResultMap(Map<String, Map<String, Set<Object>>> keyFieldValMap,
            Map<String, Map<String, String>> idToNameMap, MainEntityTypeUtil mainEntityTypeUtil) {
        Map<String, Map<String, String>> result = new HashMap<>();
        keyFieldValMap.forEach((entity, fieldValues) -> {
            List<String> fields = new ArrayList<>(fieldValues.keySet());
            QFilter[] filters = fieldValues.entrySet().stream()
                    .map(entry -> new QFilter(entry.getKey(), "in", entry.getValue())).toArray(QFilter[]::new);
            Map<String, String> keyToId = result.computeIfAbsent(entity, key -> new HashMap<>());
            Map<String, String> idToName = idToNameMap.computeIfAbsent(entity, key -> new HashMap<>());
            for (DynamicObject dy : new HRBaseServiceHelper(entity).queryOriginalCollection("id,name", filters)) {
                String id = dy.getString("id");
                keyToId.put(fields.stream().map(dy::getString).collect(Collectors.joining("|")), id);
                idToName.put(id, dy.getString("name"));
            }
        });
        return result;
    }

    /**
     * @return admin-org id to its structure number, for the admin orgs found by queryDataResultMap
     */
    public static Map<String, String> queryAdminOrgStructNumber(Map<String, Map<String, String>> queryDataResultMap) {
        Map<String, String> orgIds = queryDataResultMap.get(ADMIN_ORG);
        if (orgIds == null || orgIds.isEmpty()) {
            return new HashMap<>();
        }
        return RuleEngineHelper.getStructNumber(orgIds.values().stream().map(Long::valueOf).collect(Collectors.toList()));
    }

    public static Optional<String> findNumberValue(Map<String, Object> keyValue) {
        return Optional.ofNullable(keyValue.get("number")).map(String::valueOf);
    }

    public static void buildCustomErrorMsg(String entityNumber, String number, String oldId, StringBuilder errorMsgBuilder,
            MainEntityTypeUtil mainEntityTypeUtil) {
        errorMsgBuilder.append(String.format("%s：编码为%s的数据（原id %s）不存在", entityNumber, number, oldId)).append(',');
    }
}
