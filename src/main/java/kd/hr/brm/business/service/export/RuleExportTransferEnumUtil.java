/*
 * Rewrites enum cells of exported decision-table rows in place, turning stored values into display
 * names. Condition heads use input parameters and result heads output parameters, matched by
 * number, with names taken from each parameter's "combo" JSON. Only cells typed "enum" change; each
 * comma-separated value is mapped on its own, and values with no name are kept.
 */
package kd.hr.brm.business.service.export;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.hr.brm.common.enums.EnumInfo;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @ClassName RuleExportTransferEnumUtil
 * @Description 导出决策表时把枚举值转换为场景参数下拉项的显示名称。
 */
public class RuleExportTransferEnumUtil {

    /**
     * @param bodyRows 决策表行，单元格值被就地改写
     * @param headMap condition/result -> (参数id -> 参数编码)
     * @param inputParams 场景输入参数（number、combo）
     * @param outputParams 场景输出参数（number、combo）
     */
    public void transferEnumForDecisionTab(List<DecisionTableBodyInfo> bodyRows, Map<String, Map<Long, String>> headMap,
                                           List<Map<String, String>> inputParams, List<Map<String, String>> outputParams) {
        Map<String, Map<String, String>> conditionEnums = getHeadEnumNames(headMap.get("condition"), inputParams);
        Map<String, Map<String, String>> resultEnums = getHeadEnumNames(headMap.get("result"), outputParams);
        for (DecisionTableBodyInfo bodyRow : bodyRows) {
            transferEnum(bodyRow.getConditionValue(), conditionEnums);
            transferEnum(bodyRow.getResultValue(), resultEnums);
        }
    }

    /**
     * @return 参数id -> (枚举值 -> 显示名称)，只含有下拉项的参数
     */
    private Map<String, Map<String, String>> getHeadEnumNames(Map<Long, String> heads, List<Map<String, String>> params) {
        Map<String, String> comboMap = params.stream().filter(param -> HRStringUtils.isNotEmpty(param.get("combo")))
                .collect(Collectors.toMap(param -> param.get("number"), param -> param.get("combo"), (k1, k2) -> k1));
        return heads.entrySet().stream().filter(head -> comboMap.containsKey(head.getValue()))
                .collect(Collectors.toMap(head -> head.getKey().toString(), head -> getEnumNames(comboMap.get(head.getValue()))));
    }

    private Map<String, String> getEnumNames(String combo) {
        List<EnumInfo> enumInfos = SerializationUtils.fromJsonStringToList(combo, EnumInfo.class);
        return enumInfos.stream().collect(Collectors.toMap(EnumInfo::getValue, info -> info.getName().getLocaleValue(), (k1, k2) -> k1));
    }

    private void transferEnum(Map<String, Map<String, String>> cellMap, Map<String, Map<String, String>> enumNames) {
        cellMap.forEach((headId, cell) -> {
            Map<String, String> names = enumNames.get(headId);
            String value = cell.get("value");
            if (!ParamTypeEnum.ENUM.getValue().equals(cell.get("type")) || names == null || HRStringUtils.isEmpty(value)) {
                return;
            }
            cell.put("value", Arrays.stream(value.split(",")).map(val -> names.getOrDefault(val, val))
                    .collect(Collectors.joining(",")));
        });
    }
}
