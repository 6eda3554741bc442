// Stand-in for the platform's rule-engine parameter helper, written from its callers in this project:
// a scene's input or output parameters as maps of number, name, type and combo (the enum items' JSON).
package kd.bos.ext.hr.ruleengine.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;

public class ParamsUtil {

    public static List<Map<String, String>> getInputParamData(Long sceneId) {
        return toMaps(RuleEngineHelper.getInputParams(sceneId), "input");
    }

    public static List<Map<String, String>> getOutputParamData(Long sceneId) {
        return toMaps(RuleEngineHelper.getOutputParams(sceneId), "output");
    }

    private static List<Map<String, String>> toMaps(DynamicObjectCollection params, String prefix) {
        return params.stream().map(param -> {
            Map<String, String> map = new HashMap<>(4);
            map.put("number", param.getString(prefix + "number"));
            map.put("name", param.getString(prefix + "name"));
            map.put("type", param.getString(prefix + "paramstype"));
            map.put("combo", param.getString(prefix + "combo"));
            return map;
        }).collect(Collectors.toList());
    }
}
