// Stand-in for the platform's import context, written from its callers: one record queue and one logger per
// imported file, the files parsed to the end, and progress feedback logged.
package kd.bos.form.plugin.impt;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ImportContext {
    private static final Log LOG = LogFactory.getLog(ImportContext.class);
    private final String appId;
    private final String billFormId;
    private final String listName;
    private final Map<String, LinkedBlockingQueue<ImportBillData>> dataQueues = new ConcurrentHashMap<>();
    private final Map<String, ImportLogger> loggers = new ConcurrentHashMap<>();
    private final Set<String> resolved = ConcurrentHashMap.newKeySet();

    public ImportContext(String appId, String billFormId, String listName) {
        this.appId = appId;
        this.billFormId = billFormId;
        this.listName = listName;
    }

    public LinkedBlockingQueue<ImportBillData> getDataQueue(String url) {
        return dataQueues.computeIfAbsent(url, key -> new LinkedBlockingQueue<>());
    }

    public ImportLogger getLogger(String url) {
        return loggers.computeIfAbsent(url, key -> new ImportLogger());
    }

    public void setResolveComplete(String url) {
        resolved.add(url);
    }

    public boolean isResolveComplete(String url) {
        return resolved.contains(url);
    }

    public void feedbackProgress(int progress, ImportLogger logger, Object data) {
        LOG.info("import progress {}, logged rows {}", progress, logger.getLogCache().size());
    }

    public String getAppId() {
        return appId;
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getListName() {
        return listName;
    }
}
