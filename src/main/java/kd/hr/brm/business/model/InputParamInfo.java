/*
 * One dynamic-object input parameter row of a scene, with the property list parsed from its
 * inputdynprop JSON. The list is kept and changed in place by the caller; the property names are
 * read from it on each call.
 */
package kd.hr.brm.business.model;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @ClassName InputParamInfo
 * @Description 场景的一个输入参数行，及其inputdynprop解析出的属性列表和属性编码列表。
 */
public class InputParamInfo {
    private final DynamicObject inputParamDy;

    private final List<Map<String, String>> dynPropList;

    public InputParamInfo(DynamicObject inputParamDy) {
        this.inputParamDy = inputParamDy;
        this.dynPropList = JSON.parseObject(inputParamDy.getString("inputdynprop"),
                new TypeReference<List<Map<String, String>>>() {});
    }

    public DynamicObject getInputParamDy() {
        return inputParamDy;
    }

    public List<Map<String, String>> getDynPropList() {
        return dynPropList;
    }

    public List<String> getDynPropNumberList() {
        return dynPropList.stream().map(prop -> prop.get("Name")).collect(Collectors.toList());
    }
}
