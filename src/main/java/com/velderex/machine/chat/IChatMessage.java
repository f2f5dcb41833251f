/*
 * Defines the operations shared by text and audio chat messages, plus string constants that name
 * the download states.
 */
package com.velderex.machine.chat;

public interface IChatMessage<T> {
    public void download() throws Exception;

    //text 内容
    public String getText();

    //语音文件的本地地址
    public String getLocalPaths();

    //判断是否为语音
    public boolean isAudio();

    public static class ChatStatus{
        public static String STATUS_DOWNLOADED = "status_downloaded" ;
        public static String STATUS_DOWNLOADING = "status_downloading";
        public static String STATUS_DOWNLOAD_ERROR = "status_download_error" ;
    }
}
