// Stand-in for the platform's rule JSON helper, written from its callers in this project. The newest form
// of a condition lists its expression (conditionExpressList: name, brackets, logical "and"/"or"), built
// from conditionExpressType (0 all "and", 2 the custom conditionExpressStr, else all "or") when absent;
// each result of the newest form names its operator, "==" when absent.
package kd.bos.ext.hr.ruleengine.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.ext.hr.ruleengine.enums.RuleOperatorEnum;

public class RuleUtil {

    public static String getNewestConditionValue(String conditions) {
        JSONObject condition = JSON.parseObject(conditions);
        JSONArray conditionList = condition.getJSONArray("conditionList");
        if (conditionList == null || conditionList.isEmpty()) {
            return "";
        }
        JSONArray expressList = condition.getJSONArray("conditionExpressList");
        if (expressList == null || expressList.isEmpty()) {
            int type = condition.getIntValue("conditionExpressType");
            expressList = new JSONArray();
            if (type == 2) {
                parseCustomExpress(condition.getString("conditionExpressStr"), expressList);
            } else {
                for (Object item : conditionList) {
                    addExpress(expressList, "", ((JSONObject) item).getString("name"), "", type == 0 ? "and" : "or");
                }
            }
            condition.put("conditionExpressList", expressList);
        }
        return condition.toJSONString();
    }

    /**
     * "(1 and 2) or 3" gives 1 with "(" and "and", 2 with ")" and "or", 3 with no logical.
     */
    private static void parseCustomExpress(String express, JSONArray expressList) {
        String exp = express.replaceAll("\\s+", "").replace("or", "|").replace("and", "&");
        StringBuilder left = new StringBuilder();
        StringBuilder name = new StringBuilder();
        StringBuilder right = new StringBuilder();
        for (char ch : exp.toCharArray()) {
            if (ch == '(') {
                left.append(ch);
            } else if (ch == ')') {
                right.append(ch);
            } else if (ch == '&' || ch == '|') {
                addExpress(expressList, left.toString(), name.toString(), right.toString(), ch == '&' ? "and" : "or");
                left.setLength(0);
                name.setLength(0);
                right.setLength(0);
            } else {
                name.append(ch);
            }
        }
        addExpress(expressList, left.toString(), name.toString(), right.toString(), "");
    }

    private static void addExpress(JSONArray expressList, String left, String name, String right, String logical) {
        JSONObject express = new JSONObject();
        express.put("name", name);
        express.put("leftBracket", left);
        express.put("rightBracket", right);
        express.put("logical", logical);
        expressList.add(express);
    }

    public static String getNewestResultValue(String results) {
        JSONObject result = JSON.parseObject(results);
        JSONArray resultList = result.getJSONArray("resultList");
        if (resultList != null) {
            resultList.forEach(item -> ((JSONObject) item).putIfAbsent("operators", RuleOperatorEnum.EQUAL.getValue()));
        }
        return result.toJSONString();
    }
}
