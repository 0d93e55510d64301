/* Stand-in for the host class kd.bos.dataentity.resource.ResManager: returns the given text, formatted with its arguments. */
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        // This stub ignores key and project and returns the given text, while the host looks the
        // text up by them for the current language.
        if (args == null || args.length == 0) {
            return text;
        }
        return String.format(text, args);
    }
}
