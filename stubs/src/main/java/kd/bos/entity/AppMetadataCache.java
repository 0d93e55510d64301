/* Stand-in for the host class kd.bos.entity.AppMetadataCache: applications by number. */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appNumber) {
        return new AppInfo(appNumber);
    }
}
