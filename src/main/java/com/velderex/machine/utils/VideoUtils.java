/*
 * Reads a video's metadata through a MediaMetadataRetriever, turns its duration into whole seconds
 * and an mm:ss string, and saves a 480x360 thumbnail. The caller opens the retriever with
 * getMediaMetadata, passes it to the other methods and must release it afterwards.
 */
package com.velderex.machine.utils;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;

import java.io.File;
import java.util.Formatter;
import java.util.Locale;

public class VideoUtils {
	
	/**
	 * @Description retriever 记得release()
	 */
	public static MediaMetadataRetriever getMediaMetadata(String videoPath) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		retriever.setDataSource(videoPath);
		return retriever;
	}
	
	/**
	 * @Description 获取视频时长（秒）
	 */
	public static int getVideoDuration(MediaMetadataRetriever retriever) {
		// The duration arrives as a millisecond string, and integer division drops the fraction,
		// so "90500" gives 90.
		return (int)Math.floor(Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)) / 1000);
	}
	
	/**
	 * @Description 创建缩略图
	 * @throws Exception
	 */
	public static File createVideoThumbnail(MediaMetadataRetriever retriever, String saveFile) throws Exception {
		// getFrameAtTime takes microseconds, so this asks for a frame 2000 microseconds into the
		// video.
		Bitmap bitmap = retriever.getFrameAtTime(2 * 1000);
		// OPTIONS_RECYCLE_INPUT frees the original frame, so only the scaled bitmap is left to
		// recycle below.
		bitmap = ThumbnailUtils.extractThumbnail(bitmap, 480, 360, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		if (bitmap == null) {	// 没有可取的画面
			return null;
		}
		File ret = ImageUtil.bitmapToFile(bitmap, saveFile);
		bitmap.recycle();
		return ret;
	}
	
	/**
	 * @Description 格式化视频时长
	 */
	public static String getFormatDuration(int duration) {
		// Hours are dropped; for example, 3725 seconds gives s=5 and m=62%60=2, so the result is
		// "02:05".
		int s = duration % 60;
		int m = duration / 60 % 60;
		StringBuilder mFormatBuilder = new StringBuilder();
        Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
        return mFormatter.format("%02d:%02d", m, s).toString();
	}
}
