// Stand-in for the platform's rule-engine format helper, written from its callers in this project.
package kd.bos.ext.hr.ruleengine.utils;

public class FormatUtil {

    /**
     * Parameter code under which a rule condition or result refers to a target (indicator).
     */
    public static String getTargetMapKey(String targetId) {
        return "target_" + targetId;
    }
}
