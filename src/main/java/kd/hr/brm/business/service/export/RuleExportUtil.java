/*
 * Static helpers for decision-table export workbooks (.xlsx): sheets, a bold centred first row that
 * merges the condition and result columns under one heading each, a column-name row that notes
 * "smallest admin org first" on flagged condition columns, and content-fitted widths. The workbook
 * goes to the temp file cache and its URL is returned; entityNum and permItemId are unused.
 */
package kd.hr.brm.business.service.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.servicehelper.HRExportHeadObject;

import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.apache.poi.xssf.usermodel.XSSFRichTextString;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * @ClassName RuleExportUtil
 * @Description 规则导出Excel工具：工作簿、表头、列宽及导出文件地址。
 */
public class RuleExportUtil {

    /**
     * Excel列宽上限（字符数）
     */
    private static final int MAX_COLUMN_CHARS = 255;

    /**
     * Only static helpers; no instances.
     */
    private RuleExportUtil() {
    }

    public static XSSFWorkbook generateWorkBook() {
        return new XSSFWorkbook();
    }

    public static XSSFSheet addSheet(XSSFWorkbook workbook, String sheetName) {
        return workbook.createSheet(sheetName);
    }

    /**
     * 第一行表头：条件列上合并为“条件”，结果列上合并为“结果”
     */
    public static void createDecisionTableHead(XSSFWorkbook workbook, XSSFSheet sheet, int conditionSize, int resultSize) {
        // This head always takes row 0, so the column-name row needs a rowIndex of at least 1 to
        // leave it in place.
        XSSFRow row = sheet.createRow(0);
        XSSFCellStyle style = createHeadStyle(workbook);
        createMergedHead(sheet, row, style, 0, conditionSize,
                ResManager.loadKDString("条件", "RuleExportUtil_0", "hrmp-brm-business", new Object[0]));
        // The result head starts where the condition columns end: conditionSize 3 and resultSize 2
        // give "条件" merged over A1:C1 and "结果" over D1:E1.
        createMergedHead(sheet, row, style, conditionSize, resultSize,
                ResManager.loadKDString("结果", "RuleExportUtil_1", "hrmp-brm-business", new Object[0]));
    }

    /**
     * 在rowIndex行写入各列名称，最小行政组织优先的条件列加批注
     */
    public static void createHeadColumnForDecisionTable(XSSFWorkbook workbook, XSSFSheet sheet,
                                                        List<HRExportHeadObject> headObjectList, int rowIndex,
                                                        int conditionSize, Map<HRExportHeadObject, Boolean> isOrgMap) {
        XSSFRow row = sheet.createRow(rowIndex);
        XSSFCellStyle style = createHeadStyle(workbook);
        for (int i = 0; i < headObjectList.size(); i++) {
            HRExportHeadObject headObject = headObjectList.get(i);
            XSSFCell cell = row.createCell(i);
            cell.setCellValue(headObject.getName());
            cell.setCellStyle(style);
            // Only columns with index below conditionSize whose map value is TRUE get the note; a
            // missing or false value gives none.
            if (i < conditionSize && Boolean.TRUE.equals(isOrgMap.get(headObject))) {
                // The anchor sets the note box from column i to i+2 and from rowIndex to
                // rowIndex+3.
                ClientAnchor anchor = workbook.getCreationHelper().createClientAnchor();
                anchor.setCol1(i);
                anchor.setRow1(rowIndex);
                anchor.setCol2(i + 2);
                anchor.setRow2(rowIndex + 3);
                XSSFComment comment = sheet.createDrawingPatriarch().createCellComment(anchor);
                comment.setString(new XSSFRichTextString(ResManager.loadKDString("最小行政组织优先", "RuleExportUtil_2",
                        "hrmp-brm-business", new Object[0])));
                cell.setCellComment(comment);
            }
        }
    }

    /**
     * 按各列最长内容设置列宽
     */
    public static void trimCellWidth(XSSFSheet sheet, int cellNum) {
        // One running maximum per column index; cells at or beyond cellNum are ignored.
        int[] maxChars = new int[cellNum];
        sheet.forEach(row -> row.forEach(cell -> {
            int index = cell.getColumnIndex();
            if (index < cellNum) {
                // 非ASCII字符按两个字符宽度计
                maxChars[index] = Math.max(maxChars[index], cell.toString().chars().map(ch -> ch < 128 ? 1 : 2).sum());
            }
        }));
        for (int i = 0; i < cellNum; i++) {
            // Widths are in 1/256 of a character: 4 chars give (4+2)*256 = 1536, an empty column
            // 2*256, and anything past 253 chars is capped at 255*256.
            sheet.setColumnWidth(i, Math.min(maxChars[i] + 2, MAX_COLUMN_CHARS) * 256);
        }
    }

    /**
     * 输出工作簿到临时文件缓存，返回下载地址
     */
    public static String getExportExcelUrl(String fileName, XSSFWorkbook workbook, String entityNum, String permItemId)
            throws IOException {
        // The workbook is written and closed before its bytes are taken, so the caller cannot use
        // it afterwards; ".xlsx" is appended to fileName.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            workbook.write(os);
            workbook.close();
            byte[] data = os.toByteArray();
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", data, data.length);
        }
    }

    private static void createMergedHead(XSSFSheet sheet, XSSFRow row, XSSFCellStyle style, int firstCol, int size, String name) {
        // A zero-size part writes no cell, so with no condition columns the result head starts at
        // column 0.
        if (size == 0) {
            return;
        }
        XSSFCell cell = row.createCell(firstCol);
        cell.setCellValue(name);
        cell.setCellStyle(style);
        // A one-column head stays a single cell with no merged region.
        if (size > 1) {
            sheet.addMergedRegion(new CellRangeAddress(0, 0, firstCol, firstCol + size - 1));
        }
    }

    private static XSSFCellStyle createHeadStyle(XSSFWorkbook workbook) {
        // Each call makes a fresh bold, centred style on the given workbook.
        XSSFCellStyle style = workbook.createCellStyle();
        XSSFFont font = workbook.createFont();
        font.setBold(true);
        style.setFont(font);
        style.setAlignment(HorizontalAlignment.CENTER);
        return style;
    }
}
