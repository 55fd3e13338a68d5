/*
 * Static entry points into the native adapter library, which GameActivity's static block loads
 * before any of them can be called. GameActivity calls init in onCreate, and its web client uses
 * calcName to turn a request path into a stored file name and decrypt to turn that file's bytes
 * into page content.
 */
package com.galtevel.sgbl;

public class Adapter {
    public static native void init();
    public static native byte[] loadAsset(String asset);
    public static native byte[] decrypt(byte[] data);
    public static native String calcName(String asset);
}
