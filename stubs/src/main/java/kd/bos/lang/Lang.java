/* Stand-in for the host class kd.bos.lang.Lang: the current language. */
package kd.bos.lang;

public enum Lang {
    zh_CN;

    public static Lang get() {
        // This stub always gives zh_CN, whereas the host Lang gives the language of the current
        // context.
        return zh_CN;
    }
}
