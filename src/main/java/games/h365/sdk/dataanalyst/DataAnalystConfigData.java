/*
 * Three strings fixed at construction, apart from the advertising id.
 */
package games.h365.sdk.dataanalyst;

/**
 * Device and app data sent as the metaData of custom event records (serialised with Gson).
 */
public class DataAnalystConfigData {
    private String advertisingId;
    private String appId;
    private String appVersionName;

    public DataAnalystConfigData(String advertisingId, String appId, String appVersionName) {
        this.advertisingId = advertisingId;
        this.appId = appId;
        this.appVersionName = appVersionName;
    }

    /**
     * The only mutable field, so the same object can be reused with a new advertising id.
     */
    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }
}
