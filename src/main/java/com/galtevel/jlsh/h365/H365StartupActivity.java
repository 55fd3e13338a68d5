/*
 * Startup step that compares the installed APK version with the server's version info before
 * running the shared startup flow, then opens H365GameActivity when the game should start. If the
 * server lists a newer version with a download URL, a dialog offers the download and finishes this
 * activity on either button, so the shared flow never continues.
 */
package com.galtevel.jlsh.h365;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.galtevel.sgbl.StartupActivity;

import org.json.JSONArray;

public class H365StartupActivity extends StartupActivity {

    @Override
    protected void onVersionGet() {
        if (!checkAPKVersion()) {
            return;
        }
        super.onVersionGet();
    }

    /**
     * Reads apkVersion.h365 as [minimum versionCode, download URL]. It returns true when the
     * config or the entry is missing, the URL is empty, or the installed code is at least the
     * minimum. Example: installed 5 with entry [6, url] shows the dialog and returns false, while
     * entry [5, url] returns true.
     */
    private boolean checkAPKVersion() {
        if (this.ver.apkVersion == null) return true;
        JSONArray arr = this.ver.apkVersion.optJSONArray("h365");
        if (arr == null) return true;
        // A missing first element defaults to 0, which every installed version passes.
        long version = arr.optLong(0, 0);
        String url = arr.optString(1, "");
        if (getAppVersion() >= version || "".equals(url)) return true;
        new AlertDialog.Builder(this)
            .setTitle("更新提示")
            .setMessage("你的游戏当前版本过低，是否前往下载？")
            .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    openBrowser(url);
                    finish();
                }
            })
            .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .show();
        return false;
    }

    @Override
    public void openBrowser(String url) {
        runOnUiThread(()->{
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        });
    }

    /**
     * Gives the installed versionCode, or 0 if the lookup fails; with a URL present, any listed
     * minimum above 0 then shows the update dialog.
     */
    @Override
    public long getAppVersion() {
        int version = 0;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return version;
    }

    /**
     * Finishes itself after starting the game, so Back in the game does not return to startup.
     */
    @Override
    protected void enterGame() {
        Intent intent = new Intent(this, H365GameActivity.class);
        startActivity(intent);
        finish();
    }

}
