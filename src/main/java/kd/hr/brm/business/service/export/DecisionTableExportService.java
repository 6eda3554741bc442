/*
 * Builds decision table spreadsheets with Apache POI: a scheduled export of a table's head and
 * rows, and an empty import template holding the head only. Both paths go through fillHeadData,
 * which sets per-column formats, writes the head and returns ordered maps from parameter id to
 * number for the condition and result columns. The export path deserializes the head and body JSON
 * from the task map, has the two RuleExport transfer utilities rewrite body values using those
 * maps, writes one row per body item and uploads the workbook. The resulting URL goes back through
 * feedbackCustomdata. Condition columns always come first, followed by result columns in the order
 * given.
 */
package kd.hr.brm.business.service.export;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.bos.ext.hr.ruleengine.utils.ParamsUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hr.brm.common.enums.ParamTypeEnum;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFDataFormat;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * 决策表导出
 */
public class DecisionTableExportService extends AbstractTask {
    private static final Log LOGGER = LogFactory.getLog(DecisionTableExportService.class);

    /**
     * entityNum and permItemId are read only by getTemplateURL, so they must be set before it is
     * called; execute takes its own values from the task map.
     */
    private String entityNum;

    private String permItemId;

    public String getEntityNum() {
        return this.entityNum;
    }

    public void setEntityNum(String entityNum) {
        this.entityNum = entityNum;
    }

    public String getPermItemId() {
        return this.permItemId;
    }

    public void setPermItemId(String permItemId) {
        this.permItemId = permItemId;
    }

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        //获取场景id
        Long sceneId = Long.parseLong((String) map.get("sceneId"));
        // Scene parameter definitions are loaded up front because the enum transfer step needs
        // both lists to map values to display text.
        List<Map<String, String>> inputParamList = ParamsUtil.getInputParamData(sceneId);
        List<Map<String, String>> outputParamList = ParamsUtil.getOutputParamData(sceneId);
        //创建excel
        XSSFWorkbook workbook = RuleExportUtil.generateWorkBook();
        XSSFSheet sheet = RuleExportUtil.addSheet(workbook, ResManager.loadKDString("决策表", "DecisionTableExportService_0", "hrmp-brm-business"));
        //构建表头
        String decisionTabHeadInfoStr = (String) map.get("decisionTabHeadInfo");
        // The head JSON is required; without it headInfo is null and the call to
        // getConditionParams below fails.
        DecisionTableHeadInfo headInfo = SerializationUtils.fromJsonString(decisionTabHeadInfoStr, DecisionTableHeadInfo.class);
        // The head has to be written first because the returned id-to-number maps drive both
        // transfer utilities and the column order of every data row.
        Map<String, Map<Long, String>> headMap = fillHeadData(workbook, sheet, headInfo.getConditionParams(), headInfo.getResultParams());

        //填充数据
        String decisionTabDataInfoStr = (String) map.get("decisionTabDataInfo");
        // With no body JSON the workbook holds only the head, and column widths are not trimmed,
        // since trimCellWidth runs inside fillTableData.
        if (HRStringUtils.isNotEmpty(decisionTabDataInfoStr)) {
            List<DecisionTableBodyInfo> dataInfoList = SerializationUtils.fromJsonStringToList(decisionTabDataInfoStr, DecisionTableBodyInfo.class);

            //处理基础资料values
            RuleExportTransferIdUtil util = new RuleExportTransferIdUtil();
            // Base-data ids are converted to numbers before enum values are translated; both steps
            // change dataInfoList in place and fillTableData then reads the changed values.
            util.transferIdToNumberForDecisionTab(dataInfoList, headMap);
            //处理枚举类型的value
            RuleExportTransferEnumUtil enumUtil = new RuleExportTransferEnumUtil();
            enumUtil.transferEnumForDecisionTab(dataInfoList, headMap, inputParamList, outputParamList);
            fillTableData(sheet, dataInfoList, headMap);
        }

        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("决策表导出-%s",
                "DecisionTableExportService_1", "hrmp-brm-business"), HRDateTimeUtils.format(new Date()));
        String exportUrl = "";
        try {
            // These locals come from the task map and take precedence over the fields of the same
            // name, which stay unused on this path.
            String entityNum = (String) map.get("entityNum");
            String permItemId = (String) map.get("permItemId");
            exportUrl = RuleExportUtil.getExportExcelUrl(fileName, workbook, entityNum, permItemId);
        } catch (IOException e) {
            // An upload failure fails the task, so no empty exportUrl is sent back as the result.
            LOGGER.error("decisionTable export error.", e);
            throw new KDBizException(e, new ErrorCode("", "decisionTable export error."), new Object[0]);
        }
        Map<String, Object> result = Maps.newHashMapWithExpectedSize(16);
        result.put("exportUrl",exportUrl);
        LOGGER.info("decisionTable export exportUrl:{}",exportUrl);
        // Hands the map with key exportUrl back to the task framework as this task's custom
        // result.
        feedbackCustomdata(result);
    }


    /**
     * 获取决策表导入模板
     *
     * @return 模板的url
     */
    public String getTemplateURL(List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams) throws IOException {
        //创建excel
        XSSFWorkbook workbook = RuleExportUtil.generateWorkBook();
        XSSFSheet sheet = RuleExportUtil.addSheet(workbook, ResManager.loadKDString("决策表", "DecisionTableExportService_0", "hrmp-brm-business"));

        //构建表头
        Map<String, Map<Long, String>> headMap = fillHeadData(workbook, sheet, conditionParams, resultParams);
        // The template file name is the localized title with the formatted current time
        // substituted for %s.
        String fileName = String.format(Locale.ROOT, ResManager.loadKDString("决策表导入模板-%s",
                "DecisionTableExportService_2", "hrmp-brm-business"), HRDateTimeUtils.format(new Date()));

        //调整列宽
        RuleExportUtil.trimCellWidth(sheet, headMap.get("condition").size() + headMap.get("result").size());
        //输出excel
        return RuleExportUtil.getExportExcelUrl(fileName, workbook, entityNum, permItemId);
    }

    /**
     * Returns a map with keys "condition" and "result", each a LinkedHashMap from parameter id to
     * number whose iteration order matches the column order of the head.
     */
    private Map<String, Map<Long, String>> fillHeadData(XSSFWorkbook workbook, XSSFSheet sheet, List<DecisionConditionParamInfo> conditionParams, List<DecisionParamInfo> resultParams) {
        Map<Long, String> conditionHeadIds = new LinkedHashMap<>(16);
        Map<Long, String> resultHeadIds = new LinkedHashMap<>(16);
        // Total column count; with 3 conditions and 2 results, conditions take columns 0 to 2 and
        // results take columns 3 and 4.
        int cellNum = conditionParams.size() + resultParams.size();
        //按参数类型设置对应列的默认样式
        for (int i = 0; i < conditionParams.size(); i++) {
            DecisionConditionParamInfo decisionConditionParamInfo = conditionParams.get(i);
            String type = decisionConditionParamInfo.getType();
            sheet.setDefaultColumnStyle(i, createRowCell(type, workbook));
        }
        for (int i = conditionParams.size(); i < cellNum; i++) {
            DecisionParamInfo decisionParamInfo = resultParams.get(i - conditionParams.size());
            String type = decisionParamInfo.getType();
            sheet.setDefaultColumnStyle(i, createRowCell(type, workbook));
        }
        //创建决策表表头样式
        RuleExportUtil.createDecisionTableHead(workbook, sheet, conditionParams.size(), resultParams.size());
        List<HRExportHeadObject> headObjectList = Lists.newArrayListWithCapacity(16);
        //是否最小行政组织优先
        Map<HRExportHeadObject, Boolean> isOrgMap = Maps.newHashMapWithExpectedSize(16);
        //构建表头数据
        conditionParams.forEach(conditionParam -> {
            String fieldName = HRStringUtils.isNotEmpty(conditionParam.getDisplayName()) ? conditionParam.getDisplayName() : conditionParam.getName();
            // A condition head reads as the field name followed by its operator name in corner
            // brackets, for example display name Level with operator equals giving
            // "Level【equals】".
            String colName = String.format("%s【%s】", fieldName, conditionParam.getOpt().get("name"));
            HRExportHeadObject hrExportHeadObject = new HRExportHeadObject(colName, colName);
            headObjectList.add(hrExportHeadObject);
            isOrgMap.put(hrExportHeadObject, conditionParam.isMinOrgFirst());
            // The id is both the key used to look up each body row's value and, through insertion
            // order, the position of its column.
            conditionHeadIds.put(conditionParam.getId(), conditionParam.getNumber());
        });
        resultParams.forEach(resultParam -> {
            String fieldName = HRStringUtils.isNotEmpty(resultParam.getDisplayName()) ? resultParam.getDisplayName() : resultParam.getName();
            headObjectList.add(new HRExportHeadObject(fieldName, fieldName));
            resultHeadIds.put(resultParam.getId(), resultParam.getNumber());
        });
        //填入表表头
        RuleExportUtil.createHeadColumnForDecisionTable(workbook, sheet, headObjectList, 1, conditionParams.size(),isOrgMap);
        Map<String, Map<Long, String>> headMap = Maps.newHashMapWithExpectedSize(16);
        headMap.put("condition", conditionHeadIds);
        headMap.put("result", resultHeadIds);
        return headMap;
    }

    /**
     * Date parameters get the yyyy-MM-dd format and all other types get "@", Excel's text format,
     * so typed entries are kept as text.
     */
    private XSSFCellStyle createRowCell(String type, XSSFWorkbook workbook) {
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        //如果为日期参数，则数据类型应为日期，否则均为文本类型
        XSSFDataFormat dataFormat = workbook.createDataFormat();
        if (HRStringUtils.equals(type, ParamTypeEnum.DATE.getValue())) {
            cellStyle.setDataFormat(dataFormat.getFormat("yyyy-MM-dd"));
        } else {
            cellStyle.setDataFormat(dataFormat.getFormat("@"));
        }
        return cellStyle;
    }

    private void fillTableData(XSSFSheet sheet, List<DecisionTableBodyInfo> dataInfoList, Map<String, Map<Long, String>> headMap) {
        Map<Long, String> conditionHeads = headMap.get("condition");
        Map<Long, String> resultHeads = headMap.get("result");
        for (int i = 0; i < dataInfoList.size(); i++) {
            // Body rows begin at row index 2, below the head, so body item 0 is written on the
            // third sheet row.
            XSSFRow row = sheet.createRow(i + 2);
            Map<String, Map<String, String>> conditionMap = dataInfoList.get(i).getConditionValue();
            Map<String, Map<String, String>> resultMap = dataInfoList.get(i).getResultValue();
            int index = 0;
            for (Map.Entry<Long, String> conditionMapEntry : conditionHeads.entrySet()) {
                // Body values are keyed by the parameter id as a string, so the Long key from the
                // head map is converted before the lookup.
                Map<String, String> fieldMap = conditionMap.get(conditionMapEntry.getKey().toString());
                XSSFCell conditionCell = row.createCell(index++);
                fillCellData(conditionCell, fieldMap);
            }
            // Result cells start right after the last condition column, matching the column
            // formats set in fillHeadData.
            index = conditionHeads.size();

            for (Map.Entry<Long, String> resultMapEntry : resultHeads.entrySet()) {
                Map<String, String> fieldMap = resultMap.get(resultMapEntry.getKey().toString());
                XSSFCell resultCell = row.createCell(index++);
                fillCellData(resultCell, fieldMap);
            }
        }
        RuleExportUtil.trimCellWidth(sheet, conditionHeads.size() + resultHeads.size());
    }

    private void fillCellData(XSSFCell cell, Map<String, String> fieldMap) {
        //构建值：列表类型的为  name，基础资料则为  number|name
        String cellValue = "";
        // Dynamic-object and base-data values are written as number|name pairs; every other type
        // writes the stored value unchanged.
        if (ParamTypeEnum.DYNAMICOBJECT.getValue().equals(fieldMap.get("type"))
                || ParamTypeEnum.BASEDATA.getValue().equals(fieldMap.get("type"))) {
            cellValue = transferBaseDataValue(fieldMap.get("value"), fieldMap.get("displayValue"));
        } else {
            cellValue = fieldMap.get("value");
        }
        cell.setCellValue(cellValue);
        //将单元格样式设置为文本
        cell.setCellType(CellType.STRING);
        // Each cell gets a new style again, because the cell is forced to string type and so needs
        // its own text or date format.
        XSSFWorkbook workbook = cell.getSheet().getWorkbook();
        XSSFCellStyle cellStyle = workbook.createCellStyle();
        XSSFDataFormat dataFormat = workbook.createDataFormat();
        if (ParamTypeEnum.DATE.getValue().equals(fieldMap.get("type"))) {
            cellStyle.setDataFormat(dataFormat.getFormat("yyyy-MM-dd"));
        } else {
            cellStyle.setDataFormat(dataFormat.getFormat("@"));
        }
        cell.setCellStyle(cellStyle);
    }

    /**
     * Pairs comma-separated numbers with names at the same position: "A01,A02" with "Alpha,Beta"
     * gives "A01|Alpha,A02|Beta", and a single "A01" with "Alpha" gives "A01|Alpha". displayValue
     * must have at least as many comma-separated parts as value.
     */
    private String transferBaseDataValue(String value, String displayValue) {
        //1。可能为空 2. 可能只有一个，3. 可能有多个
        if (HRStringUtils.isEmpty(value)) {
            return "";
        }
        // A value without a comma is treated as a single item and joined to the whole displayValue
        // without splitting it.
        if (!value.contains(",")) {
            return value + "|" + displayValue;
        }
        StringBuilder sb = new StringBuilder();
        String[] numbers = value.split(",");
        String[] names = displayValue.split(",");
        for (int i = 0; i < numbers.length; i++) {
            sb.append(numbers[i]).append('|').append(names[i]).append(',');
        }
        // Drops the trailing comma appended after the last pair.
        return sb.substring(0, sb.length() - 1);
    }
}
