/*
 * Checks three groups of rule helpers against data seeded once by BrmTestData. RulePreviewUtil
 * turns condition and result JSON into readable Chinese text. RuleTransferTool turns a condition
 * list into entries carrying brackets and logic. TargetExpressionUtil validates, rewrites and
 * pre-compiles target expressions. The condition tests share one JSON template, filled in by
 * condition(). The expression tests read the calls recorded by the HRMServiceHelper test double.
 */
package kd.hr.brm.business.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.hr.brm.BrmTestData;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;

public class RulePreviewAndExpressionTest {
    /**
     * The template's %d fills conditionExpressType and its %s fills the third condition's
     * operator. The tests show that type 0 joins all three conditions with and, type 1 joins them
     * with or, and type 2 follows conditionExpressStr.
     */
    private static final String CONDITION = "{'conditionExpressType':%d,'conditionExpressStr':'(1 and 2) or 3','conditionList':["
            + "{'name':'1','param':'emp.hrpi_employee.gender','displayParam':'g','operators':'==','value':'2','displayValue':'d2',"
            + "'valueDataType':'enum','paramType':'enum','valueType':'2','target':false},"
            + "{'name':'2','param':'emp.hrpi_employee.age','displayParam':'a','operators':'>=','value':'40','displayValue':'40',"
            + "'paramType':'number','valueType':'2','target':false},"
            + "{'name':'3','param':'emp.hrpi_employee.dept.id','displayParam':'d','operators':'%s','value':'100000',"
            + "'displayValue':'集团','paramType':'basedata','valueType':'2','target':false}]}";
    private static final String RESULT = "{'resultList':[{'param':'level','displayParam':'L','paramType':'string',"
            + "'operators':'==','value':'A','displayValue':'A','valueType':'2'}]}";

    /**
     * Swaps single quotes for double quotes only after formatting, so the template can be written
     * without escapes. For example, condition(2, "in") gives custom logic where condition 3 uses
     * "in".
     */
    private static String condition(int type, String thirdOperator) {
        return String.format(CONDITION, type, thirdOperator).replace('\'', '"');
    }

    @BeforeClass
    public static void setUp() {
        BrmTestData.seed();
    }

    @Test
    public void previewsConditionAndResultInThreeForms() {
        String conditions = condition(2, "in");
        // The scene overload takes names from the seeded scene, so gender and age become 性别 and
        // 年龄, while dept keeps its displayParam d. In all three forms the enum value 2 is shown as
        // 女 and its displayValue d2 is not used. Each expected string ends with a space.
        assertEquals("( 性别 等于 女 并且 年龄 大于等于 40 ) 或者 d 在集团之中 ",
                RulePreviewUtil.getConditionPreviewStr(conditions, BrmTestData.SCENE_ID));
        assertEquals("( g 等于 女 并且 a 大于等于 40 ) 或者 d 在集团之中 ", RulePreviewUtil.getConditionPreviewStr(conditions));
        // The map key is the param with its trailing ".id" dropped, and it replaces the
        // displayParam d.
        assertEquals("( g 等于 女 并且 a 大于等于 40 ) 或者 部门 在集团之中 ",
                RulePreviewUtil.getConditionPreviewStr(conditions, Map.of("emp.hrpi_employee.dept", "部门")));
        String results = RESULT.replace('\'', '"');
        // Each result ends with " ; ". A scene id of 0L falls back to displayParam L, as no id
        // does, and a map keyed by the full param "level" renames it.
        assertEquals("级别 等于 A ; ", RulePreviewUtil.getResultPreviewStr(results, BrmTestData.SCENE_ID));
        assertEquals("L 等于 A ; ", RulePreviewUtil.getResultPreviewStr(results));
        assertEquals("L 等于 A ; ", RulePreviewUtil.getResultPreviewStr(results, 0L));
        assertEquals("等级 等于 A ; ", RulePreviewUtil.getResultPreviewStr(results, Map.of("level", "等级")));
    }

    @Test
    public void previewJoinsConditionsByLogic() {
        // With type 0 or 1, conditionExpressStr is ignored and no brackets are printed. The
        // sub-level operators render as the phrases shown.
        assertEquals("g 等于 女 并且 a 大于等于 40 并且 d 等于或者是集团的下级 ",
                RulePreviewUtil.getConditionPreviewStr(condition(0, "is_or_isSub")));
        assertEquals("g 等于 女 或者 a 大于等于 40 或者 d 不等于或者不是集团的下级 ",
                RulePreviewUtil.getConditionPreviewStr(condition(1, "not_is_or_isSub")));
        assertEquals("", RulePreviewUtil.getConditionPreviewStr(""));
        assertEquals("", RulePreviewUtil.getResultPreviewStr(null));
    }

    @Test
    public void transfersCustomAndAndOrLogic() {
        // Custom logic "(1 and 2) or 3" becomes per-entry fields: entry 1 opens the bracket and
        // links with &&, entry 2 closes it and links with ||, and the last entry has empty logic.
        JSONArray custom = RuleTransferTool.transferConditionJson(condition(2, "=="));
        assertEquals(3, custom.size());
        assertEquals(List.of("(", "", ""), List.of(custom.getJSONObject(0).get("leftBracket"),
                custom.getJSONObject(1).get("leftBracket"), custom.getJSONObject(2).get("leftBracket")));
        assertEquals(List.of("", ")", ""), List.of(custom.getJSONObject(0).get("rightBracket"),
                custom.getJSONObject(1).get("rightBracket"), custom.getJSONObject(2).get("rightBracket")));
        assertEquals(List.of("&&", "||", ""), logics(custom));
        JSONObject age = custom.getJSONObject(1);
        assertEquals("emp.hrpi_employee.age", age.get("fieldName"));
        // fieldName is the raw param, compareType is the operator wrapped in double quotes, and
        // value stays the string "40".
        assertEquals("\">=\"", age.get("compareType"));
        assertEquals("40", age.get("value"));
        // Unlike custom logic, the fixed and/or types put the logic on every entry, the last one
        // included.
        assertEquals(List.of("&&", "&&", "&&"), logics(RuleTransferTool.transferConditionJson(condition(0, "=="))));
        assertEquals(List.of("||", "||", "||"), logics(RuleTransferTool.transferConditionJson(condition(1, "=="))));
        // Null input gives an empty array rather than null.
        assertTrue(RuleTransferTool.transferConditionJson(null).isEmpty());
    }

    private static List<Object> logics(JSONArray entries) {
        return entries.stream().map(entry -> ((JSONObject) entry).get("logic")).toList();
    }

    @Test
    public void checksRewritesAndPreCompilesExpression() {
        // A null result means the expression is valid.
        assertNull(TargetExpressionUtil.validateExpression("max(a, 1) + b"));
        Map<String, String> resultMap = new HashMap<>();
        // Each variable is replaced by its mapped name wrapped in $, so a becomes $x$ and b
        // becomes $y$. The function name max and the constant 1 are left alone, and the output
        // goes into resultMap under "successExpr".
        assertTrue(TargetExpressionUtil.transferExpression("max(a, 1) + b", Map.of("a", "x", "b", "y"), resultMap));
        assertEquals("max($x$, 1) + $y$", resultMap.get("successExpr"));
        // Cleared so that keys from the previous call cannot satisfy the next assertions.
        resultMap.clear();
        // The unmapped c makes the call return false and is listed under "undefinedVal" with a
        // trailing space. The words and and true are not reported as undefined.
        assertFalse(TargetExpressionUtil.transferExpression("a + c and true", Map.of("a", "x"), resultMap));
        assertEquals("c ", resultMap.get("undefinedVal"));
        // Records the list size first, so the new call is read by index whatever earlier tests
        // recorded.
        int calls = HRMServiceHelper.CALLS.size();
        TargetExpressionUtil.preCompileExpression("$x$ + 1", Map.of("x", "number", "s", "string"));
        HRMServiceHelper.Call call = HRMServiceHelper.CALLS.get(calls);
        assertEquals(List.of("bree", "IBREEFunctionExecuteService", "executeExpression", "$x$ + 1"),
                List.of(call.appId(), call.serviceName(), call.methodName(), call.params()[0]));
        // The sample arguments come from each variable's type: number gives 1 and string gives a
        // quoted "testString".
        assertEquals(Map.of("x", 1, "s", "\"testString\""), call.params()[1]);
    }

    @Test
    public void refusesBadExpressions() {
        // "$" is reserved because rewritten variables use it.
        assertEquals("表达式语法错误，禁止使用系统预置符号“$”。", message("$a$ + 1"));
        String brackets = "表达式语法错误，括号数量或顺序不匹配。";
        assertEquals(brackets, message("(a + b"));
        assertEquals(brackets, message("a) + (b"));
        assertEquals("表达式语法错误，连续的运算符。", message("a +- b"));
        String operands = "表达式语法错误，运算符左右需要有变量、常量或函数等。";
        assertEquals(operands, message("* a"));
        assertEquals(operands, message("a -"));
        // A leading minus is accepted as unary, while a leading "*" is refused.
        assertNull(TargetExpressionUtil.validateExpression("-a"));
    }

    /**
     * This helper expects a failure; a valid expression returns null here and would throw
     * NullPointerException.
     */
    private static String message(String expression) {
        return TargetExpressionUtil.validateExpression(expression).loadKDString();
    }
}
