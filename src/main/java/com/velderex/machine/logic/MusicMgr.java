/*
 * Schedules and plays timed music tasks: each task's time ranges become entries in a delay queue,
 * and a play thread takes each entry when its start time arrives and plays that task's tracks in
 * order until a timer fires at the range's end. A second thread pulls tracks from a priority
 * download queue and saves them locally, so playback uses the local file once it exists and the
 * original path before that. Task lists are loaded from local storage by initMusicQueueFromLocal,
 * which resetMusicQueue also uses. initMusicQueue patches them from server JSON and persists the
 * changes. currentItem, the shared Timer and the pause and network flags are shared between the
 * play thread, the timer thread, player callbacks and outside callers. startService must run
 * before anything plays, and release empties both queues and ends the current range.
 */
package com.velderex.machine.logic;

import android.media.MediaPlayer;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.gson.Gson;
import com.velderex.machine.helper.AudioPoolHelper;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.DateUtils;
import com.velderex.machine.utils.FileUtils;
import com.velderex.machine.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class MusicMgr {

    private static final String TAG = MusicMgr.class.getName();

    /**
     * Loop flags for the play and download threads. They are read only between takes, so a thread
     * blocked on an empty queue notices them only after its next item arrives.
     */
    private volatile boolean playStop = false;
    private volatile boolean downloadStop = false;

    /**
     * The DelayQueue orders entries by start time and hands one out only once its getDelay is zero
     * or negative, so take blocks until a range's start time of day.
     */
    private DelayQueue<QueueItem> playQueue;
    /**
     * A PriorityBlockingQueue ordered by MusicItem.compareTo, so the item with the highest weight
     * is downloaded first.
     */
    private BlockingQueue<MusicItem> downloadQueue;

    /**
     * Tasks held in memory. Membership uses MusicTask.equals, which compares ids only, so a newer
     * version of a task replaces the entry with the same id.
     */
    private List<MusicTask> tasksList;

    //当前正在播放的音乐
    private QueueItem currentItem;

    /**
     * Set by pauseAudio, or when a track is prepared while AudioPoolHelper reports playing.
     * resumeAudio acts only while it is true.
     */
    private boolean isPaused = false;

    /**
     * Volatile because shouldResetQueue reads it without holding the lock that resetMusicQueue
     * holds while it is true.
     */
    private volatile boolean isReseting = false;

    /**
     * Supplies the time stamp, date, time of day and day of week that all scheduling checks
     * compare against.
     */
    private SystemClock systemClock = SystemClock.getInstance();

    /**
     * One shared Timer, created by QueueItem.run to end the playing range. stopTimer cancels it
     * and sets it to null, so each range gets a fresh one.
     */
    private Timer timer;

    //服务重置的时间戳，到了第二天重置播放队列
    private long serviceResetTimeStamp;

    //网络出现问题
    private boolean networkInterrupt = false;

    /**
     * Holder idiom: the instance is built when getInstance first touches this class, and the
     * private constructor leaves getInstance as the only way in.
     */
    private static class MusicMgrHolder {
        private static MusicMgr instance = new MusicMgr();
    }

    private MusicMgr() {
        playQueue = new DelayQueue<>();
        downloadQueue = new PriorityBlockingQueue<>();
        tasksList = new ArrayList<>();
        currentItem = null;
    }

    public static MusicMgr getInstance() {
        return MusicMgrHolder.instance;
    }

    /**
     * True from the moment a range starts until stopTimer clears currentItem, including while
     * paused and between tracks.
     */
    public boolean isPlaying() {
        return currentItem != null;
    }

    public void pauseAudio() {
        if (currentItem != null) {
            isPaused = true;
            currentItem.pauseMediaPlayer();
        }
    }

    /**
     * Only undoes an earlier pause or a deferred start. It sends the resume broadcast first, and
     * the player starts only if it is not already playing and the network is up.
     */
    public void resumeAudio() {
        if (currentItem != null && isPaused) {
            isPaused = false;
            BroadCastMgr.getInstance().resumeMusicBroadCast();
            currentItem.resumeMediaPlayer();
        }
    }

    /**
     * Acts only on a change. Going offline ends the current range through stopTimer. That entry
     * was already taken from the play queue, so clearing the flag later does not restart it.
     */
    public void setNetworkInterrupt(boolean networkInterrupt) {
        if (networkInterrupt != this.networkInterrupt) {
            this.networkInterrupt = networkInterrupt;
            if (this.networkInterrupt && currentItem != null) {
                currentItem.stopMediaPlayer();
            }
        }
    }

    /**
     * Adds to tasksList without clearing it first; resetMusicQueue clears it before calling. Tasks
     * whose week list lacks today's day are skipped entirely, not kept for later.
     */
    public void initMusicQueueFromLocal() {
        List<MusicTask> taskList = StorageManager.getInstance()
                                                 .getMachinePersist()
                                                 .getMusicTaskList();
        for (MusicTask musicTask : taskList) {
            if (musicTask.isAvailable()) {
                //正式加入队列中
                this.tasksList.add(musicTask);
                Log.d(TAG, "taskId:==" + musicTask.getId());
                offerToQueue(musicTask);
            }
        }
    }


    /**
     * Returns false while a reset is running. Otherwise it returns true when DateUtils.isSameDate
     * says the given time and the last reset fall on different dates. After release the stamp is
     * 0, so the comparison is made against the epoch.
     */
    public boolean shouldResetQueue(long bjTimeMillis) {
        boolean should = false;
        if (!isReseting) {//队列正在重置中...
            Date lastResetDate = new Date(this.serviceResetTimeStamp);
            Date bjDate = new Date(bjTimeMillis);
            if (!DateUtils.isSameDate(lastResetDate, bjDate)) {
                should = true;
            }
        }
        return should;
    }

    /**
     * Applies a server change set: "updates" holds task objects and "deletes" holds task ids. It
     * runs under the instance lock, so it never overlaps resetMusicQueue. Memory and queue changes
     * come first, then persistence, whose failures are only printed.
     */
    public synchronized void initMusicQueue(JSONObject jsonData) {
        if (isReseting) {
            return;
        }
        JSONArray updateMusicTasks = jsonData.optJSONArray("updates");
        JSONArray deleteMusicTasks = jsonData.optJSONArray("deletes");

        List<MusicTask> updateMusicTaskStack = new ArrayList<>();
        List<MusicTask> deleteMusicTaskStack = new ArrayList<>();

        List<Long> deleteTaskIds = new ArrayList<>();

        for (int i = 0; i < updateMusicTasks.length(); i++) {
            MusicTask updateMusicTask = new Gson().fromJson(updateMusicTasks.optJSONObject(i)
                                                                            .toString(),
                                                            MusicTask.class);
            if (updateMusicTask != null) {
                //如果任务列表已经存在了，则判断任务时间戳，只有重新编辑过的任务才允许加入队列
                if (this.tasksList.contains(updateMusicTask)) {
                    MusicTask memoryMusicTask = this.tasksList.get(this.tasksList.indexOf(
                            updateMusicTask));
                    if (memoryMusicTask.getUpdateTime() >= updateMusicTask.getUpdateTime()) {
                        continue;
                    }
                }
                // The id is deleted from storage before the new version is inserted below, so
                // storage drops the old row of that task.
                deleteTaskIds.add(updateMusicTask.getId());

                // The playing range has already been taken from the play queue, so deleteFromQueue
                // cannot reach it. Besides removing the task's other queued ranges, it must be
                // ended directly with stopTimer.
                if (currentItem != null && currentItem.getTaskId() == updateMusicTask.getId()) {
                    if (this.tasksList.contains(updateMusicTask)) {
                        this.tasksList.remove(updateMusicTask);
                    }
                    deleteFromQueue(updateMusicTask);
                    //停止当前定时器
                    currentItem.stopTimer();
                }
                updateMusicTaskStack.add(updateMusicTask);
            }
        }

        for (int i = 0; i < deleteMusicTasks.length(); i++) {
            long deleteTaskId = deleteMusicTasks.optLong(i);
            deleteTaskIds.add(deleteTaskId);

            // A bare task carrying only the id is enough, since equals and deleteFromQueue compare
            // ids only.
            MusicTask deleteMusicTask = new MusicTask(deleteTaskId);
            if (deleteMusicTask != null) {
                if (currentItem != null && currentItem.getTaskId() == deleteMusicTask.getId()) {
                    if (this.tasksList.contains(deleteMusicTask)) {
                        this.tasksList.remove(deleteMusicTask);
                    }
                    deleteFromQueue(deleteMusicTask);
                    //停止当前定时器
                    currentItem.stopTimer();
                }
                deleteMusicTaskStack.add(deleteMusicTask);
            }
        }

        // Old versions and their queued ranges are removed before the new one is queued. The new
        // version is queued only if it is available today, but it is still persisted below.
        for (MusicTask musicTask : updateMusicTaskStack) {
            if (this.tasksList.contains(musicTask)) {
                this.tasksList.remove(musicTask);
                deleteFromQueue(musicTask);
            }
            if (musicTask.isAvailable()) {
                this.tasksList.add(musicTask);
                offerToQueue(musicTask);
            }
        }

        for (MusicTask musicTask : deleteMusicTaskStack) {
            if (this.tasksList.contains(musicTask)) {
                this.tasksList.remove(musicTask);
            }
            deleteFromQueue(musicTask);
        }

        //持久化操作
        try {
            StorageManager.getInstance()
                          .getMachinePersist()
                          .deleteTaskList(deleteTaskIds);

            StorageManager.getInstance()
                          .getMachinePersist()
                          .insertTasks(updateMusicTaskStack);

            // Stored last, so the sync time advances only if both storage calls succeeded.
            PropsMgr.getInstance().setLastTaskCheckTime(jsonData.optString("lastSyncTime"));
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Starts the play and download threads and records now as the last reset, so shouldResetQueue
     * waits for a date change.
     */
    public void startService() {
        Log.d(TAG, "启动后台播放服务...");
        new MusicPlayPool().start();
        new MusicDownloadPool().start();

        //同步服务重置时间
        syncServiceResetTime();
    }

    private void syncServiceResetTime() {
        this.serviceResetTimeStamp = SystemClock.getInstance().getCurrentTimeStamp();
    }

    /**
     * Adds one queue entry per time range. Each entry builds its own MusicItem objects from the
     * shared path list, and the download queue later merges equal paths.
     */
    public void offerToQueue(MusicTask musicTask) {
        for (PropsMgr.TimeRange timeRange : musicTask.timeRanges) {
            QueueItem queueItem = new QueueItem(musicTask.id,
                    musicTask.paths,
                    timeRange);
            this.playQueue.offer(queueItem);
        }

    }

    /**
     * Removes every queued range of the task, matched by id.
     */
    public void deleteFromQueue(MusicTask musicTask) {
        Iterator<QueueItem> queueItemIterator = this.playQueue.iterator();
        while (queueItemIterator.hasNext()) {
            QueueItem queueItem = queueItemIterator.next();
            if (queueItem.getTaskId() == musicTask.id) {
                this.playQueue.remove(queueItem);
            }
        }
    }

    /**
     * Holds the instance lock for the whole rebuild, and the flag also makes shouldResetQueue
     * report false. It ends the current range, empties both queues and reloads today's tasks from
     * storage; the finally block clears the flag even when reloading throws.
     */
    public synchronized void resetMusicQueue() {
        try {
            isReseting = true;
            //重置两个队列
            this.playQueue.clear();
            this.downloadQueue.clear();
            this.tasksList.clear();
            if (this.currentItem != null) {
                this.currentItem.stopTimer();
            }
            initMusicQueueFromLocal();
            syncServiceResetTime();
        } finally {
            isReseting = false;
        }
    }

    /**
     * Sets both stop flags and empties the queues. A thread blocked in take stays blocked until
     * something is offered.
     */
    public void release() {
        this.playStop = true;
        this.downloadStop = true;

        this.downloadQueue.clear();
        this.playQueue.clear();

        this.serviceResetTimeStamp = 0;

        // The playing range stops now: its scheduled stop would not run on the cancelled timer.
        if (this.currentItem != null) {
            this.currentItem.stopTimer();
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Skips an item whose path is already waiting, since MusicItem.equals compares paths; the
     * waiting entry keeps its own weight.
     */
    private void addDownloadQueue(MusicItem musicItem) {
        if (!this.downloadQueue.contains(musicItem)) {
            this.downloadQueue.offer(musicItem);
        }
    }

    /**
     * Plays one range at a time: take blocks until the earliest start time is reached, and run
     * blocks until that range ends, so the next range waits for the current one.
     */
    private class MusicPlayPool extends Thread {


        @Override
        public void run() {
            Log.d(TAG, "进入音乐播放线程池...");
            try {
                while (!playStop) {
                    QueueItem queueItem = playQueue.take();
                    // An error in one range is printed and the loop goes on; a failure of take
                    // itself ends the thread.
                    try {
                        queueItem.run();
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                Log.d(TAG, "音乐播放线程终止...");
            }
        }
    }

    /**
     * Moves items from the priority queue to a single-thread executor. Priority applies only while
     * items wait in downloadQueue; once handed over, they run in the executor's order of arrival.
     */
    private class MusicDownloadPool extends Thread {

        @Override
        public void run() {
            ExecutorService downloadPool = Executors.newFixedThreadPool(1);//只有一个线程下载即可
            try {
                while (!downloadStop) {
                    MusicItem musicItem = downloadQueue.take();
                    try {
                        // MusicDownloadItem is a Thread but is used only as a Runnable here: the
                        // executor runs it, start is never called.
                        MusicDownloadItem downloadItem = new MusicDownloadItem(
                                musicItem);
                        downloadPool.execute(downloadItem);
                    } catch (Exception ignore) {
                        ignore.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // shutdown lets downloads already handed to the executor finish.
                downloadPool.shutdown();
                Log.d(TAG, "下载线程结束...");
            }
        }
    }

    /**
     * One time range of one task, serving both as the Delayed entry in the play queue and as the
     * Runnable the play thread runs.
     */
    private class QueueItem implements Delayed, Runnable {
        private long taskId;
        /**
         * Values offered here are never read. Each take only signals the loop to try the next
         * track or to check stoped.
         */
        private BlockingQueue<Integer> positionQueue;

        private int currentMusicPosition = 0;
        private List<MusicItem> items;//音乐播放路径
        private PropsMgr.TimeRange timeRange;
        private MediaPlayer mediaPlayer;
        /**
         * Set by stopTimer and never cleared, so once stopped this entry's play loop ends for
         * good.
         */
        private volatile boolean stoped = false;

        private QueueItem(long taskId, List<String> paths, PropsMgr.TimeRange timeRange) {
            this.taskId = taskId;
            this.positionQueue = new LinkedBlockingQueue<>();
            this.items = new ArrayList<>();
            currentMusicPosition = 0;
            this.timeRange = timeRange;
            this.stoped = false;
            initMusicItems(paths);
            // The initial signal lets the play loop start the first track without waiting.
            positionQueue.offer(currentMusicPosition);
        }

        public long getTaskId() {
            return taskId;
        }

        private void initMusicItems(List<String> paths) {
            for (String path : paths) {
                items.add(new MusicItem(path));
            }
        }

        /**
         * Milliseconds from the current time of day to the start time, both parsed by
         * Time.valueOf, converted to the requested unit. Start 08:00:00 at 07:59:30 gives 30000
         * ms. A start already passed gives a negative delay, so the entry is ready at once; only
         * times of day are compared.
         */
        @Override
        public long getDelay(@NonNull TimeUnit timeUnit) {
            //如果开始时间小于当前时间，则提前播放
            return timeUnit.convert(Time.valueOf(timeRange.getStartTime())
                                        .getTime() - Time.valueOf(getCurrentTimeStr()).getTime(),
                    TimeUnit.MILLISECONDS);
        }

        /**
         * Orders by comparing the start time strings; any other kind of Delayed counts as equal.
         */
        @Override
        public int compareTo(@NonNull Delayed delayed) {
            int i = 0;
            if (delayed instanceof QueueItem) {
                QueueItem queueItem = (QueueItem) delayed;
                int compareRet = timeRange.getStartTime()
                                          .compareTo(queueItem.timeRange.getStartTime());
                if (compareRet > 0) {
                    i = 1;
                } else if (compareRet == 0) {
                    i = 0;
                } else {
                    i = -1;
                }
            }
            return i;
        }

        /**
         * Runs on the play thread and returns only when the range ends. Nothing plays if the clock
         * is outside the range, the network is down or no time is left. The entry is then simply
         * dropped, since it was already taken from the queue.
         */
        @Override
        public void run() {
            //再次确定是否在定时任务的时间范围内
            long currentTimeStamp = systemClock.getCurrentTimeStamp();
            if (this.timeRange.isBetweenCurrent(currentTimeStamp)) {
                if (!networkInterrupt) {

                    this.mediaPlayer = new MediaPlayer();

                    String currentTimeStr = getCurrentTimeStr();

                    // Computes the time left in the range. For 08:00:00 to 09:00:00 at 08:15:00 it
                    // is 2700000 ms, 45 minutes. If the start is still ahead of the clock string,
                    // the whole range length is used.
                    long delay = 0;
                    if (timeRange.getStartTime().compareTo(currentTimeStr) <= 0) {
                        //提前播放
                        delay = Time.valueOf(timeRange.getEndTime())
                                    .getTime() - Time.valueOf(currentTimeStr).getTime();
                    } else {
                        //延迟播放
                        delay = Time.valueOf(timeRange.getEndTime())
                                    .getTime() - Time.valueOf(timeRange.getStartTime()).getTime();
                    }
                    if (delay > 0) {
                        currentItem = this;
                        long currentMills = System.currentTimeMillis() / 1000;
                        // Queues this range's tracks for download with the current time in seconds
                        // as weight, and the next waiting range's tracks with 10 less, so the
                        // playing range's files are fetched first.
                        convertQueue2Music(this, currentMills);

                        QueueItem nextQueueItem = playQueue.peek();
                        if(nextQueueItem != null) {
                            convertQueue2Music(nextQueueItem, currentMills -10);
                        }

                        // The previous stopTimer set the shared timer to null, so a new one is
                        // made here.
                        if (timer == null) {
                            timer = new Timer();
                        }
                        // Ends the range when the time left runs out, whatever track is playing at
                        // that moment.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                stopTimer();
                            }
                        }, delay);

                        // Each signal plays the next track. After the last track, playMusic does
                        // nothing and the loop waits for the stop signal from stopTimer.
                        try {
                            while (!stoped) {
                                positionQueue.take();
                                BroadCastMgr.getInstance()
                                            .setMusicVolumeBroadCast(timeRange.getVolume());
                                playMusic();
                            }
                            // Drops leftover signals once the loop has ended.
                            positionQueue.clear();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        /**
         * Starts the track at currentMusicPosition asynchronously and returns at once. Completion,
         * an error or a failed data source calls toNext, which signals the loop for the next
         * track.
         */
        private void playMusic() {
            if (!stoped && !networkInterrupt && currentMusicPosition < items.size()) {
                MusicItem musicItem = this.items.get(currentMusicPosition);
                try {
                    // The player must be idle here: run creates it, and toNext resets it before
                    // the next track. The source is the local file once downloaded, otherwise the
                    // original path.
                    this.mediaPlayer.setDataSource(musicItem.getPlayPath());
                    this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            toNext();
                        }
                    });
                    this.mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                            toNext();
                            // Handled: no completion call, which would move on a second time.
                            return true;
                        }
                    });
                    this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mediaPlayer) {
                            if (!networkInterrupt) {
                                // While AudioPoolHelper reports playing, the prepared track is not
                                // started but counts as paused, so resumeAudio starts it later.
                                if (AudioPoolHelper.getInstance().isPlaying()) {
                                    isPaused = true;
                                } else {
                                    mediaPlayer.start();
                                }
                            }
                        }
                    });
                    mediaPlayer.prepareAsync();

                    // Stays 0 when no other range waits in the queue. A failure to publish is
                    // ignored, so it never affects playback.
                    long infoNextTaskId = 0L;
                    try{

                        QueueItem nextQueueItem = playQueue.peek();
                        if(nextQueueItem != null) {
                            infoNextTaskId = nextQueueItem.getTaskId();
                        }
                        MqttMgr.getInstance().publishPlayInfo(musicItem.getItemPath(), this.getTaskId(), infoNextTaskId);

                    }catch (Exception ignored){

                    }
                } catch (IOException e) {
                    // A source that cannot be set skips to the next track. Other exceptions leave
                    // the position unchanged, so the loop waits until the range ends.
                    e.printStackTrace();
                    toNext();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Does nothing once stopped or offline, so no further track starts. Otherwise it resets
         * the player for reuse, advances the position and signals the loop.
         */
        private void toNext() {
            if (stoped || networkInterrupt) {
                return;
            }
            if (this.mediaPlayer != null) {
                this.mediaPlayer.reset();
            }
            currentMusicPosition += 1;
            try {
                // The one-second gap runs on the thread that called toNext, before the loop is
                // signalled.
                Thread.sleep(1000);
            } catch (Exception ignored) {

            }
            positionQueue.offer(1);
        }

        /**
         * Time of day as HH:mm:ss, the form Time.valueOf parses and the form the start and end
         * strings are compared in.
         */
        private String getCurrentTimeStr() {
            return DateUtils.dateToStr(systemClock.getCurrentDate(), "HH:mm:ss");
        }

        /**
         * Called from the timer thread or by MusicMgr. It clears currentItem, so isPlaying turns
         * false, then releases the player and cancels the shared timer. Cancelling from inside the
         * timer's own task is allowed; the running task just completes.
         */
        private void stopTimer() {
            currentItem = null;
            if (this.mediaPlayer != null) {
                this.mediaPlayer.release();
                this.mediaPlayer = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            // stoped is set before the signal, so the woken loop sees it and exits.
            this.stoped = true;
            positionQueue.offer(1);
        }

        public void pauseMediaPlayer() {
            if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
            }
        }

        public void resumeMediaPlayer() {
            if (this.mediaPlayer != null && !mediaPlayer.isPlaying() && !networkInterrupt) {
                this.mediaPlayer.start();
            }
        }

        /**
         * Ends the whole range, not just the current track.
         */
        public void stopMediaPlayer() {
            stopTimer();
        }

        /**
         * Returns the original path of the track at currentMusicPosition, not its local file path.
         */
        public String getPlayingMusicPath() {
            MusicItem musicItem = this.items.get(currentMusicPosition);
            return musicItem == null ? "" : musicItem.getItemPath();
        }
    }

    /**
     * Wraps one download so a failure is logged with the item's path instead of reaching the
     * executor.
     */
    private class MusicDownloadItem extends Thread {
        private MusicItem musicItem;

        private MusicDownloadItem(MusicItem musicItem) {
            this.musicItem = musicItem;
        }

        @Override
        public void run() {
            try {
                this.musicItem.download();
            } catch (Exception ignore) {
                Log.d(TAG, "音乐项:" + musicItem.path + ",下载异常...");
                ignore.printStackTrace();
            }
        }
    }

    /**
     * A task as parsed by Gson or loaded from storage. It holds the paths to play, the time ranges
     * to play them in, the days of the week it runs, and updateTime for picking the newer version.
     */
    public static class MusicTask {
        private long id;
        private long updateTime = 0;
        private List<String> paths = new ArrayList<>();
        private List<PropsMgr.TimeRange> timeRanges = new ArrayList<>();
        private List<Integer> week = new ArrayList<>();


        public MusicTask(List<String> paths,
                         List<PropsMgr.TimeRange> timeRanges,
                         long updateTime,
                         long id,
                         List<Integer> week) {
            this.id = id;
            this.paths = paths;
            this.timeRanges = timeRanges;
            this.updateTime = updateTime;
            this.week = week;
        }

        public MusicTask() {
        }

        public MusicTask(long id) {
            this.id = id;
        }

        /**
         * equals and hashCode both depend on id only, so two tasks with the same id but different
         * content count as the same task.
         */
        @Override
        public int hashCode() {
            return ("Music_task_" + id).hashCode();
        }

        public long getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof MusicTask && this.getId() == ((MusicTask) obj).getId();
        }

        public long getUpdateTime() {
            return updateTime;
        }

        public List<String> getPaths() {
            return paths;
        }

        public List<Integer> getWeeks() {
            return week;
        }

        /**
         * True when the week list contains today's day as reported by SystemClock; an empty list
         * means the task never plays.
         */
        public boolean isAvailable() {
            return this.week.contains(SystemClock.getInstance().getDayOfWeek());
        }

        public List<PropsMgr.TimeRange> getTimeRanges() {
            return this.timeRanges;
        }
    }

    /**
     * One track of a queue entry. Its weight sets its download priority, equality and hashing use
     * its path, and its local copy lives in the music folder under the path's base name.
     */
    public class MusicItem implements Comparable<MusicItem> {
        private String path;
        private boolean downloading = false;
        /**
         * Set by convertQueue2Music to a time in seconds; a larger weight means an earlier
         * download.
         */
        private long weight = 0;

        public MusicItem(String path) {
            this.path = path;
            this.weight = 0;
        }

        private synchronized void setDownloading(boolean downloading) {
            this.downloading = downloading;
        }

        /**
         * Returns at once if the local file exists or this item is already downloading. It
         * downloads to a temporary name and renames only afterwards, so a partly written file
         * never appears under the final name that isDownload and getPlayPath check. The flag is
         * cleared in finally, so a failed download can be tried again.
         */
        private void download() throws Exception {
            if (isDownload() || downloading) {
                return;
            }
            setDownloading(true);

            //音乐文件下载到本地后的文件名字
            String downloadPath = FileUtils.getMusicPath() + FileUtils.getBaseName(path);
            String tempDownloadPath = downloadPath + "_temp";
            try {
                HttpUtils.downloadRemoteFile(this.path, tempDownloadPath);
                File downloadTempFile = new File(tempDownloadPath);
                if (downloadTempFile.exists()) {
                    downloadTempFile.renameTo(new File(downloadPath));
                    Log.d(TAG, path + "文件转移成功");
                }
            } catch (Exception e) {
                throw e;
            } finally {
                setDownloading(false);
            }
        }

        /**
         * Uses the local file once it exists and otherwise the item's own path, so a track can
         * play before its download ends.
         */
        private String getPlayPath() {
            File musicFile = getLocalFile();
            return musicFile != null && musicFile.exists() ? musicFile.getAbsolutePath() : path;
        }

        /**
         * Two paths with the same base name map to the same local file.
         */
        private File getLocalFile() {
            String musicLocalPath = FileUtils.getMusicPath() + FileUtils.getBaseName(path);
            return new File(musicLocalPath);
        }

        private boolean isDownload() {
            File musicFile = getLocalFile();
            return musicFile != null && musicFile.exists();
        }

        /**
         * Higher weight sorts first: with weights 1000 and 990, the 1000 item leaves the download
         * queue first.
         */
        @Override
        public int compareTo(@NonNull MusicItem musicItem) {
            return musicItem.weight > this.weight ? 1 : musicItem.weight == this.weight ? 0 : -1;
        }

        private String getItemPath() {
            return this.path;
        }

        @Override
        public int hashCode() {
            return ("MusicMgr_item_" + getItemPath()).hashCode();
        }

        /**
         * Equal when the paths match, consistent with hashCode, so contains in the download queue
         * finds the same track coming from another queue entry.
         */
        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof MusicItem)) {
                return false;
            }
            MusicItem other = (MusicItem) obj;
            return getItemPath().equals(other.getItemPath());
        }
    }

    /**
     * Sets every track of the entry to the given weight and offers it to the download queue. A
     * track whose path is already waiting keeps the waiting item's weight.
     */
    private void convertQueue2Music(QueueItem queueItem, long weight) {
        for (MusicItem queueMusicItem : queueItem.items) {
            queueMusicItem.weight = 0;
            queueMusicItem.weight = weight;
            addDownloadQueue(queueMusicItem);
        }
    }
}
