/*
 * Domains of one resolved environment, handed to H365SDK once the domain search succeeds. H365SDK
 * sends login to loginDomain, and logout, token validation and payments to apiDomain.
 */
package games.h365.sdk;

public class PlatformEnvironment {
    public enum Environment {
        PRODUCTION,
        SANDBOX
    }

    private Environment environment;
    private String f2eDomain;
    private String apiDomain;
    private String loginDomain;

    public PlatformEnvironment(Environment environment, String f2eDomain, String apiDomain, String loginDomain) {
        this.environment = environment;
        this.f2eDomain = f2eDomain;
        this.apiDomain = apiDomain;
        this.loginDomain = loginDomain;
    }

    /**
     * A null environment counts as not sandbox.
     */
    public boolean isSandbox() {
        return environment == Environment.SANDBOX;
    }

    public String getF2EDomain() {
        return f2eDomain;
    }

    public String getApiDomain() {
        return apiDomain;
    }

    public String getLoginDomain() {
        return loginDomain;
    }
}
