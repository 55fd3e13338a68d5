/*
 * Keeps a registry of named videos, downloads their files and starts VideoActivity to play them.
 * play registers a Video the first time a name is seen, setting its file paths under writeDir plus
 * "/vd", and then launches the activity. The activity calls getVideo and download. download first
 * tries to copy a bundled asset with the same relative path, and otherwise starts a FileDownloader
 * task whose listener writes the exist, downloading, error and byte-count fields that the activity
 * polls. init must run before play, because play builds paths from writeDir. The PipeLine hooks
 * report download start, download completion and play start.
 */
package com.galtevel.sgbl;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class VideoPlay {

    public static class Setting{
        //关闭按钮延迟显示毫秒数 0立即显示
        public int closeBtn = 0;
        /**
         * Optional; play substitutes a PipeLine whose methods do nothing when this is null.
         */
        public PipeLine pipeLine;
    }

    public interface PipeLine{
        public void OnStartDownload(Video video);
        public void OnComDownload(Video video);
        public void OnStartPlay(Video video);
    }

    public static VideoPlay.Setting newSetting(){
        return new VideoPlay.Setting();
    }



    private static final String TAG="VideoPlay";
    private static VideoPlay _inst;
    /**
     * Creates the instance on first call, so videoMap and writeDir are shared by every caller.
     */
    public static VideoPlay Inst(){
        if(_inst==null){
            _inst=new VideoPlay();
        }
        return _inst;
    }

    /**
     * Set by init; until then it is null and play would build paths beginning with "null/".
     */
    private String writeDir;

    public void init(Context ctx){
        File ef = ctx.getExternalFilesDir(null);
        if(ef!=null){
            writeDir = ef.getPath();
        }
        else {
            writeDir = ctx.getFilesDir().getPath();
        }
    }

    /**
     * A non-static inner class, created only by play. Its flags are written by download and its
     * listener and read by VideoActivity.
     */
    public class Video{
        public String url;
        public String name;
        public String videoPath;
        public String filePath;
        public String fileDir;

        public boolean exist = false;
        public boolean downloading = false;
        public boolean error = false;

        public int soFarBytes = 0;
        public int totalBytes = 0;

        public PipeLine pipeLine;
    }
    /**
     * Keyed by name, and the first registration wins: a later play with the same name but another
     * url or pipeLine keeps the stored values.
     */
    private Map<String,Video> videoMap=new HashMap<>();

    /**
     * st is dereferenced and must not be null. exist is checked once, at registration, so a file
     * deleted afterwards is still treated as present.
     */
    public void play(Context ctx,String name,String url,VideoPlay.Setting st){
        if(!videoMap.containsKey(name)) {
            Video v = new Video();
            v.url = url;
            v.name = name;
            // For a name "intro", videoPath is "vd/intro.mdat", which is both the asset path tried
            // by download and the file path relative to writeDir.
            v.videoPath = "vd/" + name + ".mdat";
            v.filePath = writeDir + "/" + v.videoPath;
            v.fileDir = writeDir + "/vd";
            v.exist = new File(v.filePath).exists();
            v.pipeLine = st.pipeLine!=null?st.pipeLine:new PipeLine() {
                @Override
                public void OnStartDownload(Video video) {}

                @Override
                public void OnComDownload(Video video) {}

                @Override
                public void OnStartPlay(Video video) {}
            };
            videoMap.put(name, v);
        }
        Intent it = new Intent(ctx,VideoActivity.class);
        it.putExtra("name",name);
        it.putExtra("closeBtn",st.closeBtn);
        ctx.startActivity(it);
    }

    /**
     * Registers nothing and starts no download; from st only closeBtn is used, and pipeLine is
     * ignored.
     */
    public void playLocal(Context ctx,String localPath,VideoPlay.Setting st){
        Intent it = new Intent(ctx,VideoActivity.class);
        it.putExtra("localPath",localPath);
        it.putExtra("closeBtn",st.closeBtn);
        ctx.startActivity(it);
    }

    public Video getVideo(String name){
        return videoMap.get(name);
    }

    /**
     * An unknown name does nothing. The early returns for exist and downloading keep repeated
     * calls from starting a second copy or task.
     */
    public void download(Context ctx,String name){
        if(videoMap.containsKey(name)){
           final Video v = videoMap.get(name);
           if(v.exist){
               return;
           }
           if(v.downloading){
               return;
           }
            //first read in assets
            // A bundled asset at videoPath is copied out and no network request is made. When
            // the asset is missing, open throws and the code falls through to the network
            // download.
            try(InputStream is = ctx.getAssets().open(v.videoPath)){
                if(is!=null){
                    File fd = new File(v.fileDir);
                    if(!fd.exists()){
                        fd.mkdirs();
                    }
                    // The copy runs on the calling thread in 8 KB chunks, so a call from
                    // VideoActivity.onCreate blocks until the copy finishes. Exceptions from the
                    // copy itself are caught too, and the network download is then tried.
                    byte buf[]= new byte[8192];
                    int n;
                    try(OutputStream os = new FileOutputStream(v.filePath)){
                        while((n=is.read(buf))!=-1){
                            os.write(buf,0,n);
                        }
                    }
                    v.exist=true;
                    v.downloading=false;
                    if(v.pipeLine!=null){
                        v.pipeLine.OnComDownload(v);
                    }
                    return;
                }
            }catch(Exception e){
                Log.e(TAG,e.getMessage());
            }

            // error is cleared so a retry after a failed download is not reported as failed by
            // VideoActivity's polling.
            v.downloading = true;
            v.error = false;
            Log.i(TAG,"download video:"+v.url);
            // The task writes straight to filePath and retries up to 20 times before error is
            // called. The Video is stored as the task tag so each callback can recover it from the
            // task.
            FileDownloader.getImpl().create(v.url)
                    .setPath(v.filePath)
                    .setAutoRetryTimes(20)
                    .setMinIntervalUpdateSpeed(0)
                    .setTag(v)
                    .setListener(new FileDownloadListener() {
                        @Override
                        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            Log.i(TAG,"download pending:"+soFarBytes+"-"+totalBytes);
                        }

                        @Override
                        protected void started(BaseDownloadTask task) {
                            Log.i(TAG,"download started:"+task.getPath());
                            Video v = (Video) task.getTag();
                            if(v.pipeLine!=null){
                                v.pipeLine.OnStartDownload(v);
                            }
                        }

                        @Override
                        protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                            Log.i(TAG,"download connected:"+etag);
                        }

                        // These byte counts are what VideoActivity shows as download progress.
                        @Override
                        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                            Log.i(TAG,"download progress:"+soFarBytes+"-"+totalBytes);
                            Video v = (Video) task.getTag();
                            v.soFarBytes = soFarBytes;
                            v.totalBytes = totalBytes;
                        }

                        @Override
                        protected void blockComplete(BaseDownloadTask task) {
                            Log.i(TAG,"download blockComplete");
                        }

                        @Override
                        protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
                            Log.i(TAG,"download retry:"+retryingTimes);
                        }

                        // Setting exist lets VideoActivity's next 500 ms poll start playback.
                        @Override
                        protected void completed(BaseDownloadTask task) {
                            Log.i(TAG,"download completed");
                            Video v = (Video) task.getTag();
                            v.exist=true;
                            v.downloading=false;
                            if(v.pipeLine!=null){
                                v.pipeLine.OnComDownload(v);
                            }
                        }

                        @Override
                        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        }

                        // Clearing downloading lets a later download call start a new task for
                        // this Video; VideoActivity stops polling when it sees error.
                        @Override
                        protected void error(BaseDownloadTask task, Throwable e) {
                            Log.i(TAG,"download error:"+e.toString());
                            ((Video)task.getTag()).error=true;
                            ((Video)task.getTag()).downloading=false;
                        }

                        @Override
                        protected void warn(BaseDownloadTask task) {
                        }
                    }).start();
        }
    }
}
