/*
 * Application subclass that adds nothing to Application.
 */
package com.galtevel.jlsh.h365;

import android.app.Application;

public class H365GameApplication extends Application {
}
