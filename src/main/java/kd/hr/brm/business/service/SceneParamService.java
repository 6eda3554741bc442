/*
 * Turns a scene's input parameter rows from RuleEngineHelper into plain maps for callers that need
 * the parameter list. Both public methods run each row through getParamMap, which copies the basic
 * fields and, for dynamic-object parameters, parses the stored property JSON into a list of
 * number/name pairs. When such a property is a base-data reference ending in ".id" and its target
 * uses the history model, an extra ".boid" entry is added right after it. The first public method
 * then replaces inputobject with the full referenced value for dynamic-object parameters; the
 * second keeps the id.
 */
package kd.hr.brm.business.service;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.ext.hr.entity.property.HisModelBasedataProp;
import kd.bos.ext.hr.entity.property.MulHisModelBasedataProp;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.bos.ext.hr.ruleengine.helper.RuleEngineHelper;
import kd.sdk.hr.hbp.business.helper.history.HisModelServiceHelper;

public class SceneParamService {

    /**
     * 获取场景输入参数
     */
    public List<Map<String, Object>> getSceneInputParams(Long sceneId) {
        // The result list is presized to the row count and keeps the same order as the rows
        // returned for the scene.
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        List<Map<String, Object>> inputParamList = Lists.newArrayListWithExpectedSize(inputParams.size());
        for (DynamicObject inputParam : inputParams) {
            Map<String, Object> paramMap = getParamMap(inputParam);
            // Overwrites the inputobject id set by getParamMap with the raw inputobject value,
            // only for dynamic-object parameters; other types keep the id.
            if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramMap.get("type"))) {
                paramMap.put("inputobject", inputParam.get("inputobject"));
            }
            inputParamList.add(paramMap);
        }
        return inputParamList;
    }

    /**
     * 获取场景输入参数
     * 参数中保留：inputobject
     */
    public List<Map<String, Object>> getSceneInputParamsBySceneId(Long sceneId) {
        // Unlike getSceneInputParams, this leaves every map exactly as getParamMap built it, so
        // inputobject is always the id from inputobject.id.
        DynamicObjectCollection inputParams = RuleEngineHelper.getInputParams(sceneId);
        List<Map<String, Object>> inputParamList = Lists.newArrayListWithExpectedSize(inputParams.size());
        for (DynamicObject inputParam : inputParams) {
            Map<String, Object> paramMap = getParamMap(inputParam);
            inputParamList.add(paramMap);
        }
        return inputParamList;
    }

    /**
     * Builds one parameter map keyed by number, name, type, inputobject, inputmultiple,
     * inputcombo, inputdateformat and inputissyspreset; inputdynprop is added only for
     * dynamic-object parameters.
     */
    protected Map<String, Object> getParamMap(DynamicObject inputParam) {
        Map<String, Object> paramMap = Maps.newHashMapWithExpectedSize(16);
        paramMap.put("number", inputParam.get("inputnumber"));
        paramMap.put("name", inputParam.get("inputname"));
        paramMap.put("type", inputParam.get("inputparamstype"));
        paramMap.put("inputobject", inputParam.get("inputobject.id"));
        paramMap.put("inputmultiple", inputParam.get("inputmultiple"));
        paramMap.put("inputcombo", inputParam.get("inputcombo"));
        paramMap.put("inputdateformat", inputParam.get("inputdateformat"));
        paramMap.put("inputissyspreset", inputParam.get("inputissyspreset"));
        if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(paramMap.get("type"))) {
            List<Map<String, String>> dynPropList = Lists.newArrayListWithExpectedSize(16);
            String dynProp = inputParam.getString("inputdynprop");
            // A null result from parseArray is skipped, so that parameter still gets an empty
            // inputdynprop list rather than none.
            List<Map> jsonList = JSON.parseArray(dynProp, Map.class);
            if (jsonList != null) {
                // The inputobject id is used as the entity key for metadata lookup, so it must be
                // a string naming an entity type; the cast fails otherwise.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType((String) paramMap.get("inputobject"));
                jsonList.forEach(json -> {
                    Map<String, String> dynPropMap = Maps.newHashMapWithExpectedSize(jsonList.size());
                    dynPropMap.put("number", (String) json.get("Name"));
                    dynPropMap.put("name", (String) json.get("fName"));
                    dynPropList.add(dynPropMap);
                    // For a property number such as "org.id", the last three characters are cut to
                    // get "org", whose metadata decides whether an extra history entry is needed.
                    if (dynPropMap.get("number").endsWith(".id")) {
                        String propName = dynPropMap.get("number").substring(0, dynPropMap.get("number").length() - 3);
                        IDataEntityProperty property = mainEntityType.findProperty(propName);
                        String subEntityName = "";
                        if (property instanceof BasedataProp) {
                            subEntityName = ((BasedataProp) property).getBaseEntityId();
                        } else if (property instanceof MulBasedataProp) {
                            subEntityName = ((MulBasedataProp) property).getBaseEntityId();
                        }
                        // Adds "org.boid" with the display name plus ".boid" when the target
                        // entity inherits the history model template or the property itself is a
                        // history-model base-data type.
                        if (HisModelServiceHelper.isInheritHisModelTemplate(subEntityName) || property instanceof HisModelBasedataProp || property instanceof MulHisModelBasedataProp) {
                            Map<String, String> boidPropMap = Maps.newHashMapWithExpectedSize(jsonList.size());
                            boidPropMap.put("number", propName + ".boid");
                            boidPropMap.put("name", dynPropMap.get("name") + ".boid");
                            dynPropList.add(boidPropMap);
                        }
                    }
                });
            }
            paramMap.put("inputdynprop", dynPropList);
        }
        return paramMap;
    }
}
