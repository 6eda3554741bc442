/*
 * Tests the policy import path in three parts: DecisionTabImportUtil rewriting number|name cell
 * text into ids and display names and collecting numbers it cannot find, PolicyImportSheetHandler
 * reading a workbook of several sheets into the context's data queue, and
 * PolicyImportFailedSheetHandler writing rows that have logged errors into an uploaded error
 * workbook. Each sheet is named caption#entity, with field keys in row 0, captions in row 1 and
 * data from row 2. The xlsx helper builds these workbooks in memory. The seed stores admin orgs
 * and xl_hisorg records in both current and non-current versions, and the not-found assertions
 * rely on that.
 */
package kd.hr.brm.business.service.impt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.ext.hr.ruleengine.infos.DecisionConditionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionParamInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableBodyInfo;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableInfo;
import kd.bos.fileservice.FileService;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.hr.brm.BrmTestData;
import kd.hr.brm.common.model.DecisionTabBaseData;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class PolicyImportTest {
    /**
     * The handlers key their loggers and queued records by the entity part after '#', here
     * brm_policy_edit.
     */
    private static final String POLICY_SHEET = "策略#brm_policy_edit";
    /**
     * Each inner array starts with the zero-based row index; the remaining entries are the cells
     * from column 0 onward. Double entries become numeric cells, and the two name.* columns are
     * expected to merge into a single multilingual list.
     */
    private static final Object[][] POLICY_ROWS = {{0, "number", "name.zh_CN", "name.en_US", "amount"},
            {1, "编码", "名称(中文)", "名称(英文)", "金额"}, {2, "XP1", "策略一", "P one", 1.5},
            {3, "XP2", "策略二", "P two", 12.5}, {4, "XP3", "策略三", "P three", 3.0}};
    private static final Object[][] RULE_ROWS = {{0, "rulenumber"}, {1, "规则编码"}, {2, "XR1"}};

    @BeforeClass
    public static void seed() {
        BrmTestData.seed();
        BrmTestData.registerOrgSchema();
        // XL_AO1 is a current version with a structnumber and should resolve. XL_AO_OLD is not
        // current and is expected to be reported as not found. XL_AO2 serves the minOrgFirst
        // condition.
        BrmTestData.save("haos_adminorghrf7", "id", 7150001L, "number", "XL_AO1", "name", "行政一部",
                "iscurrentversion", true, "structnumber", "01!XL_AO1");
        BrmTestData.save("haos_adminorghrf7", "id", 7150002L, "number", "XL_AO_OLD", "iscurrentversion", false);
        BrmTestData.save("haos_adminorghrf7", "id", 7150003L, "number", "XL_AO2", "iscurrentversion", true,
                "structnumber", "01!XL_AO2");
        // A current and a non-current version, so the result parameter resolves XL_H1 and reports
        // XL_H_OLD.
        BrmTestData.save("xl_hisorg", "id", 7150011L, "number", "XL_H1", "name", "新版", "iscurrentversion", true);
        BrmTestData.save("xl_hisorg", "id", 7150012L, "number", "XL_H_OLD", "iscurrentversion", false);
    }

    @Test
    public void importedTableNumbersBecomeIdsAndNames() {
        // Condition 11 mixes a known org number (ORG01) with an unknown one. Condition 13 is an
        // admin-org cell using is_or_isSub with one current, one missing and one non-current
        // number. Condition 14 holds enum names, and condition 15 sets minOrgFirst. Result 21 is
        // basedata.
        DecisionTableInfo table = JSON.parseObject("{\"tableHead\":{\"conditionParams\":["
                + "{\"id\":11,\"number\":\"emp.xl_emp.dept.id\",\"type\":\"dynamicObject\",\"opt\":{\"value\":\"==\"}},"
                + "{\"id\":13,\"number\":\"emp.xl_emp.aorg.id\",\"type\":\"dynamicObject\",\"opt\":{\"value\":\"is_or_isSub\"}},"
                + "{\"id\":14,\"number\":\"grade\",\"type\":\"enum\",\"opt\":{\"value\":\"==\"}},"
                + "{\"id\":15,\"number\":\"emp.xl_emp.aorg.id\",\"type\":\"dynamicObject\",\"minOrgFirst\":true,\"opt\":{\"value\":\"==\"}}],"
                + "\"resultParams\":[{\"id\":21,\"number\":\"emp.xl_emp.hisorg.id\",\"type\":\"basedata\"}]},"
                + "\"tableBody\":[{\"conditionValue\":{\"11\":{\"type\":\"dynamicObject\",\"value\":\"ORG01,XL_NOPE|无\"},"
                + "\"13\":{\"type\":\"dynamicObject\",\"value\":\"XL_AO1|行政一部,XL_AO_GONE|无,XL_AO_OLD|旧行政部\",\"opt\":\"is_or_isSub\"},"
                + "\"14\":{\"type\":\"enum\",\"value\":\"高级,未知\"},\"15\":{\"type\":\"dynamicObject\",\"value\":\"XL_AO2\",\"opt\":\"==\"}},"
                + "\"resultValue\":{\"21\":{\"type\":\"basedata\",\"value\":\"XL_H1|新版,XL_H_OLD|旧版\"}}}]}", DecisionTableInfo.class);
        Map<String, DecisionConditionParamInfo> conditionHeads = new HashMap<>();
        Map<String, DecisionParamInfo> resultHeads = new HashMap<>();
        // Splits the head into maps keyed by parameter id as a string, so body cell keys such as
        // "11" can find their parameter.
        DecisionTabImportUtil.transferHeadMapData(table.getTableHead(), conditionHeads, resultHeads);
        Map<String, Set<DecisionTabBaseData>> baseDataMap = new HashMap<>();
        Set<DecisionTabBaseData> adminOrgs = new HashSet<>();
        DecisionTableBodyInfo body = table.getTableBody().get(0);
        // Collects the numbers referenced by each cell. Admin orgs go into their own set and other
        // base data into baseDataMap, so the two are queried separately below.
        body.getConditionValue().forEach((id, cell) ->
                DecisionTabImportUtil.handleBaseData(conditionHeads.get(id), cell.get("value"), baseDataMap, adminOrgs));
        body.getResultValue().forEach((id, cell) ->
                DecisionTabImportUtil.handleBaseData(resultHeads.get(id), cell.get("value"), baseDataMap, adminOrgs));
        Map<String, DecisionTabBaseData> parsed = new HashMap<>();
        Map<String, Set<String>> notFound = new HashMap<>();
        // Both queries fill parsed and notFound before transferNumToId rewrites the cells. That
        // rewrite reads only parsed, so it has to run after both queries.
        DecisionTabImportUtil.queryAdminOrgs(adminOrgs, parsed, notFound);
        DecisionTabImportUtil.queryBaseDataIds(baseDataMap, parsed, notFound);
        DecisionTabImportUtil.transferNumToId(table, parsed);
        Map<String, String> grade = body.getConditionValue().get("14");
        // handleEnum takes the combo JSON, the cell's current text and the cell map, which it
        // updates in place.
        DecisionTabImportUtil.handleEnum("[{\"name\":{\"zh_CN\":\"高级\"},\"value\":\"H\"},{\"name\":{\"zh_CN\":\"低级\"},\"value\":\"L\"}]",
                grade.get("value"), grade);

        // Non-current versions (XL_AO_OLD, XL_H_OLD) are reported exactly like numbers that do not
        // exist, and the report is grouped by entity.
        Assert.assertEquals(Map.of("bos_org", Set.of("XL_NOPE"), "haos_adminorghrf7", Set.of("XL_AO_GONE", "XL_AO_OLD"),
                "xl_hisorg", Set.of("XL_H_OLD")), notFound);
        Map<String, String> dept = body.getConditionValue().get("11");
        // An unresolved entry keeps its position as the text "null" in both value and
        // displayValue, so "ORG01,XL_NOPE|..." becomes "100000,null".
        Assert.assertEquals(List.of("100000,null", "集团,null"), List.of(dept.get("value"), dept.get("displayValue")));
        Map<String, String> adminOrg = body.getConditionValue().get("13");
        // For an is_or_isSub admin org, value and objectNumber take the structnumber and objectId
        // takes the record id. The two unresolved entries of the three become null in every field.
        Assert.assertEquals(List.of("01!XL_AO1,null,null", "7150001,null,null", "01!XL_AO1,null,null", "行政一部,null,null"), List.of(adminOrg.get("value"),
                adminOrg.get("objectId"), adminOrg.get("objectNumber"), adminOrg.get("displayValue")));
        Map<String, String> nearestOrg = body.getConditionValue().get("15");
        // A minOrgFirst condition with == is also given the structnumber as its value and the id
        // as its objectId.
        Assert.assertEquals(List.of("01!XL_AO2", "7150003"), List.of(nearestOrg.get("value"), nearestOrg.get("objectId")));
        Map<String, String> hisOrg = body.getResultValue().get("21");
        Assert.assertEquals(List.of("7150011,null", "新版,null"), List.of(hisOrg.get("value"), hisOrg.get("displayValue")));
        // Of the two names, only the known one maps to its value H; the unknown name is dropped.
        Assert.assertEquals("H", grade.get("value"));
    }

    @Test
    public void goodRowsAreQueuedPerSheetAndTheFileIsResolved() throws Exception {
        ImportContext ctx = new ImportContext("brm", "brm_policy_edit", "策略");
        // A random key keeps this context's logger and data queue apart from any other run.
        String url = UUID.randomUUID().toString();
        // Row 3 (XP2) is pre-logged as failed, so the handler must leave it out of the queue.
        ctx.getLogger(url).getLogCache().put(3, List.of(new ImportLogger.ImportLog("编码重复")));
        Map<String, ImportLogger> loggers = new HashMap<>();
        new PolicyImportSheetHandler(ctx, url, loggers).read(xlsx(POLICY_SHEET, POLICY_ROWS, "规则#brm_ruledesign", RULE_ROWS));

        // XP1 and XP3 are expected from the policy sheet and XR1 from the rule sheet, each tagged
        // with its row number and sheet entity. Numeric amounts arrive as text, with 3.0 written
        // as "3" and 1.5 as "1.5".
        List<?> records = ctx.getDataQueue(url).stream().map(ImportBillData::getData).toList();
        Assert.assertEquals(new ArrayList<>(JSON.parseArray("["
                + "{\"data\":{\"number\":\"XP1\",\"name\":[{\"lan\":\"zh_CN\",\"value\":\"策略一\"},"
                + "{\"lan\":\"en_US\",\"value\":\"P one\"}],\"amount\":\"1.5\"},\"rownum\":2,\"sheetNum\":\"brm_policy_edit\"},"
                + "{\"data\":{\"number\":\"XP3\",\"name\":[{\"lan\":\"zh_CN\",\"value\":\"策略三\"},"
                + "{\"lan\":\"en_US\",\"value\":\"P three\"}],\"amount\":\"3\"},\"rownum\":4,\"sheetNum\":\"brm_policy_edit\"},"
                + "{\"data\":{\"rulenumber\":\"XR1\"},\"rownum\":2,\"sheetNum\":\"brm_ruledesign\"}]")), records);
        // The totals count every data row read, including the failed XP2 row: 3 for policies and 1
        // for rules.
        Assert.assertEquals(3, loggers.get("brm_policy_edit").getTotal());
        Assert.assertEquals(1, loggers.get("brm_ruledesign").getTotal());
        Assert.assertTrue(ctx.isResolveComplete(url));
    }

    @Test
    public void failedRowsGoToAnUploadedErrorFile() throws Exception {
        // policyLogger marks row 3 as failed. fileLogger receives the error workbook's URL through
        // getErrFile.
        ImportLogger policyLogger = new ImportLogger();
        policyLogger.getLogCache().put(3, List.of(new ImportLogger.ImportLog("编码重复")));
        ImportLogger fileLogger = new ImportLogger();
        new PolicyImportFailedSheetHandler(new ImportContext("brm", "brm_policy_edit", "策略"), fileLogger, new FileService(),
                Map.of("brm_policy_edit", policyLogger, "brm_ruledesign", new ImportLogger()))
                .read(xlsx(POLICY_SHEET, POLICY_ROWS, "规则#brm_ruledesign", RULE_ROWS));

        try (XSSFWorkbook book = read(fileLogger.getErrFile())) {
            Sheet sheet = book.getSheet(POLICY_SHEET);
            // Row 0 keeps the field keys unchanged, while row 1 gains an error-reason caption in
            // front. Each failed row is shifted one column right, with its messages in column 0,
            // each followed by the line separator.
            Assert.assertEquals(List.of("number", "name.zh_CN", "name.en_US", "amount"), values(sheet.getRow(0)));
            Assert.assertEquals(List.of("错误原因", "编码", "名称(中文)", "名称(英文)", "金额"), values(sheet.getRow(1)));
            Assert.assertEquals(List.of("编码重复" + System.lineSeparator(), "XP2", "策略二", "P two", 12.5), values(sheet.getRow(2)));
            // The code stays a string cell while the amount stays numeric (12.5), so cell types
            // survive the copy.
            Assert.assertEquals("XP2", sheet.getRow(2).getCell(1).getStringCellValue());
            Assert.assertEquals(2, sheet.getLastRowNum());
            // The rule sheet has no logged errors, so only its two header rows are copied.
            Assert.assertEquals(1, book.getSheet("规则#brm_ruledesign").getLastRowNum());
        }
    }

    @Test
    public void longAndLateErrorTextsAreShortened() throws Exception {
        ImportLogger logger = new ImportLogger();
        // Two messages of 3000 characters each exceed the 4000-character limit. The expected text
        // is cut to 4000 characters in total, the last three of which are "...".
        String part = "错".repeat(3000);
        logger.getLogCache().put(2, List.of(new ImportLogger.ImportLog(part), new ImportLogger.ImportLog(part)));
        // A row this late is expected to get a fixed generic message in column 0 instead of its
        // own logged text.
        logger.getLogCache().put(5001, List.of(new ImportLogger.ImportLog("第5001行错误")));
        ImportLogger fileLogger = new ImportLogger();
        new PolicyImportFailedSheetHandler(new ImportContext("brm", "xl_big", "大表"), fileLogger, new FileService(),
                Map.of("xl_big", logger)).read(xlsx("大#xl_big", new Object[][]{{0, "number"}, {1, "编码"}, {2, "B1"}, {5001, "B2"}}));

        try (XSSFWorkbook book = read(fileLogger.getErrFile())) {
            String longText = (String) values(book.getSheetAt(0).getRow(2)).get(0);
            Assert.assertEquals(4000, longText.length());
            Assert.assertTrue(longText.endsWith("错..."));
            // Row 5001 lands at sheet row 3, right after the first failed row, so failed rows are
            // written one after another.
            Assert.assertEquals(List.of("导入失败，请查日志分析。", "B2"), values(book.getSheetAt(0).getRow(3)));
        }
    }

    /**
     * Arguments alternate between a sheet name and its Object[][] rows, which is why the loop
     * steps by two.
     */
    private static InputStream xlsx(Object... sheets) throws Exception {
        try (XSSFWorkbook book = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int s = 0; s < sheets.length; s += 2) {
                Sheet sheet = book.createSheet((String) sheets[s]);
                for (Object[] cells : (Object[][]) sheets[s + 1]) {
                    Row row = sheet.createRow((Integer) cells[0]);
                    for (int c = 1; c < cells.length; c++) {
                        // Double values become numeric cells; every other value is cast to String.
                        if (cells[c] instanceof Double) {
                            row.createCell(c - 1).setCellValue((Double) cells[c]);
                        } else {
                            row.createCell(c - 1).setCellValue((String) cells[c]);
                        }
                    }
                }
            }
            book.write(out);
            return new ByteArrayInputStream(out.toByteArray());
        }
    }

    /**
     * The caller owns the returned workbook and closes it with try-with-resources.
     */
    private static XSSFWorkbook read(String url) throws Exception {
        try (InputStream in = URI.create(url).toURL().openStream()) {
            return new XSSFWorkbook(in);
        }
    }

    /**
     * Numeric cells are added as Double and empty string cells are skipped, so later values move
     * left and the list holds only the cells that carry content.
     */
    private static List<Object> values(Row row) {
        List<Object> values = new ArrayList<>();
        for (Cell cell : row) {
            if (cell.getCellType() == CellType.NUMERIC) {
                values.add(cell.getNumericCellValue());
            } else if (!cell.getStringCellValue().isEmpty()) {
                values.add(cell.getStringCellValue());
            }
        }
        return values;
    }
}
