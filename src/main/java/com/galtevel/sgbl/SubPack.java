/*
 * Makes sure the resource pack named by Version is unpacked into the app's external files folder,
 * or the internal one when external is unavailable. start compares the name stored under
 * snk.subPack with ver.packName; when they differ, it downloads the zip to writePath. The zip is
 * then unzipped in batches of ten files on the UI thread, and each next batch is posted through a
 * Handler so the screen can update between batches. After the last entry, the new name is stored,
 * the zip is deleted and onComplete is called.
 */
package com.galtevel.sgbl;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SubPack {
	private static final String TAG = "SubPack";
	private Activity ctx;
	private Version ver;
	private VersionBack back;
	private String packName;
	private String writePath;
	private String packFile;
	/**
	 * unzipCur counts files extracted across batches; unzipTotal is the expected file count from
	 * Version and is used only in the progress text.
	 */
	private long unzipCur = 0;
	private long unzipTotal = 0;
	
	private static SubPack _inst;
	
	public static SubPack Inst() {
		if(_inst == null) {
			_inst = new SubPack();
		}
		return _inst;
	}
	
	public void start(Activity context, VersionBack versionBack) {
		ctx = context;
		back = versionBack;
		ver = Version.Inst();
		packName = StoreUtils.getString(ctx, "snk.subPack");
		writePath = getWritePath(ctx);
		packFile = writePath + "/" + ver.packName + ".zip";
		Log.i(TAG, "packName:" + packName);
		// Any stored name that differs from the server's, including no name stored yet, triggers a
		// full download.
		if(!packName.equals(ver.packName)) {
			downloadPack();
			return;
		}
		back.onComplete("检查完成");
	}
	
	private void downloadPack() {
		back.onProcess("开始下载分包资源。。。");
		 String packUrl = ver.packUrl;
		 Log.i(TAG, "downloadPack:" + packUrl);
		 // Accept-Encoding identity asks for the body without compression encoding; up to 20
		 // automatic retries happen before error fires.
		 FileDownloader.getImpl().create(packUrl)
        .setPath(packFile)
        .setAutoRetryTimes(20)
        .addHeader("Accept-Encoding", "identity")
        .setListener(new FileDownloadLargeFileListener() {

			@Override
			protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
				Log.i(TAG, "download pending:" + soFarBytes + "-" + totalBytes);
			}

			@Override
			protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
				Log.i(TAG, "download progress:" + soFarBytes + "-" + totalBytes);
				back.onProcess("下载进度:" + formatSize(soFarBytes) + "/" + formatSize(totalBytes));
			}

			@Override
			protected void blockComplete(BaseDownloadTask task) {
				Log.i(TAG, "download blockComplete");
			}

			@Override
			protected void completed(BaseDownloadTask task) {
				Log.i(TAG, "download completed");
				unzipPack();
			}

			@Override
			protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
				
			}

			@Override
			protected void error(BaseDownloadTask task, Throwable e) {
				Log.i(TAG, "download error:" + e.toString());		
				// A failed download stops the flow and shows the exception message; nothing
				// retries beyond the automatic attempts.
				back.onError(e.getMessage());
			}

			@Override
			protected void warn(BaseDownloadTask task) {
				
			}

			@Override
			protected void retry(final BaseDownloadTask task, final Throwable ex, final int retryingTimes, final long soFarBytes) {
				super.retry(task, ex, retryingTimes, soFarBytes);
				Log.i(TAG, "download retry:" + retryingTimes);
			}

			@Override
			protected void connected(BaseDownloadTask task, String etag, boolean isContinue, long soFarBytes, long totalBytes) {
				super.connected(task, etag, isContinue, soFarBytes, totalBytes);
				Log.i(TAG, "download connected:" + etag + " " + totalBytes);
			}

			@Override
			protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes) {
				
			}
			
		}).start();
	}
	
	private void unzipPack() {
		back.onProcess("正在解压资源，请不要关闭游戏。。。");
		// Posts to the UI thread and waits 200 ms, which gives the unzip message a chance to
		// display before work begins.
		ctx.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						startUnzipPack();
					}}, 200);
			}});		
	}
	
	/**
	 * Only failures while opening the zip land here; errors inside batches are reported by
	 * startUnzipSection.
	 */
	private void startUnzipPack() {
		//开始解压所有文件
		try {
			preUnzip();
		}catch(Exception e) {
			e.printStackTrace();
			back.onError("解压资源失败，请清理手机储存后重试");
		}
	}
	
	/**
	 * 获取资源输出路径
	 */
	public String getWritePath(Activity ctx) {
		// App-specific external storage can be null when unavailable, hence the internal fallback.
		// PatchUpdate uses this same root.
		File pathFile = ctx.getExternalFilesDir(null);
		if(pathFile != null) {
			return pathFile.getPath();
		}
		return ctx.getFilesDir().getPath();
	}
	
	private String formatSize(long count) {
		double size = count;
		if(count < 1024 * 1024) {
			return "" + String.format("%.2fKb", size/1024);
		}else {
			return "" + String.format("%.2fMb", size/(1024*1024));
		}
	}
	
	public void preUnzip() throws Exception {
		File initPath = new File(writePath);
		if(!initPath.exists()) {
			// mkdir creates only the last level of the path.
			initPath.mkdir();
		}
		unzipTotal = ver.packUnzipCount;
		startUnzipSection(new ZipInputStream(new FileInputStream(packFile)));
	}
	
	private void startUnzipSection(final ZipInputStream zipIn) {
		ctx.runOnUiThread(new Runnable(){

			@Override
			public void run() {
				try {
					int count = unzipSection(zipIn, 10); //一次最多解压10个文件
					unzipCur += count;
					back.onProcess("解压进度: " + unzipCur + "/" + unzipTotal);
					// A batch of zero files means the stream is exhausted; 23 files run as batches
					// of 10, 10, 3 and a final 0. Directory entries are not counted.
					if(count > 0) {
						new Handler().post(new Runnable(){

							@Override
							public void run() {
								startUnzipSection(zipIn);
							}});
					}else {
						//解压完成
						zipIn.close();
						unzipComplete();
					}
				}catch(Exception e) {
					// Closes the stream before reporting. Partial output stays on disk and the
					// stored name is unchanged, so the next start downloads again.
					e.printStackTrace();
					try {
						zipIn.close();
					}catch(IOException closeError) {
						closeError.printStackTrace();
					}
					back.onError("解压文件出错，请重启游戏后重试");
				}
			}});
	}
	
	/**
	 * 解压部分文件
	 * @param maxCount 解压的文件数量
	 */
	private int unzipSection(ZipInputStream zipIn, int maxCount) throws Exception {
		ZipEntry entry = zipIn.getNextEntry();
		String filePath;
		BufferedOutputStream bos;
		int count = 0;
		// iterates over entries in the zip file
		byte[] fbuf = new byte[4096];
		int readCount;
		while (entry != null) {
			filePath = writePath + File.separator + entry.getName();
			// An entry name that resolves outside writePath aborts the whole unzip with an
			// IOException.
			if (!isInsideDir(new File(writePath), new File(filePath))) {
				throw new IOException("Invalid zip entry: " + entry.getName());
			}
			if (!entry.isDirectory()) {
				// if the entry is a file, extracts it
				//因为writePath已经存在,所以只需对filePath进行操作
				File subFile = new File(filePath);
				
				// Parent folders are created here because directory entries may be missing or may
				// come after their files.
				File parentFile = subFile.getParentFile();
				if(!parentFile.exists()) {
					parentFile.mkdirs();
				}
				
				bos = new BufferedOutputStream(new FileOutputStream(filePath));
				try {
					// read returns -1 at the end of the current entry, so this copies exactly one
					// file.
					while ((readCount = zipIn.read(fbuf)) != -1) {
						bos.write(fbuf, 0, readCount);
					}
				} finally {
					bos.close();
				}
				count ++;
				if(count >= maxCount) {
					//达到解压个数
					break;
				}
			} else {
				// if the entry is a directory, make the directory
				File dir = new File(filePath);
				dir.mkdir();
			}
			entry = zipIn.getNextEntry();
		}
		return count;
	}
	
	/**
	 * Unlike PatchUpdate.isInsideDir, this accepts the base path itself and lets IOException
	 * propagate.
	 */
	private boolean isInsideDir(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(basePath) || path.startsWith(basePath + File.separator);
	}
	
	private void unzipComplete() {
		// The new name is stored only after every entry is written; the local packFile shadows the
		// field of the same name.
		packName = ver.packName;
		StoreUtils.putString(ctx, "snk.subPack", packName);
		//删除下载的zip包
		File packFile = new File(this.packFile);
		if(packFile.exists()) {
			packFile.delete();
		}
		back.onComplete("解压完成");
	}
}
