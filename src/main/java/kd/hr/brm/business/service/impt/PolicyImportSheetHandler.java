/*
 * Parses uploaded Excel sheets into ImportBillData records and puts them on the context's data
 * queue for consumers. Each sheet's row 0 is its header: its column-to-field map is stored under
 * the entity code taken after '#' in the sheet name, and a fresh ImportLogger for that entity is
 * put in the shared importLoggerMap. Row 1 is ignored, and later rows without logged errors become
 * JSON objects carrying data, rownum and sheetNum. endDocument records each sheet's row total and,
 * after the last sheet, marks the file as resolved.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.orm.util.CollectionUtils;

/**
 * excel解析handler
 */
public class PolicyImportSheetHandler extends SheetHandler {

    private final ImportContext conf;
    private final String url;
    private final LinkedBlockingQueue<ImportBillData> dataQueue;
    /**
     * End index of the last record that triggered progress feedback; 0 means no feedback has been
     * sent yet.
     */
    private int lastStartRowNum = 0;
    private final ImportLogger importLogger;
    private ParsedRow currentRow;
    private final Map<String, ImportLogger> importLoggerMap;

    /**
     * Header map per entity code, from column index to field key, filled from row 0 and read for
     * each data row.
     */
    public Map<String, Map<Integer, String>> sheetHeadEntityMap = Maps.newConcurrentMap();

    public PolicyImportSheetHandler(ImportContext conf, String path, Map<String, ImportLogger> importLoggerMap) {
        this.conf = conf;
        url = path;
        dataQueue = this.conf.getDataQueue(url);
        importLogger = this.conf.getLogger(url);
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void handleRow(ParsedRow row) {
        this.currentRow = row;
        // row第一行开始是0
        int currRowNum = row.getRowNum();
        // 记录到日志中
        importLogger.setRowIndex(currRowNum);
        // 多个sheet的第一行的 表头
        if (0 == currRowNum) {
            // Must run before the sheet's data rows, since parseRowData looks up this header map.
            parseSheetHead(row);
            initImportLoggerMap(row);
        } else if (currRowNum > 1) {
            JSONObject rowEntity = new JSONObject();
            // 导入规则校验时会发现问题，有问题会在 importLogger 记录错误内容
            if (!hasErrorLine(row)) {
                // Rows already listed in this file's logger cache are skipped, so only rows
                // without errors reach the queue.
                JSONObject rowObj = new JSONObject();
                parseRowData(row, rowEntity);
                rowObj.put("data", rowEntity);
                rowObj.put("rownum", currRowNum);
                // 增加 sheetNum 属性，记录该行所属sheet的实体编码
                String sheetName = getSheetName();
                // The entity code is stored on the record so that consumers know which sheet it
                // came from.
                rowObj.put("sheetNum", sheetName.substring(sheetName.indexOf('#') + 1).trim());
                // Start index is the row number and end index is one past it; addBillData uses the
                // end index for progress throttling.
                addBillData(new ImportBillData(rowObj, currRowNum, currRowNum + 1));
            }
        }
    }

    private void initImportLoggerMap(ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        // Replaces any earlier logger for the same entity code, so two sheets with the same code
        // share the later one.
        importLoggerMap.put(entityNum, new ImportLogger());
    }

    private void parseSheetHead(ParsedRow row) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        sheetHeadEntityMap.put(entityNum, row.getData());
    }

    /**
     * 解析每行的数据
     */
    private void parseRowData(ParsedRow row, JSONObject rowEntity) {
        String sheetName = row.getSheetName();
        String entityNum = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        handleRowDataForJson(row, rowEntity, sheetHeadEntityMap.get(entityNum));
    }

    private void handleRowDataForJson(ParsedRow row, final JSONObject rowEntity, Map<Integer, String> headMap) {
        for (Map.Entry<Integer, String> headEntry : headMap.entrySet()) {
            Integer idx = headEntry.getKey();
            String num = headEntry.getValue();
            // A header like "name.zh_CN" adds {"lan":"zh_CN","value":cell} to the JSONArray under
            // "name", so each language column adds one entry to the same array.
            if (num.contains(".")) {
                String multiKey = num.substring(0, num.indexOf('.'));
                JSONArray multiLans = (JSONArray)rowEntity.getOrDefault(multiKey, new JSONArray());
                JSONObject lanObj = new JSONObject();
                lanObj.put("lan", num.substring(num.indexOf('.') + 1));
                lanObj.put("value", row.getData().get(idx));
                multiLans.add(lanObj);
                rowEntity.put(multiKey, multiLans);
                continue;
            }
            // A plain header maps straight to the cell value; a missing cell gives null.
            rowEntity.put(num, row.getData().get(idx));
        }
    }

    @Override
    public void endDocument() {
        super.setInterrupt(false);
        Set<String> sheetNames = getSheetNames();
        String sheetName = getSheetName();
        sheetNames.remove(sheetName);
        String entityName = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        ImportLogger importLogger = importLoggerMap.get(entityName);
        // The total is the last row number minus one, never below zero; a sheet ending at row 11
        // records 10.
        importLogger.setTotal(Math.max(currentRow.getRowNum() - 1, 0));

        // 所有sheet处理结束
        if (sheetNames.size() == 0) {
            // 设置所有sheet中的所有行处理进度完成
            super.setInterrupt(true);
            // The interrupt flag is set only after every sheet of the file has ended.
            int currRowNum = currentRow.getRowNum();
            // 设置文件解析完成
            conf.setResolveComplete(this.url);
            // 不要频繁调用，多少反馈一次
            if (lastStartRowNum == 0 || currRowNum - lastStartRowNum >= 500) {
                // Feedback is sent at the end only if none was sent before or at least 500 rows
                // passed since the last one.
                conf.feedbackProgress(0, conf.getLogger(this.url), null);
            }
        }
    }

    private boolean hasErrorLine(ParsedRow row) {
        Set<Integer> errorExcelLineSet = importLogger.getLogCache().keySet();
        // Errors are looked up in the file-level logger from the context, not in the per-entity
        // loggers.
        return !CollectionUtils.isEmpty(errorExcelLineSet) && errorExcelLineSet.contains(row.getRowNum());
    }

    private void addBillData(ImportBillData billData) {
        try {
            // Waits up to 30 minutes for queue space. The timeout exception is caught below as
            // well, so every failure surfaces with the parsing-thread message.
            if (!this.dataQueue.offer(billData, 30, TimeUnit.MINUTES)) {
                throw new KDBizException(
                    ResManager.loadKDString("导入数据的缓存池异常。", "PolicyImportSheetHandler_0", "hrmp-brm-business",
                        new Object[0]));
            }
        } catch (Throwable e) {
            throw new KDBizException(
                ResManager.loadKDString("解析线程异常。", "PolicyImportSheetHandler_1", "hrmp-brm-business",
                    new Object[0]));
        }

        // 不要频繁调用，多少反馈一次
        if (lastStartRowNum == 0 || billData.getEndIndex() - lastStartRowNum >= 500) {
            // Throttles progress feedback: with the last value at 3, a record ending at 503
            // triggers feedback and becomes the new mark.
            conf.feedbackProgress(0, conf.getLogger(this.url), null);
            lastStartRowNum = billData.getEndIndex();
        }
    }
}
