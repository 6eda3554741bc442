// Stand-in for the platform's import logger, written from its callers: logs by row, total, error file, deleted rows.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {
    private final Map<Integer, List<ImportLog>> logCache = new TreeMap<>();
    private final List<int[]> delRows = new ArrayList<>();
    private int total;
    private String errFile;

    public Map<Integer, List<ImportLog>> getLogCache() {
        return logCache;
    }

    public List<int[]> getDelRows() {
        return delRows;
    }

    public void setRowIndex(int rowIndex) {
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getTotal() {
        return total;
    }

    public void setErrFile(String errFile) {
        this.errFile = errFile;
    }

    public String getErrFile() {
        return errFile;
    }

    public static class ImportLog {
        private final String message;

        public ImportLog(String message) {
            this.message = message;
        }

        @Override
        public String toString() {
            return message;
        }
    }
}
