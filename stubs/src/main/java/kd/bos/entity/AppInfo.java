/* Stand-in for the host class kd.bos.entity.AppInfo: an application's number and id (the same text in the stand-in). */
package kd.bos.entity;

public class AppInfo {

    private final String number;

    public AppInfo(String number) {
        this.number = number;
    }

    public String getId() {
        return number;
    }

    public String getAppId() {
        return number;
    }

    public String getNumber() {
        return number;
    }
}
