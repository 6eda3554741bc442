/*
 * Rewrites base-data cells of exported decision-table rows in place, replacing record ids by
 * numbers. Only cells typed dynamicObject or basedata change. Ids come from "objectId" when set,
 * else "value", and the entity comes from the head's parameter number via FieldUtil. Each cell runs
 * its own query, and ids with no matching record are kept.
 */
package kd.hr.brm.business.service.export;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.orm.query.QFilter;
import kd.hr.brm.business.util.FieldUtil;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @ClassName RuleExportTransferIdUtil
 * @Description 导出决策表时把基础资料id转换为编码。
 */
public class RuleExportTransferIdUtil {

    /**
     * @param bodyRows 决策表行，单元格值被就地改写
     * @param headMap condition/result -> (参数id -> 参数编码)
     */
    public void transferIdToNumberForDecisionTab(List<DecisionTableBodyInfo> bodyRows, Map<String, Map<Long, String>> headMap) {
        Map<String, String> headNumbers = Maps.newHashMapWithExpectedSize(16);
        headMap.values().forEach(heads -> heads.forEach((id, number) -> headNumbers.put(id.toString(), number)));
        for (DecisionTableBodyInfo bodyRow : bodyRows) {
            transferIdToNumber(bodyRow.getConditionValue(), headNumbers);
            transferIdToNumber(bodyRow.getResultValue(), headNumbers);
        }
    }

    public String getEntityNumForDecisionTab(String headNumber) {
        return FieldUtil.getEntityNumForDecisionTab(headNumber);
    }

    private void transferIdToNumber(Map<String, Map<String, String>> cellMap, Map<String, String> headNumbers) {
        cellMap.forEach((headId, cell) -> {
            String type = cell.get("type");
            if (!ParamTypeEnum.DYNAMICOBJECT.getValue().equals(type) && !ParamTypeEnum.BASEDATA.getValue().equals(type)) {
                return;
            }
            // 按结构编码比较的行政组织，id保存在objectId中
            String ids = HRStringUtils.isNotEmpty(cell.get("objectId")) ? cell.get("objectId") : cell.get("value");
            String entityNum = getEntityNumForDecisionTab(headNumbers.get(headId));
            if (HRStringUtils.isEmpty(ids) || entityNum == null) {
                return;
            }
            List<String> idList = Arrays.asList(ids.split(","));
            Map<String, String> numberMap = new HRBaseServiceHelper(entityNum)
                    .queryOriginalCollection("id, number", new QFilter[]{new QFilter("id", "in", idList)}).stream()
                    .collect(Collectors.toMap(dy -> dy.getString("id"), dy -> dy.getString("number"), (k1, k2) -> k1));
            cell.put("value", idList.stream().map(id -> numberMap.getOrDefault(id, id)).collect(Collectors.joining(",")));
        });
    }
}
