/*
 * Shows a full-screen video player, configured through intent extras set by VideoPlay. A "name"
 * extra selects a Video registered in the VideoPlay singleton: it plays at once if the file
 * exists, otherwise a download starts and the screen polls the shared Video fields every 500 ms
 * until it can play or fails. Without a name, the "localPath" extra is played directly. The
 * destroyed flag stops the polling chain once the activity ends.
 */
package com.galtevel.sgbl;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jzvd.JzvdStd;

public class VideoActivity extends Activity {

    private static final String TAG = "union.VideoActivity";

    private TextView processText;
    private ImageView closeBtn;
    private JzvdStd jzvd;

    private boolean destroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bl_vvp4_activity);

        processText = findViewById(R.id.processText);
        closeBtn = findViewById(R.id.closeBtn);
        jzvd = findViewById(R.id.jz_video);

        // The player's built-in controls stay hidden, and the player itself stays hidden until
        // playback starts so processText is visible during a download.
        jzvd.startButton.setVisibility(View.GONE);
        jzvd.fullscreenButton.setVisibility(View.GONE);
        jzvd.backButton.setVisibility(View.GONE);
        jzvd.batteryLevel.setVisibility(View.GONE);
        jzvd.batteryTimeLayout.setVisibility(View.GONE);
        jzvd.setVisibility(View.GONE);


        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // The value is a delay in milliseconds for postDelayed and defaults to 0 when the extra is
        // absent. 0 shows the button at once, a positive value hides it until the delay ends, and
        // a negative value leaves its visibility as the layout sets it.
        int showCloseBtnSec = getIntent().getIntExtra("closeBtn",0);
        if(showCloseBtnSec>=0){
            if(showCloseBtnSec==0){
                closeBtn.setVisibility(View.VISIBLE);
            }
            else {
                closeBtn.setVisibility(View.GONE);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeBtn.setVisibility(View.VISIBLE);
                    }
                },showCloseBtnSec);
            }
        }

        // A name takes priority over localPath; when neither extra is set, playByLocal receives
        // null.
        String videoName = getIntent().getStringExtra("name");
        String videoLocalPath = getIntent().getStringExtra("localPath");
        if(videoName!=null){
            playByName(videoName);
        }
        else {
            playByLocal(videoLocalPath);
        }

    }

    /**
     * Kept in a field so refreshProcess can read the same Video object that the download listener
     * updates.
     */
    private VideoPlay.Video video;
    private void playByName(String name){
         // getVideo returns null for a name that VideoPlay.play never registered, which leads to
         // the download-error message.
         video = VideoPlay.Inst().getVideo(name);
         if(video==null){
             processText.setText("视频下载出错");
             return;
         }
         if(video.exist){
             playVideo();
         }
         else {
             // Passes the application context so the download is not tied to this activity.
             VideoPlay.Inst().download(getApplication(),name);
             processText.setText("正在下载视频...");
             refreshProcess();
         }
    }

    private void playByLocal(String localPath){
        processText.setVisibility(View.GONE);
        jzvd.setVisibility(View.VISIBLE);
        jzvd.setUp(localPath, "");
        jzvd.startVideo();
        jzvd.resetProgressAndTime();
    }

    /**
     * OnStartPlay runs before the player is set up.
     */
    private void playVideo(){
        if(video.pipeLine!=null){
            video.pipeLine.OnStartPlay(video);
        }
        processText.setVisibility(View.GONE);
        jzvd.setVisibility(View.VISIBLE);
        jzvd.setUp(video.filePath, "");
        jzvd.startVideo();
        jzvd.resetProgressAndTime();
    }

    /**
     * Each pass ends in one of three ways: exist set starts playback, error set shows the failure
     * text, and otherwise the byte counts are shown and another pass is scheduled 500 ms later.
     * The destroyed check stops the chain after onDestroy.
     */
    private void refreshProcess(){
        if(video==null){
            return;
        }
        Log.i(TAG,"refreshProcess:"+video.name);
        if(video.exist){
            playVideo();
            return;
        }
        if(video.error){
            processText.setText("视频下载出错");
            return;
        }
        processText.setText("视频下载进度:"+formatSize(video.soFarBytes)+"/"+formatSize(video.totalBytes));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!destroyed) {
                    refreshProcess();
                }
            }
        },500);
    }

    /**
     * Sizes below 1 MiB are shown in Kb, the rest in Mb. For example, 524288 bytes gives
     * "512.00Kb" and 3145728 gives "3.00Mb". String.format uses the default locale, so the decimal
     * separator can differ.
     */
    private String formatSize(int size){
        final int mb = 1024*1024;
        final int kb = 1024;
        double dsize =size;
        if(size<mb){
            return ""+String.format("%.2fKb", dsize/kb);
        }
        else {
            return ""+String.format("%.2fMb", dsize/mb);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting this flag makes any refresh already posted skip rescheduling.
        destroyed = true;
        // mediaInterface is checked for null before pausing.
        if(jzvd.mediaInterface!=null) {
            jzvd.mediaInterface.pause();
        }
        jzvd.reset();
        Log.i(TAG,"onDestroy");
    }
}
