/* Stand-in of the platform's AppMetadataCache: an app's id is its number. */
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String number) {
        return new AppInfo(number);
    }
}
