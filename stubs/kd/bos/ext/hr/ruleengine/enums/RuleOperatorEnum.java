// Stand-in for the platform's rule-engine operator enum, written from its callers in this project.
// The names holding "..." have the value put in their place by the preview.
package kd.bos.ext.hr.ruleengine.enums;

public enum RuleOperatorEnum {
    EQUAL("==", "等于"),
    NOT_EQUAL("!=", "不等于"),
    GREATER_THAN(">", "大于"),
    GREATER_EQUAL(">=", "大于等于"),
    LESS_THAN("<", "小于"),
    LESS_EQUAL("<=", "小于等于"),
    IN("in", "在...之中"),
    NOT_IN("not in", "不在...之中"),
    IS_OR_IS_SUB("is_or_isSub", "等于或者是下级"),
    NOT_IS_OR_IS_SUB("not_is_or_isSub", "不等于或者不是下级"),
    STARTS_WITH("startsWith", "以...开头"),
    ENDS_WITH("endsWith", "以...结尾"),
    IS_NULL("isNull", "为空"),
    IS_NOT_NULL("isNotNull", "不为空");

    private final String value;
    private final String name;

    RuleOperatorEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    public static RuleOperatorEnum getEnum(String value) {
        for (RuleOperatorEnum operator : values()) {
            if (operator.value.equals(value)) {
                return operator;
            }
        }
        return null;
    }
}
