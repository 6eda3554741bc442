/*
 * Checks the decision-table Excel export: a header of two rows, first the condition and result
 * group captions and then each parameter's caption with its operator, followed by one row per body
 * entry. The expected cells show organization ids rendered as number|name pairs and enum values
 * rendered as names from the scene's input-parameter combo. The @BeforeClass seed stores that
 * organization and scene, and both tests depend on it. Each test reads back the generated workbook
 * through the URL the service returns and inspects the first sheet.
 */
package kd.hr.brm.business.service.export;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.hr.ruleengine.infos.DecisionTableHeadInfo;
import kd.hr.brm.BrmTestData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

public class DecisionTableExcelTest {
    /**
     * Two condition parameters (an org-valued department and the enum grade) and one result
     * parameter; their ids 11, 12 and 21 are the keys the body cells use. The expected header
     * shows the grade column under its displayName, not its name.
     */
    private static final String HEAD = "{\"conditionParams\":["
            + "{\"id\":11,\"number\":\"emp.hrpi_employee.dept.id\",\"name\":\"部门\",\"type\":\"dynamicObject\",\"opt\":{\"value\":\"==\",\"name\":\"等于\"}},"
            + "{\"id\":12,\"number\":\"grade\",\"name\":\"grade\",\"displayName\":\"等级\",\"type\":\"enum\",\"opt\":{\"value\":\"==\",\"name\":\"等于\"}}],"
            + "\"resultParams\":[{\"id\":21,\"number\":\"level\",\"name\":\"级别\",\"type\":\"string\"}]}";

    @BeforeClass
    public static void seed() {
        // Runs the shared seed before adding records of its own, so its base records exist when
        // the export looks up ids.
        BrmTestData.seed();
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper("bos_org");
        DynamicObject org = orgHelper.generateEmptyDynamicObject();
        org.set("id", 7140001L);
        org.set("number", "XL_ORG2");
        org.set("name", "分部");
        orgHelper.saveOne(org);
        HRBaseServiceHelper sceneHelper = new HRBaseServiceHelper("brm_scene");
        DynamicObject scene = sceneHelper.generateEmptyDynamicObject();
        // The id must match the string "7140" passed as sceneId in the task, since that is how the
        // export finds the enum combo.
        scene.set("id", 7140L);
        scene.set("number", "xl_scene");
        DynamicObject grade = sceneHelper.generateEmptyEntryDynamicObject("sceneinputparams");
        grade.set("inputnumber", "grade");
        grade.set("inputparamstype", "enum");
        // Maps enum values H and L to display names; the export test expects "H,L" in the body to
        // come out as these names, in the same order.
        grade.set("inputcombo", "[{\"name\":{\"zh_CN\":\"高级\"},\"value\":\"H\"},{\"name\":{\"zh_CN\":\"低级\"},\"value\":\"L\"}]");
        scene.getDynamicObjectCollection("sceneinputparams").add(grade);
        sceneHelper.saveOne(scene);
    }

    @Test
    public void exportWritesHeadAndRowsWithNumbersAndEnumNames() throws Exception {
        Map<String, Object> task = new HashMap<>();
        task.put("sceneId", "7140");
        task.put("decisionTabHeadInfo", HEAD);
        // Row one holds two org ids and two enum values; row two has an empty org value, which the
        // assertions expect to produce an empty cell.
        task.put("decisionTabDataInfo", "[{\"conditionValue\":{"
                + "\"11\":{\"type\":\"dynamicObject\",\"value\":\"100000,7140001\",\"displayValue\":\"集团,分部\"},"
                + "\"12\":{\"type\":\"enum\",\"value\":\"H,L\"}},"
                + "\"resultValue\":{\"21\":{\"type\":\"string\",\"value\":\"A\"}}},"
                + "{\"conditionValue\":{\"11\":{\"type\":\"dynamicObject\",\"value\":\"\"},\"12\":{\"type\":\"enum\",\"value\":\"L\"}},"
                + "\"resultValue\":{\"21\":{\"type\":\"string\",\"value\":\"B\"}}}]");
        DecisionTableExportService service = new DecisionTableExportService();
        // The first argument is null; the result is read only from
        // getCustomdata().get("exportUrl").
        service.execute(null, task);

        Sheet sheet = read((String) service.getCustomdata().get("exportUrl"));
        // Only the first column of each group carries a caption, so the second condition column
        // reads as empty.
        Assert.assertEquals(List.of("条件", "", "结果"), cells(sheet, 0));
        Assert.assertEquals(List.of("部门【等于】", "等级【等于】", "级别"), cells(sheet, 1));
        Assert.assertEquals(List.of("ORG01|集团,XL_ORG2|分部", "高级,低级", "A"), cells(sheet, 2));
        Assert.assertEquals(List.of("", "低级", "B"), cells(sheet, 3));
        // getLastRowNum is zero-based, so 3 means exactly the two header rows plus the two data
        // rows.
        Assert.assertEquals(3, sheet.getLastRowNum());
    }

    @Test
    public void templateHoldsTheHeadOnly() throws Exception {
        DecisionTableHeadInfo head = JSON.parseObject(HEAD, DecisionTableHeadInfo.class);
        String url = new DecisionTableExportService().getTemplateURL(head.getConditionParams(), head.getResultParams());

        Sheet sheet = read(url);
        Assert.assertEquals(List.of("部门【等于】", "等级【等于】", "级别"), cells(sheet, 1));
        // A value of 1 means the template holds the two header rows and no data rows.
        Assert.assertEquals(1, sheet.getLastRowNum());
    }

    private static Sheet read(String url) throws Exception {
        try (InputStream in = URI.create(url).toURL().openStream(); XSSFWorkbook book = new XSSFWorkbook(in)) {
            return book.getSheetAt(0);
        }
    }

    private static List<String> cells(Sheet sheet, int row) {
        // A missing cell is read as "" so absent and empty cells compare the same; only the first
        // three columns are checked.
        return List.of(0, 1, 2).stream().map(col -> sheet.getRow(row).getCell(col) == null ? ""
                : sheet.getRow(row).getCell(col).getStringCellValue()).toList();
    }
}
