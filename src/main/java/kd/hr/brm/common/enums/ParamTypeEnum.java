/*
 * Parameter types of rule conditions and results, each tied to the type code stored in their JSON:
 * number, string, boolean, date, dynamicObject, basedata and enum. getEnum finds the constant whose
 * code matches exactly and returns null for an unknown or null code.
 */
package kd.hr.brm.common.enums;

/**
 * @ClassName ParamTypeEnum
 * @Description 规则参数类型，value为条件、结果JSON中保存的参数类型编码。
 */
public enum ParamTypeEnum {
    NUMBER("number"),
    STRING("string"),
    BOOLEAN("boolean"),
    DATE("date"),
    DYNAMICOBJECT("dynamicObject"),
    BASEDATA("basedata"),
    ENUM("enum");

    private final String value;

    ParamTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static ParamTypeEnum getEnum(String value) {
        for (ParamTypeEnum typeEnum : values()) {
            if (typeEnum.value.equals(value)) {
                return typeEnum;
            }
        }
        return null;
    }
}
