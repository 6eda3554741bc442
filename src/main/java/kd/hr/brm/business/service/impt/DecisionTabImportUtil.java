/*
 * Converts decision-table cell values between business numbers and database ids during import, in
 * three steps. First, handleBaseData collects the numbers found in base-data cells, grouped by
 * entity, with "is or is sub" and minOrgFirst admin-org conditions kept in a separate set. Next,
 * queryAdminOrgs and queryBaseDataIds look those numbers up, fill a shared map from lookup key to
 * resolved record, and record every number with no match. Last, transferNumToId rewrites each
 * body cell's value to ids, or to structure numbers, plus display names. handleEnum separately
 * turns enum display names into stored enum values.
 */
package kd.hr.brm.business.service.impt;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.service.export.RuleExportTransferIdUtil;
import kd.hr.brm.common.enums.EnumInfo;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.brm.common.model.DecisionTabBaseData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

/**
 * Holds no state: every map and set it reads or fills is owned by the caller and passed in, so one
 * set of maps can collect data from many cells or tables before a single query pass.
 */
public class DecisionTabImportUtil {
    public static void transferHeadMapData(DecisionTableHeadInfo headInfo, Map<String, DecisionConditionParamInfo> conditionHeadMap, Map<String, DecisionParamInfo> resultHeadMap) {
        List<DecisionConditionParamInfo> conditionHeads = headInfo.getConditionParams();
        List<DecisionParamInfo> resultHeads = headInfo.getResultParams();
        // Keys are the parameter id as a string; when two parameters share an id the merge
        // function keeps the first one seen.
        conditionHeadMap.putAll(conditionHeads.stream().collect(Collectors.toMap(param -> param.getId().toString(), head -> head, (k1, k2) -> k1)));
        resultHeadMap.putAll(resultHeads.stream().collect(Collectors.toMap(param -> param.getId().toString(), head -> head, (k1, k2) -> k1)));
    }

    /**
     * Adds the numbers of one cell to the right collection; it has no effect when the cell is
     * empty or the parameter is not a dynamic-object or base-data type.
     */
    public static void handleBaseData(DecisionParamInfo headInfo, String number, Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap, Set<DecisionTabBaseData> adminOrgSet) {
        if (HRStringUtils.isEmpty(number)) {
            return;
        }
        if (HRStringUtils.equals(headInfo.getType(), ParamTypeEnum.DYNAMICOBJECT.getValue()) || HRStringUtils.equals(headInfo.getType(), ParamTypeEnum.BASEDATA.getValue())) {
            RuleExportTransferIdUtil exportUtil = new RuleExportTransferIdUtil();
            String entityNum = exportUtil.getEntityNumForDecisionTab(headInfo.getNumber());
            // Only condition parameters carry an operator, so result parameters always go to the
            // per-entity map.
            if (headInfo instanceof DecisionConditionParamInfo) {
                Map<String, String> opt = ((DecisionConditionParamInfo) headInfo).getOpt();
                // With minOrgFirst, the "is or is sub" operator or its negation, the cell matches
                // by organisation structure, so its numbers go to adminOrgSet, which
                // queryAdminOrgs resolves with structure numbers.
                if (((DecisionConditionParamInfo) headInfo).isMinOrgFirst()
                        || HRStringUtils.equals(opt.get("value"), RuleOperatorEnum.IS_OR_IS_SUB.getValue())
                        || HRStringUtils.equals(opt.get("value"), RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue())) {
                    buildDecisionTabBaseData(entityNum, number, adminOrgSet);
                    return;
                }
            }
            // Uses a concurrent-backed set when the entity has none yet, and registers it with
            // putIfAbsent after filling it, so an existing set for the entity is reused and
            // extended.
            Set<DecisionTabBaseData> baseDataSet = decisionTabBaseDataMap.getOrDefault(entityNum, Collections.newSetFromMap(new ConcurrentHashMap<>()));
            buildDecisionTabBaseData(entityNum, number, baseDataSet);
            decisionTabBaseDataMap.putIfAbsent(entityNum, baseDataSet);
        }
    }

    private static void buildDecisionTabBaseData(String entityNum, String number, Set<DecisionTabBaseData> baseDataSet) {
        // A cell may list several numbers, so "A01|HQ,A02" becomes two entries, "A01|HQ" and
        // "A02"; the part after '|' is removed later, when the numbers are queried.
        String[] numbers = number.split(",");
        for (String num : numbers) {
            DecisionTabBaseData baseData = new DecisionTabBaseData();
            baseData.setEntityNum(entityNum);
            baseData.setNumber(num);
            baseDataSet.add(baseData);
        }
    }

    /**
     * Resolves the collected admin-org numbers against the current version of each organisation,
     * and stores matches under "haos_adminorghrf7 is_or_isSub <number>" so they stay apart from
     * plain lookups of the same entity.
     */
    public static void queryAdminOrgs(Set<DecisionTabBaseData> adminOrgSet, Map<String, DecisionTabBaseData> parsedBaseDataMap, Map<String, Set<String>> notFoundIdNumberMap) {
        Set<String> numbers = adminOrgSet
                .stream()
                .map(baseData -> {
                    String number = baseData.getNumber();
                    // Cuts each number at '|' and writes the shorter form back into the entry,
                    // because the later match against query results compares this stored number,
                    // so "A01|HQ" becomes "A01".
                    if (HRStringUtils.isNotEmpty(number) && number.contains("|")) {
                        number = number.substring(0, number.indexOf("|"));
                        baseData.setNumber(number);
                    }
                    return number;
                })
                .filter(num -> !parsedBaseDataMap.containsKey("haos_adminorghrf7" + " " + "is_or_isSub" + " " + num))
                .collect(Collectors.toSet());
        HRBaseServiceHelper helper = new HRBaseServiceHelper("haos_adminorghrf7");
        // Besides id and name, it reads structnumber, which transferBaseDataField later writes as
        // the cell value for structure-based operators.
        DynamicObjectCollection adminOrgCol = helper.queryOriginalCollection("id, structnumber, number, name",
                new QFilter[]{new QFilter("number", "in", numbers),
                        new QFilter("iscurrentversion", "=", Boolean.TRUE)});
        Set<String> notFoundEntityNums = notFoundIdNumberMap
                .getOrDefault("haos_adminorghrf7", Collections.newSetFromMap(new ConcurrentHashMap<>()));
        Set<String> foundEntityNums = adminOrgCol.stream()
                .map(dy -> dy.getString("number"))
                .collect(Collectors.toSet());

        // A number counts as not found when no returned row has exactly that number; these are
        // merged into any set the caller already recorded for the entity.
        notFoundEntityNums.addAll(numbers.stream().filter(num -> !foundEntityNums.contains(num)).collect(Collectors.toSet()));

        if (notFoundEntityNums.size() > 0) {
            Set<String> defaultSet = notFoundIdNumberMap
                    .getOrDefault("haos_adminorghrf7", Collections.newSetFromMap(new ConcurrentHashMap<>()));
            defaultSet.addAll(notFoundEntityNums);
            notFoundIdNumberMap.put("haos_adminorghrf7", defaultSet);
        }
        // Several entries can share one number, for example from different cells, so every
        // matching entry receives the id, name and structure number.
        adminOrgCol.forEach(dy -> {
            String id = dy.getString("id");
            String name = dy.getString("name");
            String number = dy.getString("number");
            String structureNumber = dy.getString("structnumber");
            adminOrgSet.stream()
                    .filter(data -> HRStringUtils.equals(data.getNumber(), number))
                    .forEach(data -> {
                        data.setId(id);
                        data.setName(name);
                        data.setStructNumber(structureNumber);
                    });
        });
        // Only entries that received an id are published; unmatched numbers appear in
        // notFoundIdNumberMap and never in parsedBaseDataMap.
        adminOrgSet.stream()
                .filter(data -> HRStringUtils.isNotEmpty(data.getId()))
                .forEach(data -> {
                    parsedBaseDataMap
                            .put("haos_adminorghrf7" + " " + "is_or_isSub" + " " + data.getNumber(), data);
                });
    }

    /**
     * Works like queryAdminOrgs for each entity in turn, but stores results under "<entity>
     * <number>" and reads no structure number.
     */
    public static void queryBaseDataIds(Map<String, Set<DecisionTabBaseData>> decisionTabBaseDataMap, Map<String, DecisionTabBaseData> parsedBaseDataMap, Map<String, Set<String>> notFoundIdNumberMap) {
        decisionTabBaseDataMap.forEach((entityNum, baseDataSet) -> {
            Set<String> numbers = baseDataSet
                    .stream()
                    .map(baseData -> {
                        String number = baseData.getNumber();
                        if (HRStringUtils.isNotEmpty(number) && number.contains("|")) {
                            number = number.substring(0, number.indexOf("|"));
                            baseData.setNumber(number);
                        }
                        return number;
                    })
                    .filter(num -> !parsedBaseDataMap.containsKey(entityNum + " " + num))
                    .collect(Collectors.toSet());
            QFilter qFilter = new QFilter("number", "in", numbers);
            // Only entities built on the history-model template have versions, so only they get
            // the current-version filter; other entities match on number alone.
            if (HisModelServiceHelper.isInheritHisModelTemplate(entityNum)) {
                qFilter.and(new QFilter("iscurrentversion", "=", Boolean.TRUE));
            }
            HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNum);
            DynamicObjectCollection baseDataCol = helper.queryOriginalCollection("id, number, name",
                    new QFilter[]{qFilter});
            Set<String> notFoundEntityNums = notFoundIdNumberMap
                    .getOrDefault(entityNum, Collections.newSetFromMap(new ConcurrentHashMap<>()));
            Set<String> foundEntityNums = baseDataCol.stream()
                    .map(dy -> dy.getString("number"))
                    .collect(Collectors.toSet());

            // Unmatched numbers are recorded per entity, so the caller can report which numbers of
            // which entity were missing.
            notFoundEntityNums.addAll(numbers.stream().filter(num -> !foundEntityNums.contains(num)).collect(Collectors.toSet()));

            if (notFoundEntityNums.size() > 0) {
                Set<String> defaultSet = notFoundIdNumberMap
                        .getOrDefault(entityNum, Collections.newSetFromMap(new ConcurrentHashMap<>()));
                defaultSet.addAll(notFoundEntityNums);
                notFoundIdNumberMap.put(entityNum, defaultSet);
            }
            baseDataCol.forEach(dy -> {
                String id = dy.getString("id");
                String name = dy.getString("name");
                String number = dy.getString("number");
                baseDataSet.stream()
                        .filter(data -> HRStringUtils.equals(data.getNumber(), number))
                        .forEach(data -> {
                            data.setId(id);
                            data.setName(name);
                        });
            });
        });
        // Publishing runs as a second pass after every entity has been queried; each resolved
        // entry goes under its entity-and-number key, and a later entry with the same key replaces
        // the earlier one.
        decisionTabBaseDataMap.forEach((entityNum, baseDataSet) -> {
            baseDataSet.stream()
                    .filter(data -> HRStringUtils.isNotEmpty(data.getId()))
                    .forEach(data -> {
                        parsedBaseDataMap
                                .put(entityNum + " " + data.getNumber(), data);
                    });
        });
    }

    /**
     * Must run after the query methods, because it reads only parsedBaseDataMap; it changes the
     * body cell maps in place.
     */
    public static void transferNumToId(DecisionTableInfo decisionTableInfo, Map<String, DecisionTabBaseData> parsedBaseDataMap) {
        // With nothing resolved there is nothing to replace, so every cell keeps its imported
        // numbers.
        if (parsedBaseDataMap.size() == 0) {
            return;
        }
        DecisionTableHeadInfo headInfoList = decisionTableInfo.getTableHead();
        List<DecisionTableBodyInfo> tableBodyInfoList = decisionTableInfo.getTableBody();
        // Header maps are built from the table head for each row and keyed by parameter id, which
        // is how each cell finds its column's parameter.
        tableBodyInfoList.forEach(tableBodyInfo -> {
            Map<String, Map<String, String>> conditionMap = tableBodyInfo.getConditionValue();
            Map<String, Map<String, String>> resultMap = tableBodyInfo.getResultValue();
            Map<String, DecisionParamInfo> conditionHeadMap = headInfoList.getConditionParams().stream().collect(Collectors.toMap(head -> head.getId().toString(), head -> head, (k1, k2) -> k1));
            Map<String, DecisionParamInfo> resultHeadMap = headInfoList.getResultParams().stream().collect(Collectors.toMap(head -> head.getId().toString(), head -> head, (k1, k2) -> k1));
            transferBaseDataField(conditionMap, parsedBaseDataMap, conditionHeadMap);
            transferBaseDataField(resultMap, parsedBaseDataMap, resultHeadMap);
        });
    }

    /**
     * Each cell map holds type, value and opt; cells of base-data types get a value and
     * displayValue from resolved records, and all other cells are left unchanged.
     */
    private static void transferBaseDataField(Map<String, Map<String, String>> map, Map<String, DecisionTabBaseData> baseDataMap, Map<String, DecisionParamInfo> headMap) {
        RuleExportTransferIdUtil util = new RuleExportTransferIdUtil();
        for (Map.Entry<String, Map<String, String>> entry : map.entrySet()) {
            String headId = entry.getKey();
            Map<String, String> fieldInfo = entry.getValue();
            String type = fieldInfo.get("type");
            String value = fieldInfo.get("value");
            String opt = fieldInfo.get("opt");
            // 值为空，跳过转换
            if (HRStringUtils.isEmpty(value)) {
                continue;
            }
            DecisionParamInfo headInfo = headMap.get(headId);
            if (HRStringUtils.equals(type, ParamTypeEnum.DYNAMICOBJECT.getValue()) || HRStringUtils.equals(type, ParamTypeEnum.BASEDATA.getValue())) {
                // minOrgFirst, or either structure operator, switches the lookup to the admin-org
                // key form that queryAdminOrgs stores.
                boolean minOrgFirst = false;
                if (headInfo instanceof DecisionConditionParamInfo) {
                    minOrgFirst = ((DecisionConditionParamInfo) headInfo).isMinOrgFirst();
                }
                // Derives the entity from the header parameter's number in the same way
                // handleBaseData did, so the keys built here match the keys stored by the query
                // methods.
                String entityNum = util.getEntityNumForDecisionTab(headInfo.getNumber());
                // Strips each entry at '|', matching how the query methods shortened the stored
                // numbers.
                List<String> nums = transferBaseDataValue(value);
                StringBuilder idSb = new StringBuilder();
                StringBuilder nameSb = new StringBuilder();
                StringBuilder structNumberSb = new StringBuilder();
                for (String num : nums) {
                    DecisionTabBaseData baseDataInfo;
                    // The structure-based key only finds records when the entity number here is
                    // "haos_adminorghrf7", the entity queryAdminOrgs stores under.
                    if (minOrgFirst || RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(opt) || RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue().equals(opt)) {
                        baseDataInfo = baseDataMap
                                .get(entityNum + " " + "is_or_isSub" + " " + num);
                        structNumberSb.append(baseDataInfo == null ? null : baseDataInfo.getStructNumber()).append(',');
                    } else {
                        baseDataInfo = baseDataMap.get(entityNum + " " + num);
                    }
                    // Ids and names are joined in the same order as the numbers, so position n of
                    // value and of displayValue refer to the same record.
                    if (baseDataInfo != null) {
                        idSb.append(baseDataInfo.getId()).append(',');
                        nameSb.append(baseDataInfo.getName()).append(',');
                        continue;
                    }
                    // An unresolved number leaves the literal text "null" in its position, which
                    // keeps the later entries aligned; for example "A01|HQ,ZZ|X" with only A01
                    // found gives value "11,null" and displayValue "HQ,null".
                    idSb.append("null").append(',');
                    nameSb.append("null").append(',');
                }
                // Each loop pass adds a trailing comma, so the last character is cut off; for ids
                // 11 and 12 the builder holds "11,12," and this gives "11,12".
                String idStr = idSb.substring(0, idSb.length() -1);
                String nameStr = nameSb.substring(0, nameSb.length() - 1);
                // For structure-based matching, value and objectNumber get the structure numbers,
                // and the ids go to objectId instead of value.
                if (minOrgFirst || RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(opt) || RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue().equals(opt)) {
                    String structNumberStr = structNumberSb.substring(0, structNumberSb.length() -1);
                    fieldInfo.put("displayValue", nameStr);
                    fieldInfo.put("value", structNumberStr);
                    fieldInfo.put("objectId", idStr);
                    fieldInfo.put("objectNumber", structNumberStr);
                } else {
                    fieldInfo.put("displayValue", nameStr);
                    fieldInfo.put("value", idStr);
                }
            }
        }
    }

    // Keeps the part of each comma-separated entry before '|'
    private static List<String> transferBaseDataValue(String value) {
        // An input without a comma is handled as a single entry; otherwise it is split on commas
        // and each piece is cut at the first '|', if any, so "A01|HQ,A02" gives [A01, A02].
        List<String> valueList = Lists.newArrayListWithCapacity(16);
        if (!value.contains(",")) {
            valueList.add(value.contains("|") ? value.substring(0, value.indexOf('|')) : value);
            return valueList;
        }
        String[] values = value.split(",");
        for (String val : values) {
            valueList.add(val.contains("|") ? val.substring(0, val.indexOf('|')) : val);
        }
        return valueList;
    }

    /**
     * Swaps the comma-separated display names in value for the stored enum values described by the
     * JSON in data, and writes the result to fieldMap under "value".
     */
    public static void handleEnum(String data, String value, Map<String, String> fieldMap) {
        if (HRStringUtils.isEmpty(data)) {
            return;
        }
        try {
            // Any failure here, from parsing the JSON to building the map, is caught below, and
            // fieldMap is then left as it was.
            List<EnumInfo> enumInfos = SerializationUtils.fromJsonStringToList(data, EnumInfo.class);
            // Keys are the localised names; two options with the same name make toMap throw, which
            // the catch turns into leaving fieldMap unchanged.
            Map<String, String> enumMap = enumInfos.stream()
                    .collect(Collectors.toMap(enumInfo -> enumInfo.getName().getLocaleValue(), EnumInfo::getValue));
            List<String> realValues = new ArrayList<>(enumMap.size());
            String[] values = value.split(",");
            for (String enumValue : values) {
                // Names with no matching option are dropped, so with options Yes→1 and No→0, the
                // value "Yes,Maybe" becomes "1", and a value with no known names becomes an empty
                // string.
                if (null != enumMap.get(enumValue)) {
                    realValues.add(enumMap.get(enumValue));
                }
            }
            fieldMap.put("value", Joiner.on(",").join(realValues));
        } catch (Exception ignored) {

        }
    }
}
