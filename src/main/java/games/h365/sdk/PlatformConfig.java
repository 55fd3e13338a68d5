/*
 * The game's identity on the platform, fixed at construction. H365SDK fills it with the vendor id
 * as merchantId, the game id as serviceId and the package name as channel, with isHideLogo false.
 * serviceId also keys the SDK config's analytics switches.
 */
package games.h365.sdk;

public class PlatformConfig {
    private String platformName;
    private String merchantId;
    private String serviceId;
    private String channel;
    private boolean isHideLogo;

    public PlatformConfig(String platformName, String merchantId, String serviceId, String channel, boolean isHideLogo) {
        this.platformName = platformName;
        this.merchantId = merchantId;
        this.serviceId = serviceId;
        this.channel = channel;
        this.isHideLogo = isHideLogo;
    }

    public String getPlatformName() {
        return platformName;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getChannel() {
        return channel;
    }

    public boolean getIsHideLogo() {
        return isHideLogo;
    }
}
