// Stand-in for the platform's broadcast service, written from its callers: no other node exists here, so each
// message is logged and kept in MESSAGES.
package kd.bos.mq.broadcast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BroadcastService {
    private static final Log LOG = LogFactory.getLog(BroadcastService.class);
    public static final List<Message> MESSAGES = new CopyOnWriteArrayList<>();

    public static void broadcastMessageWithApp(String appId, String className, String methodName, Object[] params) {
        Message message = new Message(appId, className, methodName, params);
        MESSAGES.add(message);
        LOG.info("broadcast {}", message);
    }

    public record Message(String appId, String className, String methodName, Object[] params) {
        @Override
        public String toString() {
            return appId + " " + className + "." + methodName + Arrays.deepToString(params);
        }
    }
}
