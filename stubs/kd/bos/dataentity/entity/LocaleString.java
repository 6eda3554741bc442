// Stand-in for the platform's multi-language string, written from its callers.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class LocaleString extends HashMap<String, String> {
    public LocaleString(String value) {
        put(Lang.get().name(), value);
    }

    private LocaleString() {
    }

    public static LocaleString fromMap(Map<String, ?> map) {
        LocaleString localeString = new LocaleString();
        if (map != null) {
            map.forEach((lang, value) -> localeString.put(lang, value == null ? null : value.toString()));
        }
        return localeString;
    }

    public String getLocaleValue() {
        String value = get(Lang.get().name());
        return value != null ? value : get("zh_CN");
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
