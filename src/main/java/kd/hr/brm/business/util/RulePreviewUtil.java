/*
 * Turns rule condition and result JSON into one-line readable previews. The JSON is first brought
 * to its newest form by RuleUtil and parsed. Each entry is then written as parameter name,
 * operator text and value, with every token followed by a space. Scene-based overloads first build
 * a map from parameter codes to display names out of the scene's input or output parameters,
 * including properties of dynamic-object parameters. getName looks names up through
 * FieldUtil.getPropNumber and falls back to the stored display text, which is all the overloads
 * without a map use.
 */
package kd.hr.brm.business.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.bos.ext.hr.ruleengine.infos.ConditionExpressInfo;
import kd.bos.ext.hr.ruleengine.infos.ConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.ResultInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleConditionInfo;
import kd.bos.ext.hr.ruleengine.infos.RuleResultInfo;
import kd.bos.ext.hr.ruleengine.utils.FormatUtil;
import kd.bos.ext.hr.ruleengine.utils.RuleUtil;
import kd.bos.lang.Lang;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 规则预览工具类
 */
public class RulePreviewUtil {

    /**
     * Filled once in the static block and afterwards only read, by isReplaceOpt.
     */
    static List<String> replaceOptList = new ArrayList<>(10);
    
    static {
        // 中文环境下需要替换显示文本的操作符
        replaceOptList.add(RuleOperatorEnum.IN.getValue());
        replaceOptList.add(RuleOperatorEnum.NOT_IN.getValue());
        replaceOptList.add(RuleOperatorEnum.IS_OR_IS_SUB.getValue());
        replaceOptList.add(RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue());
        replaceOptList.add(RuleOperatorEnum.STARTS_WITH.getValue());
        replaceOptList.add(RuleOperatorEnum.ENDS_WITH.getValue());
    }

    /**
     * 生成条件预览，需要注意逻辑连接符号的处理（条件执行优先顺序）
     * @param conditions
     * @return
     */
    public static String getConditionPreviewStr(String conditions) {
        // A bare null binds to the Map overload because a long cannot be null, so no names are
        // translated.
        return getConditionPreviewStr(conditions, null);
    }


    /**
     * 生成条件预览
     * 根据参数映射字段转换为属性名称 如果为空不转换
     * @param conditions
     * @param sceneId
     */
    public static String getConditionPreviewStr(String conditions, long sceneId) {
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        // Collectors.toMap throws on a repeated inputnumber or a null inputname, so both must be
        // unique and present.
        Map<String, String> paramNameMap = inputParams.stream().collect(Collectors.toMap(dy -> dy.getString("inputnumber"), dy -> dy.getString("inputname")));
        inputParams.forEach(dy -> {
            if ("dynamicObject".equals(dy.getString("inputparamstype"))) {
                if (StringUtils.isNotEmpty(dy.getString("inputdynprop"))) {
                    List<LinkedHashMap<String, String>> propNames = SerializationUtils.fromJsonStringToList(dy.getString("inputdynprop"), Map.class);
                    for (LinkedHashMap<String, String> propName : propNames) {
                        // An exception while reading one property skips just that property.
                        try {
                            String key = propName.get("Name");
                            String name = LocaleString.fromMap(SerializationUtils.fromJsonString(propName.get("fDName"), Map.class)).getLocaleValue();
                            // Keys take the form inputnumber.objectnumber.Name, such as
                            // emp.obj.dept, and a blank localized name falls back to fName.
                            paramNameMap.put(dy.getString("inputnumber") + "." + dy.getString("inputobject.number") + "." + key, StringUtils.isNotEmpty(name) ? name : propName.get("fName"));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

        // 目标组名称
        DynamicObjectCollection targetObjs = RuleEngineHelper.queryTargetByScene(sceneId);
        // Target group names are keyed by FormatUtil.getTargetMapKey of the target id; putAll lets
        // them replace input-parameter names that share a key.
        Map<String, String> targetNameMap = targetObjs.stream().collect(Collectors.toMap(dy -> FormatUtil.getTargetMapKey(dy.getString("id")), dy -> dy.getString("name")));
        paramNameMap.putAll(targetNameMap);
        return getConditionPreviewStr(conditions, paramNameMap);
    }

    /**
     * 生成条件预览
     * @param conditions 条件json
     * @param paramNameMap 需要进行转换
     * @return 预览字符串
     */
    public static String getConditionPreviewStr(String conditions, Map<String, String> paramNameMap) {
        if (StringUtils.isEmpty(conditions)) return "";
        // 获取最新的版本
        conditions = RuleUtil.getNewestConditionValue(conditions);
        // The newest-form conversion can also yield an empty string, which likewise gives an empty
        // preview.
        if (StringUtils.isEmpty(conditions)) return "";
        RuleConditionInfo conditionInfo = SerializationUtils.fromJsonString(conditions, RuleConditionInfo.class);
        List<ConditionInfo> conditionList = conditionInfo.getConditionList();
        List<ConditionExpressInfo> conditionExpressList = conditionInfo.getConditionExpressList();

        StringBuilder previewSb = new StringBuilder();
        // Conditions are looked up by name. Duplicate names make toMap throw, and every expression
        // must name an existing condition or info below is null.
        Map<String, ConditionInfo> conditionInfoMap = conditionList.stream().collect(Collectors.toMap(ConditionInfo::getName, condition -> condition));
		// 删除条件表达式最后的连接符号
		if (!conditionExpressList.isEmpty()) {
			ConditionExpressInfo lastInfo = conditionExpressList.get(conditionExpressList.size() - 1);
			// Blanking the last expression's connector keeps a dangling and/or off the end; this
			// changes only the locally parsed object.
			lastInfo.setLogical("");
		}
        // Take expression A with left bracket ( and logical and, and expression B with right
        // bracket ) and logical or. The output is ( A-name A-op A-value, the localized and text,
        // B-name B-op B-value ) with a trailing space, because B's or was cleared.
        conditionExpressList.forEach(conditionExpressInfo -> {
            // 左括号
            String leftBracket = conditionExpressInfo.getLeftBracket();
            if (HRStringUtils.isNotEmpty(leftBracket)) {
                previewSb.append(leftBracket).append(' ');
            }
            ConditionInfo info = conditionInfoMap.get(conditionExpressInfo.getName());
            // 参数
            previewSb.append(getName(paramNameMap, info.getParam(), info.getDisplayParam())).append(' ');
            // 操作符
            if (isReplaceOpt(info.getOperators())) {
                // In Chinese locales the value is woven into the operator text: the sub-level
                // operators use a format pattern, and the others replace the ... placeholder in
                // the operator name.
                String content;
                if (RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(info.getOperators())) {
                    content = String.format(Locale.ROOT, ResManager.loadKDString("等于或者是%s的下级", "RulePreviewUtil_3", "hrmp-brm-business", new Object[0]), info.getDisplayValue());
                } else if (RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue().equals(info.getOperators())) {
                    content = String.format(Locale.ROOT, ResManager.loadKDString("不等于或者不是%s的下级", "RulePreviewUtil_4", "hrmp-brm-business", new Object[0]), info.getDisplayValue());
                } else {
                    content = RuleOperatorEnum.getEnum(info.getOperators()).getName().replace("...", info.getDisplayValue());
                }
                previewSb.append(content).append(' ');
            } else {
                previewSb.append(RuleOperatorEnum.getEnum(info.getOperators()).getName()).append(' ');
                // 值，如果类型为枚举, 需要取枚举显示名称
                String value = info.getDisplayValue();
                // For enum-typed values the stored code is swapped for the matching combo item's
                // localized name. If the property is not a ComboProp or no item matches, the
                // display value stays.
                if (ParamTypeEnum.ENUM.getValue().equals(info.getValueDataType())) {
                    IDataEntityProperty property = FieldUtil.getProperty(info.getParam());
                    if (property instanceof ComboProp) {
                        List<ValueMapItem> mapItemList = ((ComboProp) property).getComboItems();
                        for (ValueMapItem mapItem : mapItemList) {
                            // Compares against the raw value, not the display value, and stops at
                            // the first match.
                            if (mapItem.getValue().equals(info.getValue())) {
                                value = mapItem.getName().getLocaleValue();
                                break;
                            }
                        }
                    }
                }
                // An empty value adds no token and no extra space.
                if (HRStringUtils.isNotEmpty(value)) {
                    previewSb.append(value).append(' ');
                }
            }
            // 右括号
            String rightBracket = conditionExpressInfo.getRightBracket();
            if (HRStringUtils.isNotEmpty(rightBracket)) {
                previewSb.append(rightBracket).append(' ');
            }
            // 逻辑运算符
            String logical = conditionExpressInfo.getLogical();
            if (HRStringUtils.isNotEmpty(logical)) {
                previewSb.append(getLogicLocaleStr(logical)).append(' ');
            }
        });
        return previewSb.toString();
    }

	/**
	 * 中文环境下的操作符是否需要替换显示文本
	 * @param opt
	 * @return
	 */
	private static boolean isReplaceOpt(String opt) {
        // Checked on every call against the current Lang, so the same rule previews differently by
        // user language.
        return (Lang.zh_CN.equals(Lang.get()) || Lang.zh_TW.equals(Lang.get()))
                && replaceOptList.contains(opt);
	}

    /**
     * 生成结果预览
     * @param results
     * @return
     */
    public static String getResultPreviewStr(String results) {
        return getResultPreviewStr(results, null);
    }

    public static String getResultPreviewStr(String results, Map<String, String> paramNameMap) {
        // Empty input gives an empty preview; unlike conditions, the newest-form result is not
        // checked for emptiness again.
        if (HRStringUtils.isEmpty(results)) {
            return "";
        }
        // 获取最新的版本
        results = RuleUtil.getNewestResultValue(results);
        RuleResultInfo resultInfo = SerializationUtils.fromJsonString(results, RuleResultInfo.class);
        List<ResultInfo> resultInfoList = resultInfo.getResultList();
        StringBuilder previewSb = new StringBuilder();
        // Each result adds name, operator, value and a semicolon, so two results give P1 op1 V1 ;
        // P2 op2 V2 ; with a trailing space. A null display value is appended as the text null.
        resultInfoList.forEach(info -> {
            // 参数
            previewSb.append(getName(paramNameMap, info.getParam(), info.getDisplayParam())).append(' ');
            // 操作符
            previewSb.append(RuleOperatorEnum.getEnum(info.getOperators()).getName()).append(' ');
            // 值
            previewSb.append(info.getDisplayValue()).append(' ');
            // 分隔符
            previewSb.append(";").append(' ');
        });
        return previewSb.toString();
    }


    public static String getResultPreviewStr(String results, long sceneId) {
	    // A scene id of 0 skips the name lookup and uses the stored display texts.
	    if (0 == sceneId) {
	        return getResultPreviewStr(results);
        }
	    DynamicObjectCollection outputParams = RuleEngineHelper.getOutputParams(sceneId);
        // The same duplicate-key and null-value limits as on the input side apply to outputnumber
        // and outputname.
        Map<String, String> paramNameMap = outputParams.stream().collect(Collectors.toMap(dy -> dy.getString("outputnumber"), dy -> dy.getString("outputname")));
        outputParams.forEach(dy -> {
            if ("dynamicObject".equals(dy.getString("outputparamstype"))) {
                if (StringUtils.isNotEmpty(dy.getString("outputdynprop"))) {
                    List<LinkedHashMap<String, String>> propNames = SerializationUtils.fromJsonStringToList(dy.getString("outputdynprop"), Map.class);
                    for (LinkedHashMap<String, String> propName : propNames) {
                        try {
                            String key = propName.get("Name");
                            String name = LocaleString.fromMap(SerializationUtils.fromJsonString(propName.get("fDName"), Map.class)).getLocaleValue();
                            // Unlike the input side, a property with no localized name gets no
                            // entry, so its code falls back to the stored display text.
                            if (StringUtils.isNotEmpty(name)) {
                                paramNameMap.put(dy.getString("outputnumber") + "." + dy.getString("outputobject.number") + "." + key, name);
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        return getResultPreviewStr(results, paramNameMap);
    }

    /**
     * 逻辑运算符
     * @param logic
     * @return
     */
    private static String getLogicLocaleStr(String logic) {
        // Surrounding spaces are trimmed; anything other than and, including an unknown word, is
        // shown as the or text.
        return HRStringUtils.equals(logic.trim(), "and") ? ResManager.loadKDString("并且", "RulePreviewUtil_1", "hrmp-brm-business", new Object[0]) : ResManager.loadKDString("或者", "RulePreviewUtil_2", "hrmp-brm-business", new Object[0]);
    }

    /**
     * 获取字段名称
     * @param paramNameMap
     * @param paramNumber
     * @param defaultName
     * @return
     */
    private static String getName(Map<String, String> paramNameMap, String paramNumber, String defaultName) {
        if (null != paramNameMap) {
            // Normalising first lets codes with entry or id segments match the shorter map keys,
            // so emp.obj.dept.id finds emp.obj.dept.
            String propNumber = FieldUtil.getPropNumber(paramNumber);
            return paramNameMap.getOrDefault(propNumber, defaultName);
        }
        return defaultName;
    }

}
