// Stand-in for the platform's scheduled task, written from its callers: the fed-back result is kept.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private Map<String, Object> customdata;

    public abstract void execute(RequestContext requestContext, Map<String, Object> map) throws KDException;

    public void feedbackCustomdata(Map<String, Object> customdata) {
        this.customdata = customdata;
    }

    public Map<String, Object> getCustomdata() {
        return customdata;
    }
}
