package com.galtevel.sgbl;

public final /* synthetic */ class StartupActivity$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ int m(StartupActivity startupActivity, java.lang.String str) {
        return startupActivity.checkSelfPermission(str);
    }

    public static /* synthetic */ void m(StartupActivity startupActivity, java.lang.String[] strArr, int i) {
        startupActivity.requestPermissions(strArr, i);
    }
}
