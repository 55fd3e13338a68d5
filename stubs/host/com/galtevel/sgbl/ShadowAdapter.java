/*
 * Stand-in for libadapter, the game's own native library behind Adapter (hashed asset names,
 * encrypted game files). It is not rebuilt: under Robolectric this shadow replaces the natives and
 * passes names and bytes through unchanged, so plain files serve as the game's files.
 */
package com.galtevel.sgbl;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Adapter.class)
public class ShadowAdapter {

    @Implementation
    protected static void init() {
    }

    @Implementation
    protected static String calcName(String asset) {
        return asset;
    }

    @Implementation
    protected static byte[] decrypt(byte[] data) {
        return data;
    }
}
