/*
 * Converts rule-designer condition and result JSON, and indicator design objects, into JSON arrays
 * and quoted string fragments for a rule engine. transferConditionJson reads conditionExpressType
 * and picks one of two paths. Type 2 parses a custom expression string into per-condition entries
 * with brackets and logic operators. Any other type applies one operator to every condition. Both
 * paths build each entry through fillConditionResult, which quotes string values and emits a
 * dateCondition string for date parameters. transferResultJson and
 * transferTargetResult/transferTargetElse format result values the same way, appending "d" to
 * numeric literals; all methods are static and share no state.
 */
package kd.hr.brm.business.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.hr.brm.common.constants.RuleControlConstants;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * Static-only helper; the private constructor prevents instances.
 */
public class RuleTransferTool implements RuleControlConstants {

    private RuleTransferTool() {

    }

    /**
     * Only '|' and '&' end a condition token; brackets are collected into the left or right
     * bracket text of the current entry instead.
     */
    private static final Set<Character> OPERATOR_SET = ImmutableSetUtil.of('|', '&', '(',')');

    /**
     * An expression type of 0 gives "&&", 2 selects the custom-expression parser, and any other
     * value falls through to "||".
     */
    private static final int AND_TYPE = 0;

    private static final int CUSTOM_TYPE = 2;

    /**
     * valueType codes whose values are always quoted by getStringOrNotVal, whatever the paramType.
     */
    private static final String VALUE_TYPE_TARGET = "3";

    private static final String VALUE_TYPE_PARAM = "1";


    public static JSONArray transferConditionJson(String conditionJson) {
        // Null or empty input returns an empty array without parsing.
        if (StringUtils.isEmpty(conditionJson)) {
            return new JSONArray();
        }
        JSONObject condition = JSON.parseObject(conditionJson);
        int expType = condition.getIntValue("conditionExpressType");
        if (expType == CUSTOM_TYPE) {
            return handleCustomLogic(condition);

        } else {
            return handleAndOrLogic(condition, expType);
        }
    }

    /**
     * Requires a non-null document containing "resultList"; each element becomes one entry with
     * fieldName, fieldType, value, valueType and dateFormat.
     */
    public static JSONArray transferResultJson(String resultJson) {
        JSONObject result = JSON.parseObject(resultJson);
        JSONArray resultList = result.getJSONArray("resultList");
        JSONArray finalArray = new JSONArray(resultList.size());
        JSONObject resultJ;
        for (Object obj : resultList) {
            resultJ = (JSONObject)obj;
            JSONObject finalResult = new JSONObject();
            //param/paramType/value/valueType/dateFormat
            String fieldName = resultJ.getString("param");
            // A dotted param is expected to have at least three segments: "a.b.c" gives fieldName
            // "a.c" and entityType "b", and any segments after the third are dropped.
            if (fieldName.contains(".")) {
                String[] fieldNameArr = resultJ.getString("param").split("\\.");
                fieldName = fieldNameArr[0] + "." + fieldNameArr[2];
                finalResult.put("entityType", fieldNameArr[1]);
            }
            finalResult.put("fieldName", fieldName);
            finalResult.put("fieldType", resultJ.getString("paramType"));
            // Numbers with valueType "2" get a "d" suffix, so "5" becomes "5d"; every other value
            // is copied as its raw string.
            if (HRStringUtils.equals(resultJ.getString("paramType"), "number")
                    && HRStringUtils.equals(resultJ.getString("valueType"), "2")) {
                finalResult.put("value", resultJ.getString("value") + "d");
            } else {
                finalResult.put("value", resultJ.getString("value"));
            }
            finalResult.put("valueType", resultJ.get("valueType"));
            finalResult.put("dateFormat", resultJ.get("dateFormat"));
            finalArray.add(finalResult);
        }
        return finalArray;
    }

    /**
     * 按返回类型转换指标的结果值
     */
    public static String transferTargetResult(DynamicObject targetDesign) {

        String returnType = targetDesign.getString("returntype");
        Object resultObj = targetDesign.get("results");
        return handleTargetResultAndElse(resultObj, returnType);
    }

    public static String transferTargetElse(DynamicObject targetDesign) {

        String returnType = targetDesign.getString("returntype");
        Object elseObj = targetDesign.get("elses");
        return handleTargetResultAndElse(elseObj, returnType);
    }

    /**
     * String and date results are wrapped in double quotes. Numbers get a "d" suffix, so 3 becomes
     * 3d. A null result is only tolerated for string and date, where String.valueOf yields "null".
     */
    private static String handleTargetResultAndElse(Object result, String resultType) {

        if (ParamTypeEnum.STRING.getValue().equals(resultType) || ParamTypeEnum.DATE.getValue().equals(resultType)) {
            return '\"' + String.valueOf(result) + '\"';
        } else if (ParamTypeEnum.NUMBER.getValue().equals(resultType)) {
            return result.toString() + "d";
        } else {
            return result.toString();
        }
    }

    /**
     * Every entry, including the last, carries the same logic operator.
     */
    private static JSONArray handleAndOrLogic(JSONObject condition, int expType) {
        JSONArray conditionList = condition.getJSONArray("conditionList");
        JSONArray resultArray = new JSONArray(conditionList.size());
        String logic;
        if (expType == AND_TYPE) {
            logic = "&&";
        } else {
            logic = "||";
        }
        JSONObject conditionJ;
        JSONObject resultObj;
        for (Object obj : conditionList) {
            conditionJ = (JSONObject)obj;
            resultObj = new JSONObject();
            fillConditionResult(conditionJ, resultObj);
            resultObj.put("logic", logic);
            resultArray.add(resultObj);
        }
        return resultArray;
    }

    /**
     * Example: "(1 and 2) or 3" becomes "(1&2)|3". Tracing it gives entry 1 with leftBracket "("
     * and logic "&&", entry 2 with logic "||" and rightBracket ")", and entry 3 with empty logic.
     * Each operator attaches to the condition before it.
     */
    private static JSONArray handleCustomLogic(JSONObject condition) {
        String conditionExp = condition.getString("conditionExpressStr");
        conditionExp = conditionExp.replaceAll("\\s+", "");
        JSONArray conditionList = condition.getJSONArray("conditionList");
        JSONArray resultArray = new JSONArray();
        // Condition names must be unique, because Collectors.toMap throws IllegalStateException on
        // a duplicate key.
        Map<String, JSONObject> conditionMap =
            conditionList.stream().map(obj -> (JSONObject)obj).collect(Collectors.toMap(obj -> obj.getString("name"), Function.identity()));
        // Rewriting the keywords to single characters lets the loop below split the expression one
        // character at a time.
        conditionExp = conditionExp.replaceAll("or", "|");
        conditionExp = conditionExp.replaceAll("and", "&");
        StringBuilder conditionSb = new StringBuilder();
        StringBuilder leftSb = new StringBuilder();
        StringBuilder rightSb = new StringBuilder();
        JSONObject resultObj = new JSONObject();
        for (int i = 0, len = conditionExp.length(); i < len; i++) {
            char ch = conditionExp.charAt(i);
            if (OPERATOR_SET.contains(ch)) {
                if (ch == '(') {
                    leftSb.append(ch);
                } else if (ch == ')') {
                    rightSb.append(ch);
                } else {
                    // After an entry is emitted, all buffers and the result object are replaced,
                    // so no bracket or name text carries over to the next condition.
                    handleConditionResult(ch, resultObj, conditionMap, conditionSb, leftSb, rightSb, resultArray);
                    leftSb = new StringBuilder();
                    conditionSb = new StringBuilder();
                    rightSb = new StringBuilder();
                    resultObj = new JSONObject();
                }
            } else {
                if (ch != ' ') {
                    conditionSb.append(ch);
                }
            }
        }
        // Flushes the last condition; passing ' ' maps to an empty logic operator, since nothing
        // follows it.
        handleConditionResult(' ', resultObj, conditionMap, conditionSb, leftSb, rightSb, resultArray);
        return resultArray;
    }

    /**
     * Every name in the expression must exist in conditionList, because a missing name passes null
     * to fillConditionResult.
     */
    private static void handleConditionResult(char ch, JSONObject resultObj, Map<String, JSONObject> conditionMap,
        StringBuilder conditionSb, StringBuilder leftSb, StringBuilder rightSb, JSONArray resultArray) {
        resultObj.put("leftBracket", leftSb.toString());
        String conditionName = conditionSb.toString();
        JSONObject conditionJ = conditionMap.get(conditionName);
        fillConditionResult(conditionJ, resultObj);
        String logic = getLogicOperator(ch);
        resultObj.put("logic", logic);
        resultObj.put("rightBracket", rightSb.toString());
        resultArray.add(resultObj);
    }

    private static void fillConditionResult(JSONObject conditionJ, JSONObject resultObj) {

        Object param = conditionJ.get("param");
        String comparator = conditionJ.getString("operators");
        Object value = conditionJ.getString("value");
        String paramType = conditionJ.getString("paramType");
        String valueType = conditionJ.getString("valueType");
        String dateFormat = conditionJ.getString("dateFormat");
        String valueDateFormat = conditionJ.getString("valueDateFormat");
        // The value's date format falls back to the parameter's dateFormat when it is empty.
        valueDateFormat = HRStringUtils.isEmpty(valueDateFormat) ? dateFormat : valueDateFormat;
        // "target" must be present, because the Boolean is unboxed here.
        boolean isTarget = conditionJ.getBoolean("target");
        resultObj.put("paramType", paramType);
        resultObj.put("target", isTarget);
        // Date conditions return early, so they never get compareType, value or valueType. Targets
        // put the param in fieldName and leave it out of the dateCondition string.
        if (HRStringUtils.equals(paramType, ParamTypeEnum.DATE.getValue())) {
            // 日期条件单独处理
            if (isTarget) {
                resultObj.put("fieldName", param);
                resultObj.put("dateCondition", getDateConditionForTarget(comparator, valueType, value, dateFormat, valueDateFormat));
            } else {
                resultObj.put("dateCondition", getDateCondition(param, comparator, valueType, value, dateFormat, valueDateFormat));
            }
            return;
        }
        // 包含/不包含下级操作符时，按结构编号比较
        if ((RuleOperatorEnum.IS_OR_IS_SUB.getValue().equals(comparator)
                || RuleOperatorEnum.NOT_IS_OR_IS_SUB.getValue().equals(comparator)) && param != null) {
            String paramStr = param.toString();
            // Example: "org.id" is cut to "org." and becomes "org.number", so the comparison runs
            // on the structure number.
            if (paramStr.endsWith(".id")) {
                param = paramStr.substring(0, paramStr.length() - 2) + "number";
            }
            // 将value（ids）转换为结构编号以便规则引擎比较
            if (value != null && StringUtils.isNotEmpty(value.toString())) {
                // Example: "1, 2,x" parses to ids 1 and 2; "x" is skipped because it is not a
                // number.
                String[] ids = value.toString().split(",");
                List<Long> idList = new ArrayList<>();
                for (String id : ids) {
                    try {
                        idList.add(Long.parseLong(id.trim()));
                    } catch (NumberFormatException e) {
                        // 忽略无效的ID
                    }
                }
                // 查询结构编号并替换原value值
                if (!idList.isEmpty()) {
                    Map<String, String> structNumMap = RuleEngineHelper.getStructNumber(idList);
                    List<String> structNums = new ArrayList<>();
                    // Lookups use the trimmed original id strings, so the order of the ids is kept
                    // and ids without a structure number are dropped.
                    for (String id : ids) {
                        String structNum = structNumMap.get(id.trim());
                        if (structNum != null) {
                            structNums.add(structNum);
                        }
                    }
                    // 如果成功转换了结构编号，使用转换后的值，否则保持原值
                    if (!structNums.isEmpty()) {
                        value = String.join(",", structNums);
                    }
                }
            }
        }
        resultObj.put("fieldName", param);
        resultObj.put("compareType", getStringValue(comparator));
        //数值比较 不加双引号
        if (HRStringUtils.equals(paramType, ParamTypeEnum.NUMBER.getValue())
                && HRStringUtils.equals(valueType, "2")) {
            resultObj.put("value", value);
        } else {
            resultObj.put("value", getStringOrNotVal(paramType, comparator, valueType, value));
        }
        // A null valueType becomes an empty string rather than a quoted "null".
        resultObj.put("valueType", getStringValue(valueType));
    }

    /**
     * Any character other than '&' or '|', such as the final ' ' flush, yields an empty operator.
     */
    private static String getLogicOperator(char ch) {
        String operator;
        switch (ch) {
            case '&':
                operator = "&&";
                break;
            case '|':
                operator = "||";
                break;
            default:
                operator = "";
                break;
        }
        return operator;
    }

    /**
     * Unlike add, this method turns null into "" instead of quoting it.
     */
    private static String getStringValue(Object value) {
        return value == null ? "" : ('\"' + String.valueOf(value) + '\"');
    }

    /**
     * A null argument becomes the quoted text "null".
     */
    private static String add(Object str) {
        return '\"' + String.valueOf(str) + '\"';
    }

    /**
     * Example: with a value, the output is six quoted parts: param, comparator, valueType, value,
     * dateFormat and valueDateFormat. Without a value, only param, comparator and dateFormat
     * remain.
     */
    private static String getDateCondition(Object param, String comparator, String valueType, Object value,
        String dateFormat, String valueDateFormat) {
        // 右侧取值参数不为null or empty
        if (value != null && !value.equals("")) {
            return add(param) + "," + add(comparator) + "," + add(valueType) + "," + add(value) + "," + add(dateFormat)
                + "," + add(valueDateFormat);
        } else {
            return add(param) + "," + add(comparator) + "," + add(dateFormat);
        }
    }

    /**
     * Same layout as getDateCondition but without the param, which the caller stores in fieldName.
     */
    private static String getDateConditionForTarget(String comparator, String valueType, Object value, String dateFormat,
        String valueDateFormat) {
        // 右侧取值参数不为null or empty
        if (value != null && !value.equals("")) {
            return add(comparator) + "," + add(valueType) + "," + add(value) + "," + add(dateFormat) + "," + add(valueDateFormat);
        } else {
            return add(comparator) + "," + add(dateFormat);
        }
    }

    /**
     * Null-check operators always produce the literal null. String and dynamic-object params, and
     * the two listed valueTypes, are quoted. Any other value stays raw, and a missing one becomes
     * null.
     */
    private static String getStringOrNotVal(String paramType, String comparator, String valueType, Object value) {
        //用于null操作符
        if (RuleOperatorEnum.IS_NULL.getValue().equals(comparator)
            || RuleOperatorEnum.IS_NOT_NULL.getValue().equals(comparator)) {
            return "null";
        } else if (ParamTypeEnum.STRING.getValue().equals(paramType)
            || ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramType) || HRStringUtils.equals(valueType, VALUE_TYPE_TARGET)
            || HRStringUtils.equals(valueType, VALUE_TYPE_PARAM)) {
            return getStringValue(value);
        } else {
            return value == null ? "null" : value.toString();
        }
    }
}
