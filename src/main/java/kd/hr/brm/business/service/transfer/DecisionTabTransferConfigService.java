/*
 * Converts decision-table rows for data transfer in two directions. On export,
 * specialFieldPackaging parses each record's tablehead and tablebody JSON, gathers the ids held by
 * base-data condition and result params, looks up their key field values and stores them, per body
 * row, as the tablebody field's custom value. On import, validationConversionData reads those
 * custom values back, groups key field values by base-data entity, queries the matching target ids
 * and names, and rewrites the ids in the body JSON, or records an error for the row. Both paths
 * pair body rows with custom values by list index, and every helper skips params whose type is not
 * dynamicObject.
 */
package kd.hr.brm.business.service.transfer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.hr.hbp.business.init.ITransferConfPostMicroService;
import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.business.init.model.transfer.TransferFieldErrPromptBo;
import kd.hr.hbp.business.service.complexobj.util.MainEntityTypeUtil;
import kd.hr.hbp.business.service.transfer.SpecialFieldTransferConfigUtil;
import kd.hr.hbp.common.mservice.HRMServiceResult;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @description 决策表数据转换配置
 */
public class DecisionTabTransferConfigService {
	/**
	 * 决策表实体标识
	 */
	private static final String entityNumber = "brm_decision_tables";
	/**
	 * Supplies base-data key lookups on export, and error prompts and the final result on import.
	 */
	private final ITransferConfPostMicroService transferConfService;
	/**
	 * Gives the entity metadata used to read primary-key types and resolve field references; it is
	 * also handed to the shared util for queries and error text.
	 */
	private final MainEntityTypeUtil mainEntityTypeUtil = new MainEntityTypeUtil();

	public DecisionTabTransferConfigService(ITransferConfPostMicroService transferConfService) {
		this.transferConfService = transferConfService;
	}

	/**
	 * 特殊字段列表打包
	 * @param rowDataBeanList 行数据
	 */
    public void specialFieldPackaging(List<RowDataBean> rowDataBeanList) {
    	// Each list gets one map per body row, in the order rows are met across all records,
    	// mapping param id to base-data entity number; setCustomValue reads them back by body-row
    	// index.
    	List<Map<String, String>> condiBaseDataEntityMaps = Lists.newArrayListWithCapacity(10);
    	List<Map<String, String>> resultBaseDataEntityMaps = Lists.newArrayListWithCapacity(10);
    	// Maps entity number to every id referenced for it across all rows; ids are appended, not
    	// deduplicated.
    	Map<String, List<Object>> baseDataIdMap = Maps.newHashMapWithExpectedSize(16);

    	// 特殊字段自定义对象中的id存入对应基础资料map中，同时记录在baseDataIdMap
    	fillBaseDataEntityMapAndBaseDataIdMap(condiBaseDataEntityMaps, resultBaseDataEntityMaps, baseDataIdMap, rowDataBeanList);

    	// 获取基础资料属性的实体
    	Set<String> entityNumbers = Sets.newHashSetWithExpectedSize(16);
    	// The set merges entity numbers from conditions and results, so each entity appears once
    	// in the lookup.
    	entityNumbers.addAll(condiBaseDataEntityMaps.stream().flatMap(map -> map.values().stream()).collect(Collectors.toList()));
    	entityNumbers.addAll(resultBaseDataEntityMaps.stream().flatMap(map -> map.values().stream()).collect(Collectors.toList()));
    	// The result is read in setBaseDataKeyValue by keys made of entity number, a bar, then id.
    	Map<String, Map<String, Object>> baseDataKeyValueMap = SpecialFieldTransferConfigUtil.getBaseDataKeyValueMap(entityNumbers, baseDataIdMap, transferConfService);

    	// 将基础资料的关键字段值放到表体字段的自定义值中
    	setCustomValue(condiBaseDataEntityMaps, resultBaseDataEntityMaps, baseDataKeyValueMap, rowDataBeanList);
    }

    /**
     * 校验并执行数据转换
     * @param rowDataBeanList 行数据
     * @return 处理结果
     */
    public HRMServiceResult validationConversionData(List<RowDataBean> rowDataBeanList) {
    	// 获取基础资料字段值的keyValuemap，用于查询基础资料的id
    	Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = getBaseDataKeyFieldValMap(rowDataBeanList);

    	// 查询基础信息id以及名称
    	Map<String, Map<String, String>> baseDataIdToNameMap = Maps.newHashMapWithExpectedSize(16);
        // baseDataIdToNameMap goes in empty and is read later by replaceBaseDataId for display
        // names; the returned map is read there as joined key values to target id, per entity.
        Map<String, Map<String, String>> queryDataResultMap = SpecialFieldTransferConfigUtil.queryDataResultMap(baseDataKeyFieldValMap, baseDataIdToNameMap, mainEntityTypeUtil);
    	// Structure numbers keyed by target id, used when an admin-org condition compares by
    	// structure.
    	Map<String, String> adminOrgStructNumberMap = SpecialFieldTransferConfigUtil.queryAdminOrgStructNumber(queryDataResultMap);
    	// 错误结果集
    	Map<Object, List<TransferFieldErrPromptBo>> errorMsg = Maps.newHashMapWithExpectedSize(16);

    	// json处理
        validateJson(rowDataBeanList, queryDataResultMap, adminOrgStructNumberMap, baseDataIdToNameMap, errorMsg);

        // errorMsg is keyed by row pk id; records with no entry had their tablebody JSON
        // rewritten.
        return transferConfService.buildReturnData(rowDataBeanList, errorMsg);
    }


    /**
     * Walks every record's body rows and, for each, records which params hold base data and
     * collects their ids into baseDataIdMap. Records lacking a tablehead or tablebody field, or
     * with empty JSON, add no maps at all, so the lists hold one entry per body row of the
     * remaining records only.
     */
    private void fillBaseDataEntityMapAndBaseDataIdMap(List<Map<String, String>> condiBaseDataEntityMaps, List<Map<String, String>> resultBaseDataEntityMaps, Map<String, List<Object>> baseDataIdMap, List<RowDataBean> rowDataBoList) {
    	for (RowDataBean rowDataBean : rowDataBoList) {
    		// 表头，获取json
            FieldBean tabHeadFieldBean = getTabHeadFieldBean(rowDataBean.getFieldBeanList());
            if (tabHeadFieldBean == null) {
            	continue;
            }
            String tabHeadJson = (String) tabHeadFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabHeadJson)) {
            	continue;
            }
            DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(tabHeadJson, DecisionTableHeadInfo.class);

            // 表体，获取json
            FieldBean tabBodyFieldBean = getTabBodyFieldBean(rowDataBean.getFieldBeanList());
            if (tabBodyFieldBean == null) {
            	continue;
            }
            String tabBodyJson = (String) tabBodyFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabBodyJson)) {
            	continue;
            }
            List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(tabBodyJson, DecisionTableBodyInfo.class);

            for (DecisionTableBodyInfo bodyInfo : bodyInfoList) {
            	// 条件是参数的就是value，如果是常量，就是id。结果值是参数的就是value，如果是常量，就是id
		        Map<String, Map<String, String>> conditionValueMap = bodyInfo.getConditionValue();
		        Map<String, Map<String, String>> resultValueMap = bodyInfo.getResultValue();

		        // Fresh maps are added per body row even when no param is base data, so list
		        // positions stay aligned with body rows.
		        Map<String, String> condiBaseDataEntityMap = Maps.newHashMapWithExpectedSize(16);
		        Map<String, String> resultBaseDataEntityMap = Maps.newHashMapWithExpectedSize(16);

		        // 遍历条件
            	for (DecisionConditionParamInfo conditionParam : headInfo.getConditionParams()) {
		        	getIdToBaseDataEntityMap(conditionParam, condiBaseDataEntityMap, conditionValueMap, baseDataIdMap);
		        }
		        // 遍历结果
            	for (DecisionParamInfo resultParam : headInfo.getResultParams()) {
		        	getIdToBaseDataEntityMap(resultParam, resultBaseDataEntityMap, resultValueMap, baseDataIdMap);
		        }
	            // 放入列表
		        condiBaseDataEntityMaps.add(condiBaseDataEntityMap);
		        resultBaseDataEntityMaps.add(resultBaseDataEntityMap);
            }
    	}
    }

	/**
	 * For one param that references base data, maps its id to the entity number and adds the ids
	 * from this body row's value to baseDataIdMap. Admin-org params prefer the objectId entry and
	 * fall back to value; a comma list such as "12,34" yields two ids.
	 */
	private void getIdToBaseDataEntityMap(DecisionParamInfo paramInfo, Map<String, String> baseDataEntityMap,
			Map<String, Map<String, String>> paramIdValueMap, Map<String, List<Object>> baseDataIdMap) {
		// 条件值类型
		String type = paramInfo.getType();
		if (!HRStringUtils.equals(type, "dynamicObject")) {
			return;
		}
		// 符合要求的基础资料的实体标识
		String baseDataNumber = getBaseDataNumber(paramInfo);
		if (HRStringUtils.isEmpty(baseDataNumber)) {
			return;
		}

		//  放入对应id和实体标识
		String idKey = String.valueOf(paramInfo.getId());
		// Recorded before the id check, so a param with an empty value still appears in the entity
		// map.
		baseDataEntityMap.put(idKey, baseDataNumber);

		Map<String, String> valueMap = paramIdValueMap.get(idKey);
		// Without this body row's value entry there is no id to collect.
		if (valueMap == null) {
			return;
		}
		String id = "";
		if (HRStringUtils.equals(baseDataNumber, "haos_adminorghrf7")) {
			id = valueMap.get("objectId");
		}

		if (HRStringUtils.isEmpty(id)) {
			id = valueMap.get("value");
		}
		if (HRStringUtils.isEmpty(id)) {
			return;
		}
		List<Object> ids = Arrays.stream(id.split(",")).collect(Collectors.toList());
		MainEntityType entityIdType = mainEntityTypeUtil.getMainEntityType(baseDataNumber);
		// Ids arrive as strings and are parsed to Long unless the primary key is String, so a
		// non-numeric id for a long-keyed entity throws NumberFormatException.
		String pkType = entityIdType.getPrimaryKey().getPropertyType() == String.class ? "string" : "long";
		if (HRStringUtils.equals(pkType, "long")) {
			ids = ids.stream().map(idStr -> Long.parseLong((String) idStr)).collect(Collectors.toList());
		}
		// With getOrDefault plus putIfAbsent, an existing list is extended in place, otherwise the
		// new list is stored.
		List<Object> baseDataIds = baseDataIdMap.getOrDefault(baseDataNumber, new ArrayList<>(10));
		baseDataIds.addAll(ids);
		baseDataIdMap.putIfAbsent(baseDataNumber, baseDataIds);
	}

	/**
	 * Second pass over the same records: builds each body row's custom value as a map with
	 * conditionValue and resultValue entries, each mapping param id to the key-value maps of its
	 * referenced base data, and sets the list on the tablebody field. The list has one entry per
	 * body row in body order, which validateJson relies on when pairing by index.
	 */
	private void setCustomValue(List<Map<String, String>> condiBaseDataEntityMaps, List<Map<String, String>> resultBaseDataEntityMaps, Map<String, Map<String, Object>> baseDataKeyValueMap, List<RowDataBean> rowDataBoList) {
    	for (RowDataBean rowDataBean : rowDataBoList) {
    		// 表头，获取json
            FieldBean tabHeadFieldBean = getTabHeadFieldBean(rowDataBean.getFieldBeanList());
            if (tabHeadFieldBean == null) {
            	continue;
            }
            String tabHeadJson = (String) tabHeadFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabHeadJson)) {
            	continue;
            }
            DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(tabHeadJson, DecisionTableHeadInfo.class);

            // 表体，获取json
            FieldBean tabBodyFieldBean = getTabBodyFieldBean(rowDataBean.getFieldBeanList());
            if (tabBodyFieldBean == null) {
            	continue;
            }
            String tabBodyJson = (String) tabBodyFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabBodyJson)) {
            	continue;
            }
            List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(tabBodyJson, DecisionTableBodyInfo.class);

            // 每行数据单独记录自定义值
            List<Map<String, Object>> customValueMaps = Lists.newArrayListWithCapacity(10);
            for (int i = 0; i < bodyInfoList.size(); i++) {
            	DecisionTableBodyInfo bodyInfo = bodyInfoList.get(i);
            	Map<String, Object> customValueMap = Maps.newHashMapWithExpectedSize(2);
            	// 条件是参数的就是value，如果是常量，就是id。结果值是参数的就是value，如果是常量，就是id
		        Map<String, Map<String, String>> conditionValue = bodyInfo.getConditionValue();
		        Map<String, Map<String, String>> resultValueMap = bodyInfo.getResultValue();

		        Map<String, List<Map<String, Object>>> condiBaseDataKeyValuesMap = Maps.newHashMapWithExpectedSize(16);
		        for (DecisionConditionParamInfo conditionParam : headInfo.getConditionParams()) {
		        	// Entity maps are fetched by this record's body-row index i.
		        	setBaseDataKeyValue(conditionParam, conditionValue, condiBaseDataEntityMaps.get(i), baseDataKeyValueMap, condiBaseDataKeyValuesMap);
		        }
		        customValueMap.put("conditionValue", condiBaseDataKeyValuesMap);

		        Map<String, List<Map<String, Object>>> resultBaseDataKeyValuesMap = Maps.newHashMapWithExpectedSize(16);
		        for (DecisionParamInfo resultParam : headInfo.getResultParams()) {
		        	setBaseDataKeyValue(resultParam, resultValueMap, resultBaseDataEntityMaps.get(i), baseDataKeyValueMap, resultBaseDataKeyValuesMap);
		        }

		        customValueMap.put("resultValue", resultBaseDataKeyValuesMap);

		        customValueMaps.add(customValueMap);
            }

            // Replaces any earlier custom value on the field.
            tabBodyFieldBean.setCustomValue(customValueMaps);
    	}
    }

	/**
	 * Turns a param's ids into the looked-up key-value maps. With entity E and value "5,7" it
	 * reads keys "E|5" and "E|7" and keeps a clone of each entry found; ids with no entry are
	 * dropped, so the list can be shorter than the id list, and an empty list is still stored
	 * under the param id.
	 */
	private void setBaseDataKeyValue(DecisionParamInfo paramInfo, Map<String, Map<String, String>> paramIdValueMap,
			Map<String, String> baseDataEntityMap, Map<String, Map<String, Object>> baseDataKeyValueMap, Map<String, List<Map<String, Object>>> baseDataKeyValuesMap) {
		// 条件值类型
		String type = paramInfo.getType();
		if (!HRStringUtils.equals(type, "dynamicObject")) {
			return;
		}

		// 符合要求的基础资料的实体标识
		String baseDataNumber = getBaseDataNumber(paramInfo);
		if (HRStringUtils.isEmpty(baseDataNumber)) {
			return;
		}

		//  放入对应id和实体标识
		String idKey = String.valueOf(paramInfo.getId());
		// Writes the same param-to-entity pair the first pass stored.
		baseDataEntityMap.put(idKey, baseDataNumber);

		Map<String, String> valueMap = paramIdValueMap.get(idKey);
		// Without this body row's value entry there is no id to collect.
		if (valueMap == null) {
			return;
		}
		String id = "";
		if (HRStringUtils.equals(baseDataNumber, "haos_adminorghrf7")) {
			id = valueMap.get("objectId");
		}

		if (HRStringUtils.isEmpty(id)) {
			id = valueMap.get("value");
		}
		if (HRStringUtils.isEmpty(id)) {
			return;
		}
		List<String> ids = Arrays.stream(id.split(",")).collect(Collectors.toList());
		List<Map<String, Object>> baseDataKeyValues = Lists.newArrayListWithCapacity(10);
		for (String idStr : ids) {
			String key = baseDataNumber + "|" + idStr;
			Map<String, Object> valMap = baseDataKeyValueMap.get(key);
			if (valMap != null) {
				baseDataKeyValues.add(HRObjectUtils.clone(valMap));
			}
		}

		baseDataKeyValuesMap.put(idKey, baseDataKeyValues);
	}

	/**
	 * Import-side gathering: for every record with head and body JSON and a non-empty custom value
	 * list, merges all key field values per base-data entity. The body JSON is only checked for
	 * emptiness here, not parsed.
	 */
	private Map<String, Map<String, Set<Object>>> getBaseDataKeyFieldValMap(List<RowDataBean> rowDataBeanList) {
		Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap = Maps.newHashMapWithExpectedSize(16);

    	for (RowDataBean rowDataBean : rowDataBeanList) {
    		// 表头，获取json
            FieldBean tabHeadFieldBean = getTabHeadFieldBean(rowDataBean.getFieldBeanList());
            if (tabHeadFieldBean == null) {
            	continue;
            }
            String tabHeadJson = (String) tabHeadFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabHeadJson)) {
            	continue;
            }
            DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(tabHeadJson, DecisionTableHeadInfo.class);

            // 表体，获取json
            FieldBean tabBodyFieldBean = getTabBodyFieldBean(rowDataBean.getFieldBeanList());
            if (tabBodyFieldBean == null) {
            	continue;
            }
            String tabBodyJson = (String) tabBodyFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabBodyJson)) {
            	continue;
            }
            List<Map<String, Object>> customValueMaps = getCustomValue(tabBodyFieldBean.getCustomValue());
            if (customValueMaps.isEmpty()) {
            	continue;
            }
            for (Map<String, Object> customValueMap : customValueMaps) {
            	 // The casts assume the shape written by setCustomValue on export.
            	 Map<String, List<Map<String, Object>>> condiBaseDataKeyValuesMap = (Map<String, List<Map<String, Object>>>) customValueMap.get("conditionValue");
 		        Map<String, List<Map<String, Object>>> resultBaseDataKeyValuesMap = (Map<String, List<Map<String, Object>>>) customValueMap.get("resultValue");

 		       for (DecisionConditionParamInfo conditionParam : headInfo.getConditionParams()) {
 		        	setBaseDataKeyFieldValMap(conditionParam, baseDataKeyFieldValMap, condiBaseDataKeyValuesMap);
 		        }

            	for (DecisionParamInfo resultParam : headInfo.getResultParams()) {
            		setBaseDataKeyFieldValMap(resultParam, baseDataKeyFieldValMap, resultBaseDataKeyValuesMap);
            	}

            }
    	}

    	return baseDataKeyFieldValMap;
	}

	/**
	 * Adds each key field value of a param's base data into a per-entity set, so the map goes
	 * entity number to key field name to distinct values. For example, maps {number=A01} and
	 * {number=A02} under one entity give number to {A01, A02}.
	 */
	private void setBaseDataKeyFieldValMap(DecisionParamInfo paramInfo, Map<String, Map<String, Set<Object>>> baseDataKeyFieldValMap, Map<String, List<Map<String, Object>>> baseDataKeyValuesMap) {
		// 条件值类型
		String type = paramInfo.getType();
		if (!HRStringUtils.equals(type, "dynamicObject")) {
			return;
		}

		// 符合要求的基础资料的实体标识
		String baseDataNumber = getBaseDataNumber(paramInfo);
		if (HRStringUtils.isEmpty(baseDataNumber)) {
			return;
		}

		// A LinkedHashMap keeps key field names in first-seen order for a new entity.
		Map<String, Set<Object>> keyFieldValMap = baseDataKeyFieldValMap.getOrDefault(baseDataNumber, new LinkedHashMap<>(16));
		List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(paramInfo.getId()));
		if (baseDataKeyValues == null || keyFieldValMap == null) {
			return;
		}
		for (Map<String, Object> baseDataKeyValue : baseDataKeyValues) {
			baseDataKeyValue.forEach((key, val) -> {
				Set<Object> values = keyFieldValMap.getOrDefault(key, new HashSet<>(16));
				values.add(val);
	        	keyFieldValMap.putIfAbsent(key, values);
	        });
		}

		// Stores the map only when the entity was absent; otherwise the existing map was already
		// updated in place.
		baseDataKeyFieldValMap.putIfAbsent(baseDataNumber, keyFieldValMap);
	}

	/**
	 * Rewrites each record's body JSON with target ids. Body rows are paired with custom values by
	 * index, stopping at the shorter list. Replacement mutates the value maps inside bodyInfoList,
	 * and the JSON is written back only if the whole record produced no error.
	 */
	private void validateJson(List<RowDataBean> rowDataBeanList, Map<String, Map<String, String>> queryDataResultMap, Map<String, String> adminOrgStructNumberMap, Map<String, Map<String, String>> baseDataIdToNameMap, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
		for (RowDataBean rowDataBean : rowDataBeanList) {
    		// 表头，获取json
            FieldBean tabHeadFieldBean = getTabHeadFieldBean(rowDataBean.getFieldBeanList());
            if (tabHeadFieldBean == null) {
            	continue;
            }
            String tabHeadJson = (String) tabHeadFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabHeadJson)) {
            	continue;
            }
            DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(tabHeadJson, DecisionTableHeadInfo.class);

            // 表体，获取json
            FieldBean tabBodyFieldBean = getTabBodyFieldBean(rowDataBean.getFieldBeanList());
            if (tabBodyFieldBean == null) {
            	continue;
            }
            String tabBodyJson = (String) tabBodyFieldBean.getFieldValue();
            if (HRStringUtils.isEmpty(tabBodyJson)) {
            	continue;
            }
            List<DecisionTableBodyInfo> bodyInfoList = SerializationUtils.fromJsonStringToList(tabBodyJson, DecisionTableBodyInfo.class);

            // One builder per record, shared by all its body rows and params.
            StringBuilder errorMsgBuilder = new StringBuilder();
            List<Map<String, Object>> customValueMaps = getCustomValue(tabBodyFieldBean.getCustomValue());
            // 表体每一行与其自定义值按下标对应
            for (int i = 0; i < bodyInfoList.size() && i < customValueMaps.size(); i++) {
            	DecisionTableBodyInfo bodyInfo = bodyInfoList.get(i);
            	 // 条件是参数的就是value，如果是常量，就是id。结果值是参数的就是value，如果是常量，就是id
    	        Map<String, Map<String, String>> conditionValueMap = bodyInfo.getConditionValue();
    	        Map<String, Map<String, String>> resultValueMap = bodyInfo.getResultValue();

    	        Map<String, Object> customValueMap = customValueMaps.get(i);
    	        Map<String, List<Map<String, Object>>> condiBaseDataKeyValuesMap = (Map<String, List<Map<String, Object>>>) customValueMap.get("conditionValue");
    	        Map<String, List<Map<String, Object>>> resultBaseDataKeyValuesMap = (Map<String, List<Map<String, Object>>>) customValueMap.get("resultValue");
    	        // 遍历条件
    	        for (DecisionConditionParamInfo conditionParam : headInfo.getConditionParams()) {
    	        	replaceBaseDataId(conditionParam, queryDataResultMap, condiBaseDataKeyValuesMap, conditionValueMap, adminOrgStructNumberMap, baseDataIdToNameMap, errorMsgBuilder);
    	        }
    	        // 遍历结果
    	        for (DecisionParamInfo resultParam : headInfo.getResultParams()) {
    	        	replaceBaseDataId(resultParam, queryDataResultMap, resultBaseDataKeyValuesMap, resultValueMap, adminOrgStructNumberMap, baseDataIdToNameMap, errorMsgBuilder);
    	        }

            }
             //有一个异常错误，就不处理，记录下来
            if (errorMsgBuilder.length() > 0) {
            	// The record keeps its original tablebody JSON; only the error is attached.
            	addErrorMsg(rowDataBean, tabBodyFieldBean, errorMsgBuilder, errorMsg);
            	continue;
            }

            tabBodyFieldBean.setFieldValue(SerializationUtils.toJsonString(bodyInfoList));
    	}

	}

	/**
	 * Maps each exported key-value map of a param back to a target id by joining its values with
	 * bars, so values A01 and Org give key "A01|Org". The lookup only matches if
	 * queryDataResultMap was keyed by the values in this same order. Misses add an error naming
	 * the old id at the same index; hits collect the id and its name.
	 */
	private void replaceBaseDataId(DecisionParamInfo paramInfo, Map<String, Map<String, String>> queryDataResultMap,
			Map<String, List<Map<String, Object>>> baseDataKeyValuesMap, Map<String, Map<String, String>> paramIdValueMap,
			Map<String, String> adminOrgStructNumberMap, Map<String, Map<String, String>> baseDataIdToNameMap,
			StringBuilder errorMsgBuilder) {
		// 条件值类型
		String type = paramInfo.getType();
		if (!HRStringUtils.equals(type, "dynamicObject")) {
			return;
		}
		// 符合要求的基础资料的实体标识
		String baseDataNumber = getBaseDataNumber(paramInfo);
		if (HRStringUtils.isEmpty(baseDataNumber)) {
			return;
		}

		// With the empty default every lookup misses, and each key-value map reports an error.
		Map<String, String> keyValToIdMap = queryDataResultMap.getOrDefault(baseDataNumber, new HashMap<>(16));
		Map<String, String> idToNameMap = baseDataIdToNameMap.get(baseDataNumber);

		List<Map<String, Object>> baseDataKeyValues = baseDataKeyValuesMap.get(String.valueOf(paramInfo.getId()));
		if (baseDataKeyValues == null) {
			return;
		}

		List<String> transferIds = Lists.newArrayListWithCapacity(10);
		List<String> transferNames = Lists.newArrayListWithCapacity(10);
		// Without this body row's value entry nothing is replaced or reported.
		Map<String, String> valueMap = paramIdValueMap.get(String.valueOf(paramInfo.getId()));
		if (valueMap == null) {
			return;
		}
		// Old ids come from value even for admin orgs and are used only to name the failing item
		// in error text, by index.
		List<String> currentIds = Arrays.stream(valueMap.get("value").split(",")).collect(Collectors.toList());
		for (int i = 0; i < baseDataKeyValues.size(); i++) {
			Map<String, Object> baseDataKeyValue = baseDataKeyValues.get(i);
			List<String> values = baseDataKeyValue.values().stream().map(Objects::toString).collect(Collectors.toList());
			String key = String.join("|", values);
			String id = keyValToIdMap.get(key);
			if (HRStringUtils.isEmpty(id)) {
				Optional<String> numberOp = SpecialFieldTransferConfigUtil.findNumberValue(baseDataKeyValue);
				SpecialFieldTransferConfigUtil.buildCustomErrorMsg(baseDataNumber, numberOp.orElse(""), currentIds.get(i), errorMsgBuilder,mainEntityTypeUtil);
			}else {
				transferIds.add(id);
				transferNames.add(idToNameMap.get(id));
			}
		}
		String idStr = String.join(",", transferIds);
		String nameStr= String.join(",", transferNames);

		// The builder is shared across the record, so once any earlier param or body row failed,
		// no later param is rewritten either, though each still adds its own errors.
		if (errorMsgBuilder.length() > 0) {
			return;
		}

		// Admin-org values carry target ids in objectId and structure numbers in objectNumber;
		// value holds whichever one the operator compares.
		if (HRStringUtils.equals(baseDataNumber, "haos_adminorghrf7")) {
			valueMap.put("objectId", idStr);
			String structNumber = transferIds.stream().map(adminOrgStructNumberMap::get).collect(Collectors.joining(","));
			valueMap.put("objectNumber", structNumber);

			// 操作符为IS_OR_IS_SUB或NOT_IS_OR_IS_SUB时，value存的是组织结构编码
			if (HRStringUtils.equals(valueMap.get("opt"), RuleOperatorEnum.IS_OR_IS_SUB.getValue()) || HRStringUtils.equals(valueMap.get("opt"), RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue())) {
				valueMap.put("value", structNumber);
			}else {
				valueMap.put("value", idStr);
			}
		}else {
			valueMap.put("value", idStr);
		}
		// Names follow the order of transferIds.
		valueMap.put("displayName", nameStr);
	}

	/**
	 * Resolves the base-data entity number from the param's dotted number, or returns null when
	 * the type is neither dynamic object nor basedata. Four segments: the base entity of field
	 * segment three within entity segment two; three segments: segment two; otherwise segment one.
	 * For a.b.c this gives b.
	 */
	private String getBaseDataNumber(DecisionParamInfo paramInfo) {
		// 条件值类型
		boolean isDynamicObject = ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramInfo.getType());
		boolean isBasedata = ParamTypeEnum.BASEDATA.getValue().equals(paramInfo.getType());

		String entityNumber = paramInfo.getNumber();
		// 只处理引用的基础资料字段
		if (!isDynamicObject && !isBasedata) {
			return null;
		}
		String[] entitys = entityNumber.split("\\.");

		if (entitys.length == 4) { // 取第二段实体中第三段字段引用的基础资料
			MainEntityType mainEntityType = mainEntityTypeUtil.getMainEntityType(entitys[1]);
			// If the field is neither single nor multi basedata, the full dotted number is
			// returned unchanged.
			IDataEntityProperty property = mainEntityType.getAllFields().get(entitys[2]);
			if (property instanceof BasedataProp) {
				entityNumber = ((BasedataProp) property).getBaseEntityId(); // 基础资料字段类型
			} else if (property instanceof MulBasedataProp) {
				entityNumber = ((MulBasedataProp) property).getBaseEntityId();// 多选基础资料字段
			}
		} else if (entitys.length == 3) { // 取第二段
			entityNumber = entitys[1];
		} else { // 取第一段
			entityNumber = entitys[0];
		}
		return entityNumber;
	}

	/**
	 * First field named tablehead, or null; callers skip the record on null.
	 */
	private FieldBean getTabHeadFieldBean(List<FieldBean> fieldBeanList) {
		return fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals("tablehead", fieldBean.getFieldName())).findFirst()
				.orElse(null);
	}

	/**
	 * First field named tablebody, or null; callers skip the record on null.
	 */
	private FieldBean getTabBodyFieldBean(List<FieldBean> fieldBeanList) {
		return fieldBeanList.stream().filter(fieldBean -> HRStringUtils.equals("tablebody", fieldBean.getFieldName())).findFirst()
				.orElse(null);
	}

    /**
     * Anything other than a List, including null, becomes an empty list; elements are cast
     * unchecked to maps.
     */
    private List<Map<String, Object>> getCustomValue(Object customValue) {
    	if (customValue instanceof List) {
    		return ((List<Map<String, Object>>) customValue);
    	}

    	return Lists.newArrayListWithCapacity(1);
    }

    /**
     * Attaches the collected errors to the field, dropping the builder's last character and
     * wrapping the rest in brackets, then appends a prompt to the list for the row's pk id.
     * Callers only pass a non-empty builder; an empty one would make substring throw.
     */
    private void addErrorMsg(RowDataBean rowDataBean, FieldBean fieldBean, StringBuilder errorMsgBuilder, Map<Object, List<TransferFieldErrPromptBo>> errorMsg) {
    	fieldBean.setCustomErrorMsg("[" + errorMsgBuilder.substring(0, errorMsgBuilder.length() - 1) + "]");
		List<TransferFieldErrPromptBo> errors = errorMsg.getOrDefault(rowDataBean.getRowPkId(), new ArrayList<>(10));
		TransferFieldErrPromptBo transferFieldErrPromptBo = transferConfService.generatedErrPrompt(entityNumber, rowDataBean, rowDataBean, fieldBean);
		errors.add(transferFieldErrPromptBo);
		// Stores the list only if this row had none; an existing list was already extended in
		// place.
		errorMsg.putIfAbsent(rowDataBean.getRowPkId(), errors);
    }

}
