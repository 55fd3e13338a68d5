/*
 * Launch screen that runs the startup stages in order and then opens GameActivity: storage
 * permission, video init, version fetch, sub pack download and unzip, hot patch download, then the
 * game. Each stage reports through a VersionBack whose messages reach processText on the UI
 * thread, and each stage's completion calls the next stage. CHECK_PATCH and SUB_PACK are static
 * switches that skip their stage by calling its completion directly. Subclasses may set defCdnUrl
 * and defVerFile, which are passed unchanged to Version.start, and may override the protected
 * steps.
 */
package com.galtevel.sgbl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.liulishuo.filedownloader.FileDownloader;

import org.json.JSONArray;

public class StartupActivity extends Activity {
    public static boolean CHECK_PATCH = true; // 是否检查热更新包
    public static boolean SUB_PACK = true;    // 是否使用sub pack文件
    private static final String TAG = "StartupActivity";
    private TextView processText;
    public Version ver;
    protected String defCdnUrl = null;
    protected String defVerFile = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The downloader must be set up before SubPack or PatchUpdate create tasks.
        FileDownloader.setup(this);
        setContentView(R.layout.bl_startup_activity);
        // 设置当前处理进度
        processText = findViewById(R.id.processText);
        processText.setText("正在获取版本信息...");

        // 获取管理器ver
        ver = Version.Inst();
        // On API 23 and above without write permission, the stages wait for the permission result;
        // older devices, or an already granted permission, proceed at once.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            initSuc();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        initSuc();
    }

    /**
     * 检查apk版本控制
     */
    protected boolean checkApkVersion(String channel) {
        if (ver.apkVersion == null) {
            return true;
        }
        JSONArray channelVer = ver.apkVersion.optJSONArray(channel);
        if (channelVer == null) {
            return true;
        }
        long apkVer = channelVer.optLong(0, 0);
        final String apkUrl = channelVer.optString(1, "");
        if (getAppVersion() >= apkVer || "".equals(apkUrl)) {
            return true;
        }

        new AlertDialog.Builder(this)
                .setTitle("更新提示")
                .setMessage("你的游戏当前版本过低，是否前往下载？")
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openBrowser(apkUrl);
                        StartupActivity.this.finish();
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        StartupActivity.this.finish();
                    }
                })
                .show();
        return false;
    }

    /**
     * 权限处理完成
     */
    protected void initSuc() {
        VideoPlay.Inst().init(this);
        startCheckVersion();
    }

    /**
     * 开始检查版本
     */
    protected void startCheckVersion() {
        // Every callback updates the text, but only onComplete moves on, so an error leaves the
        // message on screen with no retry from here.
        ver.start(this, defCdnUrl, defVerFile, new VersionBack() {
            @Override
            public void onError(String msg) {
                setProcessText(msg);
            }

            @Override
            public void onProcess(String msg) {
                setProcessText(msg);
            }

            @Override
            public void onComplete(String msg) {
                setProcessText(msg);
                onVersionGet();
            }
        });
    }

    /**
     * 版本获取完成
     */
    protected void onVersionGet() {
        startCheckSubPack();
    }

    /**
     * 开始检查sub资源包
     */
    protected void startCheckSubPack() {
        if (!SUB_PACK) {
            onSubPackComplete();
            return;
        }
        SubPack.Inst().start(this, new VersionBack(){

            @Override
            public void onError(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onProcess(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onComplete(String ev) {
                setProcessText(ev);
                // The next stage touches views directly, so it is run on the UI thread.
                StartupActivity.this.runOnUiThread(() -> onSubPackComplete());
            }});
    }

    private void setProcessText(final String data) {
        runOnUiThread(new Runnable(){

            @Override
            public void run() {
                processText.setText(data);
            }});
    }

    /**
     * sub包下载与解压完成
     */
    protected void onSubPackComplete() {
        startCheckPatch();
    }

    /**
     * 开始检查patch
     */
    protected void startCheckPatch() {
        if(!CHECK_PATCH) {
            onPatchComplete();
            return;
        }
        // Set directly, so this method must run on the UI thread, which the runOnUiThread in the
        // sub pack callback ensures.
        processText.setText("正在检查热更新版本。。。");
        PatchUpdate.Inst().start(this, new VersionBack() {

            @Override
            public void onError(final String msg) {
                setProcessText(msg);
            }

            @Override
            public void onProcess(final String msg) {
                Log.i(TAG, "onProcess:"+msg);
                setProcessText(msg);
            }

            @Override
            public void onComplete(String ev) {
                setProcessText(ev);
                // Moves to the UI thread before leaving, since enterGame starts an activity and
                // finishes this one.
                StartupActivity.this.runOnUiThread(() -> onPatchComplete());
            }});
    }

    /**
     * patch完成
     */
    protected void onPatchComplete() {
        enterGame();
    }

    protected void enterGame() {
        Intent intent = new Intent(this, GameActivity.class);
        startActivity(intent);
        // Finishing removes the startup screen from the back stack.
        finish();
    }

    public void openBrowser(final String url) {
        // Opens url with ACTION_VIEW, posted to the UI thread.
        runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        });

    }

    /**
     * Left empty so the back key cannot interrupt startup.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * 获取游戏版本
     */
    public long getAppVersion() {
        // Returns the package versionCode, or 0 if the lookup fails, which makes any configured
        // minimum above 0 prompt for the update.
        long result = 0;
        try {
            // ---get the package info---
            PackageManager pm = getPackageManager();
            PackageInfo pi = pm.getPackageInfo(getPackageName(), 0);
            result = pi.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
