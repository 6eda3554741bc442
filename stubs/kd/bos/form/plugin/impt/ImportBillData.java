// Stand-in for the platform's import record, written from its callers.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final JSONObject data;
    private final int endIndex;

    public ImportBillData(JSONObject data, int startIndex, int endIndex) {
        this.data = data;
        this.endIndex = endIndex;
    }

    public JSONObject getData() {
        return data;
    }

    public int getEndIndex() {
        return endIndex;
    }
}
