/*
 * Checks and rewrites formula expressions built from variables, constants, functions and
 * operators. validateExpression runs local syntax checks and returns a localized error message, or
 * null when none applies. transferExpression scans the text one character at a time, wraps each
 * variable name in '$' markers, then replaces each known variable with its mapped number and
 * reports unknown ones through resultMap. preCompileExpression sends an expression, with a sample
 * value for each variable type, to the remote "bree" expression service and returns its result
 * map.
 */
package kd.hr.brm.business.util;

import com.google.common.collect.Maps;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;

/**
 * 指标表达式相关工具类
 * "$"将用作变量分隔符
 */
public class TargetExpressionUtil {
    private TargetExpressionUtil(){}
    /**
     * Characters that end a variable name during scanning; a double quote also switches
     * string-literal mode on or off.
     */
    private static final Set<Character> SPECIAL_CHARS = ImmutableSetUtil.of('+', '-', '*', '/', '%', '(', ')', '"', ',', ' ', '=', '>', '<', '!');
    /**
     * Literal keywords that the scanner collects as variables but later writes back without '$'
     * markers and never looks up in paramMap.
     */
    private static final Set<String> SPECIAL_STRINGS = ImmutableSetUtil.of("true", "false", "null", "and", "or");
    /**
     * A character from this set starts a number rather than a variable, but once a variable has
     * started it becomes part of the name, so "a1" is one variable.
     */
    private static final Set<Character> DIGIT_CHARS = ImmutableSetUtil.of('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.');
    /**
     * 变量切割符号, 用作变量分隔符,切割各个变量
     */
    private static final char PARAM_SPLIT = '$';

    /**
     * 校验表达式是否合法（调用BREE服务）
     * @param expression 待拼装的表达式
     * @param paramTypeMap 变量类型map，key=number value=parameterType
     * @return null 或 仿真结果
     */
    public static Map<String, Object> preCompileExpression(String expression, Map<String, String> paramTypeMap) {
        // Each variable gets a sample value of its declared type, so the remote service can
        // evaluate the expression without real data.
        Map<String, Object> defaultParams = Maps.newHashMapWithExpectedSize(16);
        paramTypeMap.forEach((number, type) -> defaultParams.put(number, getDefaultValue(type)));
        //执行BREE服务
        return (Map<String, Object>) HRMServiceHelper.invokeHRMPService("bree", "IBREEFunctionExecuteService", "executeExpression", new Object[]{expression, defaultParams});
    }

    /**
     * 校验函数拼装时语法(括号数量是否匹配,可能存在偶发性的语法错误被跳过)
     */
    public static MultiLangEnumBridge validateExpression(String expression) {
        //去除空格,回车等
        expression = expression.replaceAll("\\s+", "");

        // Set to false either by a ')' with no matching '(' (the scan stops at once) or by '('
        // left unclosed after the scan.
        boolean bucketRight = true;
        // '$' is refused because transferExpression uses it to mark variables, and a user-typed
        // '$' would break later replacement.
        if (expression.indexOf(PARAM_SPLIT) >= 0) {
            return new MultiLangEnumBridge("表达式语法错误，禁止使用系统预置符号“$”。", "TargetExpressionUtil_0", "hrmp-brm-business");
        }
        // Only the stack's size matters, since '(' is the only value pushed. Brackets between
        // double quotes belong to a text constant and are not counted.
        ArrayDeque<Character> bucketStack = new ArrayDeque<>();
        boolean isString = false;
        int n = expression.length();
        for (int i = 0; i < n; i++) {
            char item = expression.charAt(i);
            if ('"' == item) {
                isString = !isString;
            } else if (!isString && '(' == item) {
                bucketStack.push('(');
            } else if (!isString && ')' == item) {
                if (bucketStack.size() > 0) {
                    bucketStack.pop();
                } else {
                    bucketRight = false;
                    break;
                }
            }
        }
        if (0 != bucketStack.size()) {
            bucketRight = false;
        }
        if (!bucketRight) {
            return new MultiLangEnumBridge("表达式语法错误，括号数量或顺序不匹配。","TargetExpressionUtil_1", "hrmp-brm-business" );
        }
        // Rejects two or more of + - * / % . in a row, so "a+-b" and "1..2" both fail.
        if (Pattern.matches(".*[+\\-*/%.]{2,}.*",expression)) {
            return new MultiLangEnumBridge("表达式语法错误，连续的运算符。", "TargetExpressionUtil_2", "hrmp-brm-business");
        }
        // A leading '-' is not in this class, so a unary minus such as "-a" passes; "*a" fails.
        if (Pattern.matches("[+*/%].+", expression)) {
            return getSymbolErrorMsg();
        }
        // Unlike the leading check, a trailing '-' also fails, as in "a-" or a lone "-".
        if (Pattern.matches(".*[+*/%\\-]", expression)) {
            return getSymbolErrorMsg();
        }
        // Null means no check found a problem.
        return null;
    }

    /**
     * 语法校验并转换
     * @param expression  待解析函数表达式
     * @param paramMap  变量map(存储变量number与转换后number的map)
     * @param resultMap 结果集，结果示例：{"successExpr":"转换后的函数表达式", "undefinedVal":"未知的变量"}
     * @return 存在未定义的变量时返回false
     */
    public static boolean transferExpression(String expression, Map<String, String> paramMap, Map<String, String> resultMap){
        //去除前后空格
        expression = expression.trim();
        //将中间连续的空白替换为单个空格
        expression = expression.replaceAll("\\s+", " ");
        //trim掉函数名称和括号之间的空格
        expression = expression.replaceAll("\\s+(\\()","$1");
        char[] exprArr = expression.toCharArray();

        // variableSb holds the variable name being read, variableList holds every finished name in
        // order (repeats included), and finalExpr holds the rewritten text.
        StringBuilder variableSb = new StringBuilder();
        ArrayList<String> variableList = new ArrayList<>();
        StringBuilder finalExpr = new StringBuilder();
        // isString is true between double quotes, and characters there are never collected as
        // variables. variableStart means the next variable character is the first of a new name
        // and needs a '$' before it. funcBucketCount counts open brackets inside the outermost
        // function call, so its closing ')' turns isFunction off.
        boolean isString = false; //字符串
        boolean isVariable = false; //变量
        boolean variableStart = true;  //变量起始标志
        boolean isFunction = false; //函数
        int funcBucketCount = 0; //函数括号计数
        //遍历分割变量字段
        for (char chr : exprArr) {
            // Every character is copied first, and the branches below then edit the copied tail to
            // insert or remove '$'.
            finalExpr.append(chr);
            if (SPECIAL_CHARS.contains(chr)) {
                // A '(' that follows a name shows the name was a function, not a variable. The '$'
                // written before the name is deleted (it sits at length minus name length minus
                // 2), and the name is dropped from variableSb without being listed. For "max(" the
                // text "$max(" becomes "max(".
                if (!isString && chr == '(') {
                    if (isFunction) {
                        //在函数中遇到左括号计数加一
                        funcBucketCount++;
                    }
                    if (variableSb.length() > 0) {
                        if (!isFunction) {
                            isFunction = true;
                            funcBucketCount++;
                        }
                        //函数会进入该分支，移除函数名前的分隔符
                        finalExpr.deleteCharAt(finalExpr.length() - variableSb.length() - 2);
                        isVariable = false;
                        variableSb = new StringBuilder();
                        variableStart = true;
                    }
                } else if (chr == '"') {
                    isString = !isString;
                } else if ((!isString && chr == ')') || variableSb.length() > 0) {
                    // The decrement runs only inside a function. When the outermost call's bracket
                    // closes, isFunction is reset, so the next '(' after a name starts a fresh
                    // count.
                    if (!isString && chr == ')' && isFunction && --funcBucketCount == 0) {
                        isFunction = false;
                    }
                    // A separator ends the current variable: the separator just copied is removed,
                    // and '$' plus the separator are appended. For "a+1" the text "$a+" becomes
                    // "$a$+".
                    if (variableSb.length() > 0) {
                        //上一个字符不可能为字符串（""）
                        variableList.add(variableSb.toString());
                        variableSb = new StringBuilder();
                        isVariable = false;
                        finalExpr.deleteCharAt(finalExpr.length() - 1);
                        finalExpr.append(PARAM_SPLIT).append(chr);
                        variableStart = true;
                    }
                }
            } else {
                //如果前一个字符为变量，变量与数字等的组合
                if (isVariable || (!isString && !DIGIT_CHARS.contains(chr))) {
                    // Characters are collected only when a variable is already open, or when
                    // outside a string and not a digit or '.', so digits that start a token stay
                    // in the text unchanged.
                    isVariable = true;
                    variableSb.append(chr);
                }
            }
            // At a variable's first character, that character is replaced by '$' plus itself, so
            // "a" becomes "$a"; after the whole loop, "max(a,1)" becomes "max($a$,1)".
            if (isVariable && variableStart && variableSb.length() > 0) {
                finalExpr.deleteCharAt(finalExpr.length() - 1);
                finalExpr.append(PARAM_SPLIT).append(chr);
                variableStart = false;
            }
        }
        // A name that runs to the end of the text is still open here and is closed by
        // handleVariableTail.
        return handleVariableTail(paramMap, resultMap, variableSb, variableList, finalExpr);
    }

    private static boolean handleVariableTail(Map<String, String> paramMap, Map<String, String> resultMap, StringBuilder variableSb, ArrayList<String> variableList, StringBuilder finalExpr) {
        //拼装剩余的变量
        if (variableSb.length() > 0) {
            //上一个字符不可能为字符串("")
            variableList.add(variableSb.toString());
            // Closes a variable that ends the expression, so "a+b" ends up as "$a$+$b$".
            finalExpr.append(PARAM_SPLIT);
        }
        String finalExprStr = finalExpr.toString();
        StringBuilder undefinedVariable = new StringBuilder();
        // A name that repeats is handled again, but its first replaceAll already changed every
        // occurrence. An unknown name is listed once for each time it appears.
        for (String variable : variableList) {
            // For "a and b", "$and$" is changed back to "and", leaving "$a$ and $b$" before the
            // variables are mapped.
            if (SPECIAL_STRINGS.contains(variable)) {
                finalExprStr = replaceAll(finalExprStr, PARAM_SPLIT + variable + PARAM_SPLIT, variable);
            } else if (!paramMap.containsKey(variable)) {
                undefinedVariable.append(variable).append(", ");
            } else {
                // A known variable keeps its '$' markers but takes the mapped value, so "$a$" with
                // a→x becomes "$x$".
                finalExprStr = replaceAll(finalExprStr, PARAM_SPLIT + variable + PARAM_SPLIT, PARAM_SPLIT + paramMap.get(variable) + PARAM_SPLIT);
            }
        }
        if (undefinedVariable.length() > 0) {
            // The entries are joined with ", " and deleteCharAt(length-2) removes only the last
            // comma, so "x, y, " becomes "x, y " with one space left at the end.
            resultMap.put("undefinedVal", undefinedVariable.deleteCharAt(undefinedVariable.length()-2).toString());
            return false;
        } else {
            resultMap.put("successExpr", finalExprStr);
            return true;
        }
    }

    /**
     * Each pass searches again from the start of the rewritten string and stops only when no
     * target is left.
     */
    private static String replaceAll(String finalExprStr, String targetStr, String replaceStr) {
        // When target and replacement are equal, the loop below would never end, so the input is
        // returned unchanged.
        if (targetStr.equals(replaceStr)) return finalExprStr;
        int index = finalExprStr.indexOf(targetStr);
        while (index > -1) {
            finalExprStr = finalExprStr.substring(0, index) + replaceStr + finalExprStr.substring(index + targetStr.length());
            index = finalExprStr.indexOf(targetStr);
        }
        return finalExprStr;
    }

    private static MultiLangEnumBridge getSymbolErrorMsg() {
        return new MultiLangEnumBridge("表达式语法错误，运算符左右需要有变量、常量或函数等。", "TargetExpressionUtil_3", "hrmp-brm-business");
    }

    /**
     * 根据变量类型取对应的默认值
     * @param type 变量类型(ParamTypeEnum的value)
     * @return 默认值
     */
    private static Object getDefaultValue(String type) {
        // The type string is mapped to a ParamTypeEnum constant, which the switch then uses to
        // choose the sample value.
        ParamTypeEnum typeEnum = ParamTypeEnum.getEnum(type);
        switch (typeEnum) {
            case NUMBER: return 1;
            // String samples include the double quotes, so they go into the expression as a string
            // literal.
            case STRING: return "\"testString\"";
            case BOOLEAN: return true;
            // A date is passed as the text of a NOW() call, not as a date object.
            case DATE: return "NOW()";
            case DYNAMICOBJECT:
            case BASEDATA: return 0L;
            default: return null;
        }
    }

}
