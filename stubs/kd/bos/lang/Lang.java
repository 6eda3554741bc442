// Stand-in for the platform's language enum, written from its callers; the current language is zh_CN.
package kd.bos.lang;

public enum Lang {
    zh_CN, zh_TW;

    public static Lang get() {
        return zh_CN;
    }
}
