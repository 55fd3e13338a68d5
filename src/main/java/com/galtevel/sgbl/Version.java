/*
 * Finds a base URL for version data, downloads a JSON version file from it and keeps the parsed
 * values in public fields of a single shared instance. start either uses the base URL it is given
 * or asks the mirrors in cdnSearchUrls in turn, treating the body of the first answer as the base
 * URL. reqVersion then fetches cdnUrl plus "/" plus versionFile, and onVersionGet parses it.
 * Failures are retried with no limit: mirror lookups every 800 ms on the next mirror, version
 * requests every 1000 ms on the same base URL. The caller's VersionBack gets onProcess on each
 * version retry and onComplete once parsing succeeds; this class does not call onError.
 */
package com.galtevel.sgbl;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import java.io.File;

import org.json.JSONObject;

public class Version {

    /**
     * Mirrors tried in array order by getSearchUrl, cycling back to the first after the last.
     */
    public static String[] cdnSearchUrls = new String []
            {
                    "https://mirror1.example/cdn/app/url.txt",
                    "https://mirror2.example/cdn/app/url.txt",
                    "https://mirror3.example/cdn/app/url.txt",
                    "https://mirror4.example/cdn/app/url.txt",
                    "https://mirror5.example/cdn/app/url.txt",
                    "https://mirror6.example/cdn/app/url.txt",
                    "https://mirror7.example/cdn/app/url.txt",
                    "https://mirror8.example/cdn/app/url.txt",
            };

    private static final String TAG="Version";
    private static Version _inst;
    /**
     * Creates the instance on first call; every later call returns that same object, so its fields
     * are shared by all callers.
     */
    public static Version Inst(){
        if(_inst==null){
            _inst=new Version();
        }
        return _inst;
    }

    //以下字段为版本信息字段
    public String cdnUrl ="https://pcdn.example";
    public String versionFile = "version.json";
    public String webcdn;
    public String gmcdn;
    public JSONObject info;
    public JSONObject apkVersion;
    public long patch;
    public String patchUrl;
    public String vdUrl;
    public String packName;
    public String packUrl;
    public long packUnzipCount;

    public String writePath;

    /**
     * Prefers the app's external files directory and falls back to internal storage when
     * getExternalFilesDir returns null, for example when external storage is unavailable.
     */
    public String getWritePath(Activity ctx){
        File ef = ctx.getExternalFilesDir(null);
        if(ef!=null){
            return ef.getPath();
        }
        return ctx.getFilesDir().getPath();
    }

    private VersionBack back;
    private Activity ctx;

    /**
     * Optional keys fall back to null or 0, but getString throws when "webcdn" or "gmcdn" is
     * missing. Fields assigned before the throw keep their new values, so a body without "gmcdn"
     * still replaces info and webcdn before onVersionGet schedules a retry.
     */
    private void parse(String data) throws Exception {
        JSONObject obj=new JSONObject(data);
        info = obj;

        apkVersion = obj.optJSONObject("apkVersion");
        patch = obj.optLong("patch",0);
        patchUrl = obj.optString("patchUrl",null);
        vdUrl = obj.optString("vdUrl",null);

        packName = obj.optString("packName",null);
        packUrl = obj.optString("packUrl",null);
        packUnzipCount = obj.optLong("packUnzipCount",0);
        webcdn = obj.getString("webcdn");
        gmcdn = obj.getString("gmcdn");

    }

    /**
     * A non-null startGetVerUrl skips the mirror search entirely; a null verFile keeps the default
     * "version.json". back and ctx are stored for the asynchronous callbacks that follow.
     */
    public void start(Activity ctx,String startGetVerUrl,String verFile,VersionBack back){
        this.back = back;
        this.ctx=ctx;
        writePath = getWritePath(ctx);
        if(verFile!=null){
            versionFile=verFile;
        }
        if(startGetVerUrl!=null){
            onGetUrl(startGetVerUrl);
        }
        else {
            startGetUrl();
        }
    }

    private int searchUrlIdx = 0;
    // returns the current search url and advances to the next one, wrapping around
    private String getSearchUrl(){
        // With 8 mirrors, a call with searchUrlIdx 7 returns the last mirror and resets the index
        // to 0, so the next retry starts over at the first.
        int idx = searchUrlIdx;
        searchUrlIdx++;
        if(searchUrlIdx>=cdnSearchUrls.length){
            searchUrlIdx=0;
        }
        return cdnSearchUrls[idx];
    }

    private void startGetUrl(){
        final String url = getSearchUrl();
        Log.i(TAG,"searchUrl:"+url);
        Httpc.get(ctx, url, new Httpc.Back() {
            @Override
            public void onRes(Httpc.Res res) {
                if(res.err!=null){
                    onGetUrlError(url,res.err);
                }
                else {
                    // The response body becomes cdnUrl exactly as received, with no trimming or
                    // validation.
                    onGetUrl(res.body);
                }
            }
        });
    }

    private void onGetUrl(String url){
        cdnUrl = url;
        reqVersion();
    }
    private void onGetUrlError(String url,String err){
        Log.i(TAG,"onGetUrlError:"+err+" url:"+url);
        // new Handler() binds to the Looper of the thread running this callback, and the retry
        // then picks the next mirror.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startGetUrl();
            }
        },800);
    }

    private void reqVersion(){
        // Version retries reuse this cdnUrl and never go back to the mirror search.
        final String url = cdnUrl+"/"+versionFile;
        Log.i(TAG,"reqVersion:"+url);
        Httpc.get(ctx, url, new Httpc.Back() {
            @Override
            public void onRes(Httpc.Res res) {
                if(res.err!=null){
                    onReqVersionError();
                }
                else {
                    onVersionGet(res.body);
                }
            }
        });
    }
    private void onReqVersionError(){
        back.onProcess("获取版本信息失败，正在重试...");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                reqVersion();
            }
        },1000);
    }

    /**
     * Public, so a caller can also pass in a version body directly without a network request. A
     * parse failure goes through the same 1-second retry path as a network error.
     */
    public void onVersionGet(String body){
        Log.i(TAG,"onVersionGet:"+body);
        try {
            parse(body);
        } catch (Exception e) {
            e.printStackTrace();
            onReqVersionError();
            return;
        }
        back.onComplete("获取版本信息成功");
    }



}
