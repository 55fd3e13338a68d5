/*
 * Stand-in for the Singular attribution SDK (com.singular.sdk), which no registry here serves:
 * the settings SingularManager builds.
 */
package com.singular.sdk;

public class SingularConfig {
    public final String apiKey;
    public final String secret;
    public boolean oaidCollection;
    public boolean loggingEnabled;

    public SingularConfig(String apiKey, String secret) {
        this.apiKey = apiKey;
        this.secret = secret;
    }

    public SingularConfig withOAIDCollection() {
        this.oaidCollection = true;
        return this;
    }

    public SingularConfig withLoggingEnabled() {
        this.loggingEnabled = true;
        return this;
    }
}
