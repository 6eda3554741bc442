// Stand-in for the platform's file-name utility, written from its callers.
package kd.bos.util;

public class FileNameUtils {
    public static String getExportFileName(String tenantId, String accountId, String appId, String formId, String fileName) {
        return String.join("/", tenantId, accountId, appId, formId, fileName);
    }
}
