// Stand-in for the platform's resource manager, written from its callers: gives back the Chinese text itself.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String key, String resource, Object... params) {
        return text;
    }
}
