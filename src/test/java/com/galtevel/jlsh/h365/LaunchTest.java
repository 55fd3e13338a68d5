package com.galtevel.jlsh.h365;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherShowsVersionFetch() {
        H365StartupActivity activity = Robolectric.buildActivity(H365StartupActivity.class).setup().get();
        TextView text = activity.findViewById(com.galtevel.sgbl.R.id.processText);
        assertEquals("正在获取版本信息...", text.getText().toString());
    }
}
