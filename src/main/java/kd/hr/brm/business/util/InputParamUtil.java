/*
 * Keeps a scene's dynamic-object input parameters in step with the fields that rule conditions
 * reference. Condition JSON is parsed into a map from parameter code to display text. Each code
 * longer than three segments is matched to a scene input parameter by its first segment, and any
 * field not yet listed in that parameter's inputdynprop JSON is appended. All changes go to the
 * loaded scene object, which is saved, and its cache entry removed, only if something was added.
 */
package kd.hr.brm.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.KDBizException;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.util.StringUtils;
import kd.hr.brm.business.model.InputParamInfo;
import kd.hr.brm.business.service.RuleEngineCacheService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * 场景参数更新工具
 */
public class InputParamUtil {
	
	/**
	 * 更新场景配置参数
	 * @param sceneId
	 * @param filterCondition
	 */
	public static void updateSceneParam(long sceneId, String filterCondition) {
		Map<String, String> paramMap = new HashMap<>(16);
		// 解析引用参数
		getParamMap(paramMap, filterCondition);
		// Nothing is queried or saved when the conditions reference no parameters.
		if (!paramMap.isEmpty()) {
			// 更新参数
			updateSceneParam(sceneId, paramMap);
		}
	}
	
	/**
	 * 获取条件中被引用的参数集合
	 * @param paramMap
	 * @param filterCondition
	 */
	public static void getParamMap(Map<String, String> paramMap, String filterCondition) {
		if (StringUtils.isNotEmpty(filterCondition)) {
            // paramMap is only added to, so several conditions can be collected into one map; a
            // repeated code keeps the display text put last.
            RuleConditionInfo info = SerializationUtils.fromJsonString(filterCondition, RuleConditionInfo.class);
	        List<ConditionInfo> conditionList = info.getConditionList();
	        for (ConditionInfo conditionInfo : conditionList) {
		        // 跳过四段参数的“等于或是下级”类条件
		        if ((RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(conditionInfo.getOperators())
			        || RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue().equals(conditionInfo.getOperators()))
			        && (conditionInfo.getParam().split("\\.").length == 4)) {
		        	// Four-segment parameters under these operators are left out, so they never
		        	// reach updateSceneParam.
		        	continue;
		        }
		        paramMap.put(conditionInfo.getParam(), conditionInfo.getDisplayParam());
		        // 值类型为字段时，右侧参数也加入参数集合
				if ("1".equals(conditionInfo.getValueType())) {
					paramMap.put(conditionInfo.getValue(), conditionInfo.getDisplayValue());
	            }
	        }
		}
	}
	
	/**
	 * 更新场景配置参数
	 * @param sceneId
	 * @param paramMap
	 */
	public static void updateSceneParam(long sceneId, Map<String, String> paramMap) {
		DynamicObject sceneDy = getScene(sceneId);
		// No matching scene leaves nothing to update.
		if (null == sceneDy) {
			return;
		}
		updateSceneParam(paramMap, sceneDy);
	}
	
	/**
	 * 场景配置信息动态对象
	 * @param sceneId
	 * @return
	 */
	public static DynamicObject getScene(long sceneId) {
		HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
		// Only scenes with an input parameter entry of type dynamicObject match, so other scenes
		// return null.
		QFilter[] filters = new QFilter[]{new QFilter("id", "=", sceneId),
		    new QFilter("sceneinputparams.inputparamstype", "=", "dynamicObject")};
		return sceneHelper.queryOne("number,sceneinputparams,"
				+ "sceneinputparams.inputdynprop,"
				+ "sceneinputparams.inputtreelv,"
				+ "sceneinputparams.inputnumber", filters);
	}
	
	public static Map<String, InputParamInfo> getInputParamMap(DynamicObject sceneDy) {
		// 场景参数信息
		Map<String, InputParamInfo> inputParamMap = new HashMap<>(16);
		// 获取参数信息
		DynamicObjectCollection inputParams = sceneDy.getDynamicObjectCollection("sceneinputparams");
		for (DynamicObject inputParamDy : inputParams) {
			String dynProp = inputParamDy.getString("inputdynprop");
			// Parameters without inputdynprop are left out, so a code pointing at one later counts
			// as unknown and throws.
			if (StringUtils.isEmpty(dynProp)) {
				continue;
			}
			inputParamMap.put(inputParamDy.getString("inputnumber"), new InputParamInfo(inputParamDy));
		}
		return inputParamMap;
	}
	
	/**
	 * 更新场景配置参数
	 * @param paramMap
	 * @param sceneDy
	 */
	public static void updateSceneParam(Map<String, String> paramMap, DynamicObject sceneDy) {
		// 场景参数信息
		Map<String, InputParamInfo> inputParamMap = getInputParamMap(sceneDy);
		// 是否更新动态对象字段
		boolean updateScene = false;
		// 遍历规则条件参数信息，处理新增参数信息
		for (Map.Entry<String, String> paramEntry : paramMap.entrySet()) {
			String[] props = paramEntry.getKey().split("\\.");
			if (props.length > 3) {
				// Codes of three or fewer segments add no dynamic property, and four-segment codes
				// ending in id are skipped too.
				if (props.length == 4 && "id".equals(props[3])) {
					continue;
				}
				// 按参数编码查找场景输入参数
				InputParamInfo inputParamInfo = inputParamMap.get(props[0]);
				if (null == inputParamInfo) {
					// Throws on the first unknown parameter, so properties added earlier in the
					// loop are never saved.
					throw new KDBizException(ResManager.loadKDString("无法新增参数，请先在规则场景按需配置动态对象属性字段。", "InputParamUtil_1", "hrmp-brm-business", new Object[0]));
				}
				String propName = FieldUtil.getPropName(props);
				if (StringUtils.isEmpty(propName)) {
					continue;
				}
				// Either spelling counts as already present, so an existing field is not added
				// again.
				if (inputParamInfo.getDynPropNumberList().contains(propName) || inputParamInfo.getDynPropNumberList().contains(propName + ".id")) {
					continue;
				}
				List<Map<String, String>> dynPropList = inputParamInfo.getDynPropList();
				// fName is the display text after its first dot, so Employee.Dept gives Dept. With
				// no dot, indexOf returns -1 and the whole text is kept.
				dynPropList.add(getPropMap(paramEntry.getValue().substring(paramEntry.getValue().indexOf('.') + 1), propName));
				handlerDynPropList(propName, dynPropList, inputParamInfo);
				// Serialising the whole list keeps any renames made by handlerDynPropList.
				inputParamInfo.getInputParamDy().set("inputdynprop", SerializationUtils.toJsonString(dynPropList));
                updateScene = true;
			}
		}
		if (updateScene) {
			HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
			sceneHelper.saveOne(sceneDy);
			RuleEngineCacheService.removeSceneCache(sceneDy.getString("number"));
		}
	}
	
	private static void handlerDynPropList(String propName, List<Map<String, String>> dynPropList, InputParamInfo inputParamInfo) {
		// Applies only to entry fields. For propName entry.f, an existing property named entry is
		// renamed entry.id and the parameter's inputtreelv is set to 3.
		if (propName.contains(".")) {
			String prop = propName.substring(0, propName.indexOf("."));
			for (Map<String, String> tempProp : dynPropList) {
				if (prop.equals(tempProp.get("Name"))) {
					tempProp.put("Name", prop + ".id");
				}
			}
			inputParamInfo.getInputParamDy().set("inputtreelv", "3");
		}
	}
	
	private static Map<String, String> getPropMap(String fName, String name) {
		Map<String, String> propMap = new HashMap<>();
		// fDName starts as an empty JSON object; the preview code falls back to fName when fDName
		// yields no name.
		propMap.put("fDName", "{}");
		propMap.put("fName", fName);
		propMap.put("Name", name);
		return propMap;
	}
}
