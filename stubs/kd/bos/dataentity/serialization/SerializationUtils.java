// Stand-in for the platform's JSON serialization, written from its callers, on fastjson.
package kd.bos.dataentity.serialization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    /**
     * Maps in the list come back as LinkedHashMap, keeping the JSON order, as the callers read them.
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> fromJsonStringToList(String json, Class<? super T> clazz) {
        Class<?> itemClass = clazz == Map.class ? LinkedHashMap.class : clazz;
        return (List<T>) JSON.parseArray(json, itemClass);
    }
}
