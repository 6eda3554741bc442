// Stand-in for the platform's import sheet handler, written from its callers. read drives a handler over an
// .xlsx: each row of each sheet goes to handleRow, and each sheet ends with endDocument.
package kd.bos.impt;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSONObject;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.xml.sax.SAXException;

public abstract class SheetHandler {
    private final Set<String> sheetNames = new LinkedHashSet<>();
    private String sheetName;
    private boolean interrupt;

    public abstract void handleRow(ParsedRow row);

    public void endDocument() throws SAXException {
    }

    public String getSheetName() {
        return sheetName;
    }

    public Set<String> getSheetNames() {
        return sheetNames;
    }

    public void setInterrupt(boolean interrupt) {
        this.interrupt = interrupt;
    }

    public void read(InputStream xlsx) throws IOException, SAXException {
        DataFormatter formatter = new DataFormatter();
        try (XSSFWorkbook book = new XSSFWorkbook(xlsx)) {
            book.forEach(sheet -> sheetNames.add(sheet.getSheetName()));
            for (Sheet sheet : book) {
                if (interrupt) {
                    break;
                }
                sheetName = sheet.getSheetName();
                for (Row row : sheet) {
                    Map<Integer, String> data = new TreeMap<>();
                    Map<Integer, JSONObject> styles = new TreeMap<>();
                    for (Cell cell : row) {
                        if (cell.getCellType() == CellType.BLANK) {
                            continue;
                        }
                        JSONObject style = new JSONObject();
                        if (cell.getCellType() == CellType.NUMERIC) {
                            style.put("fmt", cell.getCellStyle().getDataFormatString());
                        }
                        data.put(cell.getColumnIndex(), formatter.formatCellValue(cell));
                        styles.put(cell.getColumnIndex(), style);
                    }
                    handleRow(new ParsedRow(row.getRowNum(), sheetName, data, styles));
                }
                endDocument();
            }
        }
    }

    public static class ParsedRow {
        private final int rowNum;
        private final String sheetName;
        private final Map<Integer, String> data;
        private final Map<Integer, JSONObject> styles;

        public ParsedRow(int rowNum, String sheetName, Map<Integer, String> data, Map<Integer, JSONObject> styles) {
            this.rowNum = rowNum;
            this.sheetName = sheetName;
            this.data = data;
            this.styles = styles;
        }

        public int getRowNum() {
            return rowNum;
        }

        public String getSheetName() {
            return sheetName;
        }

        public Map<Integer, String> getData() {
            return data;
        }

        public Map<Integer, JSONObject> getStyles() {
            return styles;
        }
    }
}
