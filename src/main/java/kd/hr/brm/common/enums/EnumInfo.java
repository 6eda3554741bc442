/*
 * Bean for one option of an enum parameter: a localized display name and the stored value. Lists of
 * it are deserialized from a parameter's "combo" JSON so decision-table export and import can
 * convert between values and names. It has only getters and setters.
 */
package kd.hr.brm.common.enums;

import kd.bos.dataentity.entity.LocaleString;

/**
 * @ClassName EnumInfo
 * @Description 枚举参数的选项：显示名称与取值。
 */
public class EnumInfo {
    private LocaleString name;

    private String value;

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
