/*
 * Builds an in-memory Excel workbook of the rows that failed import, uploads it and records its
 * download URL on the import logger. handleRow creates one output sheet per source sheet on first
 * sight and passes each row to handleWorkSheet. Rows after the second are copied only when the
 * per-entity logger in importLoggerMap holds errors for them, with the error text in column 0.
 * endDocument calls handleErrorFile once no other sheets remain. handleErrorFile writes, uploads
 * and then releases the workbook and its state, so the handler cannot be reused afterwards.
 */
package kd.hr.brm.business.service.impt;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.impt.SheetHandler;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import kd.bos.util.FileNameUtils;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.xml.sax.SAXException;

/**
 * 生成错误数据文件
 */
public class PolicyImportFailedSheetHandler extends SheetHandler {

    private static final Log LOG = LogFactory.getLog(PolicyImportFailedSheetHandler.class);

    private static final String COLOR = "color";
    /**
     * Created lazily by the first handleRow, so it stays null if no row arrives, and it is set
     * back to null after handleErrorFile.
     */
    protected SXSSFWorkbook book;

    /**
     * Cache of cell styles keyed by the string built in getCellStyle(JSONObject), so rows with
     * equal formatting share one workbook style.
     */
    protected Map<String, CellStyle> styles = Maps.newConcurrentMap();

    protected ImportLogger importLogger;
    protected FileService service;

    protected ImportContext ctx;

    /**
     * The row being written; putSXSSFSheet and handleWorkSheet read its data and styles instead of
     * taking it as a parameter.
     */
    protected ParsedRow currentRow;

    private final Map<String, SXSSFSheet> sheets = Maps.newConcurrentMap();

    /**
     * Next output row index in the current sheet; it advances only for rows actually written, so
     * skipped error-free rows leave no gaps.
     */
    protected int cursorRow;

    private boolean hasErrorCol;

    /**
     * Rows numbered above this get a short fixed message instead of their full log text.
     */
    protected final int ERR_ROW_COUNT = 5000;
    /**
     * Per-entity loggers keyed by the sheet-name text after '#', which getLogStr reads to find
     * each row's errors.
     */
    private final Map<String, ImportLogger> importLoggerMap;

    public PolicyImportFailedSheetHandler(ImportContext ctx, ImportLogger importLogger, FileService service,
                                          Map<String, ImportLogger> importLoggerMap) {
        super.setInterrupt(false);
        this.ctx = ctx;
        this.importLogger = importLogger;
        this.service = service;
        // Sorts the deleted-row entries ascending by their first element.
        importLogger.getDelRows().sort(Comparator.comparingInt(obj -> obj[0]));
        this.importLoggerMap = importLoggerMap;
    }

    @Override
    public void handleRow(ParsedRow row) {
        SXSSFSheet sheet = sheets.get(row.getSheetName());
        if (sheet == null) {
            if (book == null) {
                // Streaming workbook that keeps 1000 rows in memory and flushes older ones to
                // compressed temp files.
                book = new SXSSFWorkbook(1000);
                book.setCompressTempFiles(true);
            }
            sheet = book.createSheet(row.getSheetName());
            // Widens the error-reason column; POI width units are 1/256 of a character, so 10000
            // is about 39 characters.
            sheet.setColumnWidth(0, 10000);
            sheets.put(row.getSheetName(), sheet);
            // Each new sheet starts writing at its own row 0.
            cursorRow = 0;
        }

        currentRow = row;
        int currRowNum = row.getRowNum();
        handleWorkSheet(sheet, currRowNum);
    }

    protected void handleWorkSheet(final SXSSFSheet sheet, final int currRowNum) {
        // Row 1 gets the localized "error reason" caption in column 0. Row 0 is copied with no
        // error cell, and later rows are copied only when getLogStr found errors.
        if (currRowNum == 1) {
            SXSSFRow nameRow = getRow(sheet, currRowNum);
            SXSSFCell cell = nameRow.createCell(0);
            cell.setCellValue(
                ResManager.loadKDString("错误原因", "PolicyImportFailedSheetHandler_0", "hrmp-brm-business",
                    new Object[0]));
        } else if (currRowNum > 1) {
            if (!getLogStr(sheet, currRowNum)) {
                return;
            }
        }

        for (Map.Entry<Integer, String> entry : currentRow.getData().entrySet()) {
            putSXSSFSheet(sheet, cursorRow, entry);
        }

        // Incremented only after a row is written; early returns above leave it unchanged.
        cursorRow++;
    }

    protected void putSXSSFSheet(SXSSFSheet sheet, int currRowNum, Map.Entry<Integer, String> entry) {
        JSONObject styleObj = (JSONObject)currentRow.getStyles().get(entry.getKey());
        // Source columns are shifted right so that column 0 stays free for the error text.
        int cellIndex = countIndex(entry.getKey());
        SXSSFCell sxssfCell = getRow(sheet, currRowNum).createCell(cellIndex);
        CellStyle customCellStyle = getCellStyle(styleObj);
        if (customCellStyle != null) {
            sxssfCell.setCellStyle(customCellStyle);
        }
        // A non-blank fmt marks a numeric column: "12.50" is parsed through BigDecimal and stored
        // as 12.5, while text such as "abc" falls back to a string cell.
        String fmt = styleObj.getString("fmt");
        if (StringUtils.isNotBlank(fmt)) {
            try {
                // 存储数字值类型
                sxssfCell.setCellValue(new BigDecimal(entry.getValue()).doubleValue());
            } catch (NumberFormatException e) {
                sxssfCell.setCellValue(entry.getValue());
            }
        } else {
            sxssfCell.setCellValue(entry.getValue());
        }
    }

    /**
     * 设置日志
     * @return true有错误日志，才需要生成
     */
    protected boolean getLogStr(SXSSFSheet sheet, int currRowNum) {
        String logStr;
        String sheetName = sheet.getSheetName();
        // The logger key is the sheet name after the first '#', trimmed, so "A#b " gives "b". With
        // no '#', indexOf returns -1 and the whole name is used.
        String entityName = sheetName.substring(sheetName.indexOf('#') + 1).trim();
        ImportLogger logger = importLoggerMap.get(entityName);
        if (logger == null) {
            return false;
        }

        List<ImportLogger.ImportLog> logs = logger.getLogCache().get(currRowNum);
        if (logs != null && !logs.isEmpty()) {
            // For rows up to 5000, all log entries are joined with line separators.
            if (currRowNum <= ERR_ROW_COUNT) {
                StringBuilder sb = new StringBuilder();
                for (ImportLogger.ImportLog importLog : logs) {
                    sb.append(importLog).append(System.lineSeparator());
                    // Once the text passes 4000 characters, it is cut to exactly 4000 with "..."
                    // in the last three places and the loop stops.
                    if (sb.length() > 4000) {
                        sb.replace(3997, 4000, "...").setLength(4000);
                        break;
                    }
                }
                logStr = sb.toString();
            } else {
                logStr = ResManager.loadKDString("导入失败，请查日志分析。", "PolicyImportFailedSheetHandler_1", "hrmp-brm-business",
                    new Object[0]);
            }

            // The error goes into column 0 of the output row at cursorRow, which is where
            // handleWorkSheet will then write the row's data.
            SXSSFCell cell = getRow(sheet, cursorRow).createCell(0);
            JSONObject styleObj = new JSONObject();
            styleObj.put(COLOR, IndexedColors.RED.getIndex());
            cell.setCellStyle(getCellStyle(styleObj));
            cell.setCellValue(logStr);
            return true;
        }
        return false;
    }

    @Override
    public void endDocument() throws SAXException {
        super.endDocument();
        super.setInterrupt(false);
        Set<String> sheetNames = getSheetNames();
        // The current sheet is removed from the set from getSheetNames, and the file is built only
        // when no other sheet is left, so a multi-sheet workbook produces one file.
        sheetNames.remove(getSheetName());
        if (!sheetNames.isEmpty()) {
            return;
        }
        // 如果有多个sheet页，sheet页流向很多，控制错误数据文件生成时机。
        handleErrorFile();
    }

    protected void handleErrorFile() {
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            book.write(os);
            byte[] data = os.toByteArray();
            TempFileCache tempFile = CacheFactory.getCommonCacheFactory().getTempFileCache();
            LocalDate now = LocalDate.now();
            // The date suffix is month and day, so a run on March 5 gives "<list>_0305.xlsx".
            String name = ctx.getListName() + "_" + String.format(Locale.ROOT, "%02d%02d", now.getMonthValue(), now.getDayOfMonth()) + ".xlsx";
            // The character class strips ASCII and full-width punctuation and spaces from the
            // localized name; '.', '_' and '-' are not in it, so the ".xlsx" extension survives.
            String fileName = String.format(Locale.ROOT,
                    ResManager.loadKDString("导入失败_%s", "PolicyImportFailedSheetHandler_2", "hrmp-brm-business",
                        new Object[0]), name).replaceAll("[\n`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。， 、？]", "");
            // The bytes are first stored in the temp-file cache, and its stream is then re-read
            // for the permanent upload.
            String url = tempFile.saveAsUrl(fileName, data, data.length);
            RequestContext rc = RequestContext.getOrCreate();
            // A random UUID appended to the form id keeps the storage path unique for each run.
            String path = FileNameUtils.getExportFileName(rc.getTenantId(), rc.getAccountId(), ctx.getAppId(),
                ctx.getBillFormId() + UUID.randomUUID().toString(), fileName);
            FileItem fileItem = new FileItem(fileName, path, tempFile.getInputStream(url));
            url = service.upload(fileItem);
            importLogger.setErrFile(UrlService.getAttachmentFullUrl(url));
        } catch (Exception exp) {
            // Keeps the message of a KDBizException; any other failure gets a generic localized
            // message.
            throw new KDBizException(exp, new ErrorCode("", exp instanceof KDBizException ? exp.getMessage() :
                ResManager.loadKDString("错误数据文件生成失败，请查日志分析。", "PolicyImportFailedSheetHandler_3",
                    "hrmp-brm-business", new Object[0])));
        } finally {
            try {
                if (book != null) {
                    book.close();
                }
            } catch (IOException e) {
                LOG.error(e);
            }
            // These fields are cleared whether or not the upload succeeded, which frees the
            // workbook and ends the handler's use.
            ctx = null;
            sheets.clear();
            book = null;
            importLogger = null;
        }
    }

    protected SXSSFRow getRow(SXSSFSheet sheet, int rowIndex) {
        SXSSFRow row = sheet.getRow(rowIndex);

        if (row == null) {
            row = sheet.createRow(rowIndex);
        }

        return row;
    }

    protected CellStyle getCellStyle(JSONObject style) {
        // Missing fmt defaults to "@", Excel's text format. Absent keys print as "null" in the
        // key, so {"color":10} becomes "@_-_null_-_10_-_null".
        String defaultFmt = (String)style.getOrDefault("fmt", "@");
        String align = style.getString("align");

        Short backGround = style.getShort("bg");
        Short titleColor = style.getShort(COLOR);
        String styleStr =
            String.format(Locale.ROOT, "%s_-_%d_-_%d_-_%s", defaultFmt, backGround, titleColor, align);
        CellStyle customCellStyle = styles.get(styleStr);
        if (customCellStyle == null) {
            customCellStyle = getCellStyle(defaultFmt, backGround, titleColor, styleStr, styles, book);
        }

        return customCellStyle;
    }

    /**
     * 导入时是否生成了错误列
     */
    protected int countIndex(int index) {
        // 无错误列时，列序号后移一位
        if (hasErrorCol) {
            // When hasErrorCol is false, the index moves one column to the right.
            return index;
        }
        index++;
        return index;
    }

    public static CellStyle getCellStyle(String fmt, Short bg, Short color, String styleStr,
                                         Map<String, CellStyle> styles, SXSSFWorkbook book) {
        CellStyle cellStyle;
        // The new style is put into the cache before it is configured; the same instance is then
        // filled in.
        styles.put(styleStr, cellStyle = book.createCellStyle());
        cellStyle.setDataFormat(book.createDataFormat().getFormat(fmt));

        // Solid fill is applied only when a background is given, and a font is created only when a
        // color is given.
        if (bg != null) {
            cellStyle.setFillForegroundColor(bg);
            cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        }

        if (color != null) {
            Font font = book.createFont();
            font.setColor(color);
            cellStyle.setFont(font);
        }

        return cellStyle;
    }

}
