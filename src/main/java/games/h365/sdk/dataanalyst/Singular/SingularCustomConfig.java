/*
 * Holds the three ids with no accessors; Gson reads the private fields directly and uses their
 * names as JSON keys.
 */
package games.h365.sdk.dataanalyst.Singular;

/**
 * The device ids given to Singular (serialised with Gson as the advertising id).
 */
public class SingularCustomConfig {
    private String ssaId;
    private String gaid;
    private String appSetId;

    public SingularCustomConfig(String ssaId, String gaid, String appSetId) {
        this.ssaId = ssaId;
        this.gaid = gaid;
        this.appSetId = appSetId;
    }
}
