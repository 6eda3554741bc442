// Stand-in for the platform's micro-service helper, written from its callers: the remote app ("bree") is not
// here, so each call is logged, kept in CALLS and answered with null.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class HRMServiceHelper {
    private static final Log LOG = LogFactory.getLog(HRMServiceHelper.class);
    public static final List<Call> CALLS = new CopyOnWriteArrayList<>();

    public static Object invokeHRMPService(String appId, String serviceName, String methodName, Object[] params) {
        Call call = new Call(appId, serviceName, methodName, params);
        CALLS.add(call);
        LOG.info("invoke {}", call);
        return null;
    }

    public record Call(String appId, String serviceName, String methodName, Object[] params) {
        @Override
        public String toString() {
            return appId + " " + serviceName + "." + methodName + Arrays.deepToString(params);
        }
    }
}
