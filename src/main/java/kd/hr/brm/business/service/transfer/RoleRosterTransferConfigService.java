/*
 * Converts the "rostercondition" field, a JSON form of RuleRosterConditionInfo whose roster
 * entries hold comma-separated ids of "brm_special_list" base data. Packaging gathers all ids from
 * every row, looks up their key values in one batch through SpecialFieldTransferConfigUtil, and
 * stores, for each roster index, the list of key-value maps as the field's custom value.
 * Validation reads those custom values back, gathers the key field values, queries the matching
 * database ids, writes the resolved ids into each roster entry, and serializes the JSON again. A
 * failed lookup adds an error for the row. Each method parses the JSON itself, and all of them
 * skip rows whose condition field is missing or empty.
 */
package kd.hr.brm.business.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.RosterInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleRosterConditionInfo;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.transfer.SpecialFieldTransferConfigUtil;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @Description 规则引擎-人员花名册
 */
public class RoleRosterTransferConfigService {
    private final ITransferConfPostMicroService transferConfService;
    /**格式：指定基础资料编码*/
    private final static String baseDataNumber = "brm_special_list";
    /**
     * One instance per service, passed to every queryDataResultMap call during validation.
     */
    private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

    public RoleRosterTransferConfigService(ITransferConfPostMicroService transferConfService) {
        this.transferConfService = transferConfService;
    }

    /**
     * 特殊字段处理打包
     */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList){
        // 存放映射值，先取出id，存入，再遍历每次去取
        Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);
        // 填充 baseDataIdMap
        fillBaseDataIdMap(baseDataIdMap, rowDataBeanList);
        //  批量查询
        Map<String, Map<String, Object>> baseDataKeyValueMap = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(Stream.of(baseDataNumber).collect(Collectors.toSet()), baseDataIdMap, transferConfService);
        // 给数据对象设置自定义值
        setRuleCustomValue(baseDataKeyValueMap, rowDataBeanList);
    }

    /**
     * 数据校验
     */
    public Map<Object, List<TransferFieldErrPromptBo>> validationConversionData(String entityNumber, List<RowDataBean> rowDataBeanList){
        // Shape: base data number, then key field name, then the set of values seen for that field
        // across all rows.
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = getBaseDataKeyFieldValMap(rowDataBeanList);
        // Passed in empty to the query and not read again here.
        Map<String, Map<String, String>> baseDataIdToNameMap = Maps.newHashMapWithExpectedSize(16);

        // Result shape as described on validateJson: base data number, then joined key values,
        // then id.
        Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil.queryDataResultMap(baseDataKeyFieldValMap, baseDataIdToNameMap, mainEntityTypeUtil);

        // 当前规则引擎 key rowPkId | value errInfo
        Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);

        // 校验数据映射
        validateJson(entityNumber, rowDataBeanList, queryDataResultMap, errorMsg);

        // Stays empty when no row has a usable condition or every lookup succeeds.
        return errorMsg;
    }

    /**
     * 填充基础数据字段数据对象
     */
    private void fillBaseDataIdMap(Map<String, List<Object>> baseDataIdMap, List<RowDataBean> rowDataBoList){
        // One list for all rows, with duplicates kept; it is stored under the base data number
        // even when empty, so the batch query always receives that key.
        List<Object> ids = new ArrayList<>(10);
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean conditionFieldBean = getConditionFieldBean(rowDataBean.getFieldBeanList());
            // 跳过不可处理的数据
            if (conditionFieldBean == null) {
                continue;
            }
            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)){
                continue;
            }
            RuleRosterConditionInfo rosterConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleRosterConditionInfo.class);
            for (RosterInfo conditionInfo : rosterConditionInfo.getRosterList()) {
                String value = conditionInfo.getValue();
                // For example "101,102" adds 101L and 102L; a token that is not a plain number,
                // including one with spaces, throws NumberFormatException.
                if (HRStringUtils.isNotEmpty(value)){
                    // 填充值
                    ids.addAll(Arrays.stream(value.split(",")).map(Long::parseLong).collect(Collectors.toList()));
                }
            }
        }
        baseDataIdMap.put(baseDataNumber, ids);
    }

    /**
     * 给数据对象设置自定义值
     * @param baseDataKeyValueMap 批量查询后的结果集
     */
    private void setRuleCustomValue(Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBoList){
        // Repeats the parse that fillBaseDataIdMap did, this time to attach the batch results to
        // each row separately.
        for (RowDataBean rowDataBean : rowDataBoList) {
            FieldBean conditionFieldBean = getConditionFieldBean(rowDataBean.getFieldBeanList());
            // 跳过不可处理的数据
            if (conditionFieldBean == null) {
                continue;
            }
            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)){
                continue;
            }

            // 存储原始基础数据字段属性值 <序号, 对应属性>
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = Maps.newHashMapWithExpectedSize(16);
            RuleRosterConditionInfo rosterConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleRosterConditionInfo.class);
            for (RosterInfo conditionInfo : rosterConditionInfo.getRosterList()) {
                List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);
                // The ids stay as strings because they are only used to build lookup keys.
                List<String> ids = new ArrayList<>(10);
                String value = conditionInfo.getValue();
                if (HRStringUtils.isNotEmpty(value)){
                    // 填充值
                    ids = Arrays.stream(value.split(",")).collect(Collectors.toList());
                }
                for (String id : ids) {
                    // The key format "brm_special_list|101" must match the keys produced by
                    // getBaseDataKeyValueMap; an id it did not return gets an empty map, which
                    // validation reports as a row error.
                    baseDataKeyValues.add(baseDataKeyValueMap.getOrDefault(baseDataNumber + "|" + id, new HashMap<>(16)));
                }
                // Stored under the index as a string, e.g. index 0 becomes "0", which is the same
                // key whether the custom value is read back as a map or parsed from JSON.
                baseDataKeyValuesMap.put(String.valueOf(conditionInfo.getIndex()), baseDataKeyValues);
            }
            // Replaces any custom value the field already had.
            conditionFieldBean.setCustomValue(baseDataKeyValuesMap);
        }
    }

    /**
     * 收集基础资料业务键字段值
     */
    private  Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(List<RowDataBean> rowDataBeanList){
        // 特殊字段key-值收集
        Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);
        // Reads the custom values that packaging attached and turns them into the input for the
        // database query.
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean conditionFieldBean = getConditionFieldBean(rowDataBean.getFieldBeanList());
            // 跳过不可处理的数据
            if (conditionFieldBean == null){
                continue;
            }

            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)){
                continue;
            }

            // 获取映射对象
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = getKeyFieldValMap(conditionFieldBean.getCustomValue());

            RuleRosterConditionInfo rosterConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleRosterConditionInfo.class);
            for (RosterInfo rosterInfo : rosterConditionInfo.getRosterList()) {
                // getOrDefault with putIfAbsent keeps one inner map per base data number, shared
                // across all rows and roster entries; LinkedHashMap keeps key fields in first-seen
                // order.
                Map<String, Set<Object>> keyFieldValMap = baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
                // The string index must match the key written by setRuleCustomValue.
                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(rosterInfo.getIndex()));
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    baseDataKeyValue.forEach((key, val) -> {
                        // Same create-once pattern: values from every row end up in one set per
                        // key field, so repeated values are queried once.
                        Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
                        values.add(val);
                        keyFieldValMap.putIfAbsent(key, values);
                    });
                }
                baseDataKeyFieldValMap.putIfAbsent(baseDataNumber, keyFieldValMap);
            }
        }
        return baseDataKeyFieldValMap;
    }

    /**
     * 校验json数据与数据库数据是否匹配，并设置数据id
     * @param queryDataResultMap 查询得出的数据库数据结果集。key1 基础资料编码，key2 业务键值拼接(以|分隔) | value 数据id
     * @param errorMsg 错误对象
     */
    private void validateJson(String entityNumber, List<RowDataBean> rowDataBeanList, Map<String, Map<String, String>> queryDataResultMap, Map<Object, List<TransferFieldErrPromptBo>> errorMsg){
        for (RowDataBean rowDataBean : rowDataBeanList) {
            FieldBean conditionFieldBean = getConditionFieldBean(rowDataBean.getFieldBeanList());
            // 跳过不可处理的数据
            if (conditionFieldBean == null){
                continue;
            }

            String conditionJson = (String) conditionFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(conditionJson)){
                continue;
            }

            // 获取映射对象
            Map<String, List<Map<String, Object>>> baseDataKeyValuesMap = getKeyFieldValMap(conditionFieldBean.getCustomValue());

            RuleRosterConditionInfo rosterConditionInfo = SerializationUtils.fromJsonString(conditionJson, RuleRosterConditionInfo.class);
            // key 业务键值 | value 数据id
            Map<String, String> keyValToIdMap;
            // The lookup map is the same for every entry; if it is missing or empty, the row gets
            // one error and the remaining roster entries are left unchanged, but the JSON is still
            // written back below.
            for (RosterInfo rosterInfo : rosterConditionInfo.getRosterList()) {
                keyValToIdMap = queryDataResultMap.get(baseDataNumber);
                if (keyValToIdMap == null || keyValToIdMap.isEmpty()) {
                    addErrorMsg(entityNumber, rowDataBean, conditionFieldBean, errorMsg);
                    break;
                }

                // 构建业务键key
                List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(rosterInfo.getIndex()));

                List<String> transferIds = Lists.newArrayListWithCapacity(10);
                for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
                    // The lookup key is the map's values in iteration order joined by "|", e.g.
                    // {number: "A01"} gives "A01" and two key fields give "A01|X"; this order must
                    // match the order used to build queryDataResultMap.
                    List<String> values = baseDataKeyValue.values().stream().map(Objects::toString).collect(Collectors.toList());
                    String key = String.join("|", values);
                    String id = keyValToIdMap.get(key);
                    if (HRStringUtils.isEmpty(id)){
                        // 数据不存在id字段，报错
                        addErrorMsg(entityNumber, rowDataBean, conditionFieldBean, errorMsg);
                        // break leaves only the inner loop, so the entry's value is set from the
                        // ids found before the miss; e.g. if the first key resolves to "5" and the
                        // second misses, the value becomes "5" and an error is recorded.
                        break;
                    }
                    transferIds.add(id);
                }
                // 设置值
                rosterInfo.setValue(String.join(",", transferIds));
            }
            // 重新组装json数据
            conditionFieldBean.setFieldValue(SerializationUtils.toJsonString(rosterConditionInfo));
        }
    }

    /**
     * Accepts the Map attached during packaging, or a JSON string when the custom value arrives
     * serialized; anything else, including null, gives an empty map.
     */
    private Map<String, List<Map<String, Object>>> getKeyFieldValMap(Object keyFieldMapObj){
        if (keyFieldMapObj instanceof Map){
            return (Map<String, List<Map<String, Object>>>) keyFieldMapObj;
        }else if (keyFieldMapObj instanceof String){
            return (Map<String, List<Map<String, Object>>>) SerializationUtils.fromJsonString((String) keyFieldMapObj, Map.class);
        }
        return new HashMap<>(16);
    }

    private void addErrorMsg(String entityNumber,RowDataBean rowDataBean, FieldBean fieldBean, Map<Object, List<TransferFieldErrPromptBo>> errorMsg){
        // The list is created on the row's first error and registered by putIfAbsent; later errors
        // are appended to it, so one row can collect several prompts.
        List<TransferFieldErrPromptBo> errors = errorMsg.getOrDefault(rowDataBean.getRowPkId(),new ArrayList<>(10));
        // The row is passed as both the second and third argument.
        TransferFieldErrPromptBo transferFieldErrPromptBo = transferConfService.generatedErrPrompt(entityNumber, rowDataBean, rowDataBean, fieldBean);
        errors.add(transferFieldErrPromptBo);
        errorMsg.putIfAbsent(rowDataBean.getRowPkId(),errors);
    }

    private FieldBean getConditionFieldBean(List<FieldBean> fieldBeanList){
        // Returns the first field named "rostercondition", or null, which every caller treats as a
        // row to skip.
        return fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals("rostercondition", fieldBean.getFieldName())).findFirst().orElse(null);
    }
}
