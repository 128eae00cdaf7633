/* Stand-in of the platform's EntityMetadataCache: every entity belongs to the app of the form that the runner opened. */
package kd.bos.entity;

public class EntityMetadataCache {

    private static String appId;

    public static void setAppId(String id) {
        appId = id;
    }

    public static MainEntityType getDataEntityType(String number) {
        return new MainEntityType(number, appId);
    }
}
