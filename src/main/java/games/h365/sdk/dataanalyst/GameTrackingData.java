/*
 * There are no getters or setters, so the fields never change after construction and are reached
 * only through Gson's reflection.
 */
package games.h365.sdk.dataanalyst;

/**
 * The game's identity in tracking events (serialised with Gson).
 */
public class GameTrackingData {
    private String os;
    private String serviceId;
    private String channel;
    private String userSn;

    public GameTrackingData(String os, String serviceId, String channel, String userSn) {
        this.os = os;
        this.serviceId = serviceId;
        this.channel = channel;
        this.userSn = userSn;
    }
}
