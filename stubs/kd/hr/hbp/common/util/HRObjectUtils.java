// Stand-in for the HR base object utilities, written from their callers: a deep copy through JSON.
package kd.hr.hbp.common.util;

import com.alibaba.fastjson.JSON;

public class HRObjectUtils {
    @SuppressWarnings("unchecked")
    public static <T> T clone(T obj) {
        return obj == null ? null : (T) JSON.parseObject(JSON.toJSONString(obj), obj.getClass());
    }
}
