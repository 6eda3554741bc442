/*
 * Static naming helpers for rule bases and rule packages. getSimpleKey joins the business app
 * number and the scene number with "_" to form the rule base key; getPackageDefaultName puts a
 * fixed package prefix in front of that key. Inputs are not checked, so a null part becomes "null".
 */
package kd.hr.brm.common.tools;

/**
 * @ClassName RuleNamesTool
 * @Description 规则库、规则包命名工具：规则库key为"业务应用编码_场景编码"。
 */
public class RuleNamesTool {

    private static final String PACKAGE_PREFIX = "kd.hr.brm.rule.";

    private RuleNamesTool() {
    }

    public static String getSimpleKey(String appNumber, String sceneNumber) {
        return appNumber + "_" + sceneNumber;
    }

    public static String getPackageDefaultName(String kbaseKey) {
        return PACKAGE_PREFIX + kbaseKey;
    }
}
