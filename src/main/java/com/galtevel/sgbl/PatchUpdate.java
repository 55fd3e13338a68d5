/*
 * Brings the local hot-update files up to the patch number that Version reports, and remembers the
 * last fully applied number in preferences under bl.localPatch. start compares the stored number
 * with ver.patch, and reqPatch fetches patch.json for that number, retrying every second on
 * failure. onPatchGet keeps only entries newer than the stored number, and downloadList queues
 * them one after another into writePath/patch. Each finished file is checked against its md5 and
 * removed from downloadMap; when the map empties, the new number is stored and onComplete fires.
 * start must be called first because it sets the shared fields that the later steps read.
 */
package com.galtevel.sgbl;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloadQueueSet;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PatchUpdate {
	private static final String TAG = "PatchUpdate";
	private Activity ctx;
	private Version ver;
	private String writePath;
	private VersionBack back;
	/**
	 * Highest patch number known to be fully downloaded; it is loaded in start and raised to
	 * ver.patch only after every file of a run has passed its md5 check.
	 */
	private long localPatch = 0;
	/**
	 * Byte totals for the progress text: downloadTotal sums the manifest sizes of the queued
	 * files, completeCur sums the sizes of verified files, and downloadCur is completeCur plus the
	 * bytes received so far of the file in flight.
	 */
	private int downloadTotal = 0;
	private int downloadCur = 0;
	private int completeCur = 0;
	/**
	 * Maps each download URL to its manifest entry; entries leave as they verify, so an empty map
	 * means the run is done.
	 */
	private Map<String,PatchItem> downloadMap;
	
	private static PatchUpdate _inst;
	
	/**
	 * Lazily creates the single shared instance on first call; later calls return the same object,
	 * so fields from an earlier start carry over until overwritten.
	 */
	public static PatchUpdate Inst() {
		if(_inst == null) {
			_inst = new PatchUpdate();
		}
		return _inst;
	}
	
	public void start(Activity context, VersionBack versionBack) {
		ctx = context;
		ver = Version.Inst();
		back = versionBack;
		localPatch = StoreUtils.getLong(context, "bl.localPatch", 0);
		Log.i(TAG, "start:" + localPatch);
		writePath = SubPack.Inst().getWritePath(ctx);
		// Nothing to do when the stored number already reaches the server's; for example, stored
		// 12 with ver.patch 12 completes at once with an empty message.
		if(ver.patch <= localPatch) {
			back.onComplete("");
			return;
		}
		reqPatch();
	}
	
	private void reqPatch() {
		// The manifest sits under a folder named by the target patch number, e.g.
		// patchUrl/15/patch.json for ver.patch 15.
		String url = ver.patchUrl + "/" + ver.patch + "/patch.json";
		Log.i(TAG, "reqPatch:" + url);
		Httpc.get(ctx, url, new Httpc.Back() {

			@Override
			public void onRes(Httpc.Res res) {
				if(res.err != null) {
					onReqPatchError();
					return;
				}
				onPatchGet(res.body);
			}});
	}
	
	private void onReqPatchError() {
		back.onProcess("获取文件清单失败，正在重试...");
		// Re-requests the same manifest after one second with no retry limit, so a server that
		// keeps failing leaves the caller showing this message.
		new Handler().postDelayed(new Runnable(){

			@Override
			public void run() {
				reqPatch();
			}}, 1000);
	}
	
	/**
	 * Reads the manifest as an object whose values each carry file, md5, patch and size; the keys
	 * themselves are ignored. A missing field or bad JSON is handled like a failed request and the
	 * manifest is fetched again.
	 */
	private void onPatchGet(String data) {
		List<PatchItem> needDownloads = new ArrayList<PatchItem>();
		try {
			JSONObject rootJson = new JSONObject(data);
			Iterator<String> it = rootJson.keys();
			while(it.hasNext()) {
				String key = it.next();
				JSONObject item = rootJson.getJSONObject(key);
				PatchItem patchItem = new PatchItem();
				patchItem.file = item.getString("file");
				patchItem.md5 = item.getString("md5");
				patchItem.patch = item.getInt("patch");
				patchItem.size = item.getInt("size");
				//文件都比当前版本要低，则不需要更新
				if(patchItem.patch > localPatch) {
					Log.i(TAG, "need download item: " + patchItem.file + "-" + patchItem.patch);
					needDownloads.add(patchItem);
				}
			}
		}catch(JSONException e) {
			e.printStackTrace();
			onReqPatchError();
			return;
		}
		// An empty list leaves localPatch unchanged, so the next start fetches the manifest again.
		if(needDownloads.isEmpty()) {
			back.onComplete("");
			return;
		}
		downloadList(needDownloads);
	}
	
	/**
	 * Builds one queue for all needed files; only the progress, completed and error events feed
	 * back into this class.
	 */
	private void downloadList(List<PatchItem> needDownloads) {
		FileDownloadListener downloadListener = new FileDownloadListener() {

			@Override
			protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				
			}

			@Override
			protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				onDownloadProcess(task, soFarBytes, totalBytes);
			}

			@Override
			protected void blockComplete(BaseDownloadTask task) {
				
			}

			@Override
			protected void completed(BaseDownloadTask task) {
				Log.i(TAG, "download completed:" + task.getUrl());
				onDownloadComplete(task);
			}

			@Override
			protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				
			}

			@Override
			protected void error(BaseDownloadTask task, Throwable e) {
				Log.i(TAG, "download error:" + task.getUrl());
				onDownloadError();
			}

			@Override
			protected void warn(BaseDownloadTask task) {
				
			}

			@Override
			protected void retry(BaseDownloadTask task, Throwable ex, int retryingTimes, int soFarBytes) {
				Log.i(TAG, "download retry:" + task.getUrl());
			}

			@Override
			protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
				
			}
			
		};
		FileDownloadQueueSet queueSet = new FileDownloadQueueSet(downloadListener);
		// Counters and map are reset per run, so a repeated start does not add onto the previous
		// totals.
		downloadTotal = 0;
		downloadCur = 0;
		completeCur = 0;
		downloadMap = new HashMap<String,PatchItem>();
		
		List<BaseDownloadTask> tasks = new ArrayList<BaseDownloadTask>();
		for(int i=0; i<needDownloads.size(); i++) {
			PatchItem patchItem = needDownloads.get(i);
			// Each file comes from the folder of the patch that last changed it, not the target
			// patch: a.png with patch 14 is fetched from patchUrl/14/files/a.png.
			String downloadPath = ver.patchUrl + "/" + patchItem.patch + "/files/" + patchItem.file;
			String writeFullPath = writePath + "/patch/" + patchItem.file;
			downloadTotal += patchItem.size;
			
			File destFile = new File(writeFullPath);
			// Stops the whole run if a manifest name resolves outside writePath/patch, for
			// instance by climbing with ..; no task has been started at that point.
			if(!isInsideDir(new File(writePath + "/patch"), destFile)) {
				Log.i(TAG, "invalid patch file:" + patchItem.file);
				onDownloadError();
				return;
			}
			// Any file already at the target is removed before its task is queued.
			if(destFile.exists()) destFile.delete();
			
			downloadMap.put(downloadPath, patchItem);
			tasks.add(FileDownloader.getImpl().create(downloadPath).setPath(writeFullPath));
		}
		// Each task may retry up to 20 times before error fires; the tasks run one at a time, so
		// downloadCur only ever covers one partial file.
		queueSet.setAutoRetryTimes(20);
		queueSet.downloadSequentially(tasks);
		queueSet.start();
	}
	
	/**
	 * Compares the finished file with the manifest md5, ignoring case. A mismatch deletes the file
	 * and reports an error without retrying. On success the entry's size is added to completeCur,
	 * and downloadCur snaps to that total, which drops the partial byte counts.
	 */
	private void onDownloadComplete(BaseDownloadTask task) {
		String url = task.getUrl();
		PatchItem patchItem = downloadMap.get(url);
		if(!patchItem.md5.equalsIgnoreCase(fileMd5(task.getTargetFilePath()))) {
			Log.i(TAG, "md5 mismatch:" + patchItem.file);
			new File(task.getTargetFilePath()).delete();
			onDownloadError();
			return;
		}
		completeCur += patchItem.size;
		downloadCur = completeCur;
		back.onProcess("下载进：" + formatSize(downloadCur) + "/" + formatSize(downloadTotal));
		downloadMap.remove(url);
		// The new patch number is persisted only when the last entry verifies, so an interrupted
		// run starts again from the old number on the next start.
		if(downloadMap.isEmpty()) {
			localPatch = ver.patch;
			StoreUtils.putlong(ctx, "bl.localPatch", localPatch);
			back.onComplete("");
		}
	}
	
	/**
	 * Adds only the bytes gained since this file's previous progress event: events at 300 and 800
	 * bytes add 300, then 500. patchItem.downloadCur starts at 0 for each new entry.
	 */
	private void onDownloadProcess(BaseDownloadTask task, int soFarBytes, int totalBytes) {
		PatchItem patchItem = downloadMap.get(task.getUrl());
		int offset = soFarBytes - patchItem.downloadCur;
		patchItem.downloadCur = soFarBytes;
		downloadCur += offset;
		back.onProcess("下载进度：" + formatSize(downloadCur) + "/" + formatSize(downloadTotal));
	}
	
	/**
	 * Below 1048576 bytes the size is shown in kilobytes, otherwise in megabytes, both to two
	 * decimals: 524288 gives 512.00Kb and 3145728 gives 3.00Mb.
	 */
	private String formatSize(int count) {
		double size = count;
		if(count < 1024 * 1024) {
			return "" + String.format("%.2fKb", size/1024);
		}else {
			return "" + String.format("%.2fMb", size/(1024*1024));
		}
	}
	
	private void onDownloadError() {
		back.onError("更新出错，请稍后退出重试。。。");
	}
	
	/**
	 * Returns the lowercase hex MD5 of the file, read in 8192-byte chunks, or an empty string on
	 * any read or digest failure.
	 */
	private String fileMd5(String path) {
		try(InputStream in = new FileInputStream(path)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buf = new byte[8192];
			int n;
			while((n = in.read(buf)) != -1) {
				digest.update(buf, 0, n);
			}
			StringBuilder hex = new StringBuilder();
			for(byte b : digest.digest()) {
				// %02x keeps leading zeros, so each byte gives two characters and the result is 32
				// characters long.
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		} catch(Exception e) {
			return "";
		}
	}
	
	/**
	 * Compares canonical paths so that .. and symlinks are resolved. A separator must follow the
	 * base, so the base itself and siblings such as patch2 are rejected, and any IOException
	 * counts as outside.
	 */
	private boolean isInsideDir(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.startsWith(basePath + File.separator);
		} catch(IOException e) {
			return false;
		}
	}
	
	
	/**
	 * One manifest entry; downloadCur holds the bytes reported so far for this file by progress
	 * events.
	 */
	class PatchItem {
		String file;
		String md5;
		int patch;
		int size;
		int downloadCur;
	}
}
