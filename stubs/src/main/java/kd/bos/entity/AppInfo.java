// Host platform stand-in: an app's metadata: its id, number and database route (setting
// "app.NUMBER.dbroute", default "aidb").
package kd.bos.entity;

public class AppInfo {
    private final String appId;
    private final String number;

    public AppInfo(String appId, String number) {
        this.appId = appId;
        this.number = number;
    }

    public String getAppId() {
        return appId;
    }

    public String getId() {
        return appId;
    }

    public String getNumber() {
        return number;
    }

    public String getDbRoute() {
        return System.getProperty("app." + number + ".dbroute", "aidb");
    }
}
