/*
 * Uploads visitor records to a server in the background and retries the ones that fail. addTask
 * and addLosenQueue wrap a record in a SyncVisitorTask and put it on a priority queue. A consumer
 * thread started by startUpload takes tasks from that queue and runs them one at a time on a
 * single-thread executor. A task that fails goes to losenQueue, and a timer returns those tasks to
 * the priority queue every two minutes once it is empty. A successful task marks its record as
 * uploaded in the local database.
 */
package com.velderex.machine.helper;

import android.util.Log;

import com.velderex.machine.logic.PropsMgr;
import com.velderex.machine.storage.IdCardVisitor;
import com.velderex.machine.storage.StorageManager;
import com.velderex.machine.utils.FileTransfer;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;

import org.json.JSONObject;

/**
 * 访客登记上传管理器（负责将记录上传到服务器）
 */
public class UploadManager {

    /**
     * The head of the queue is the task that compareTo ranks smallest: the lowest weight first,
     * then the lowest visitor id.
     */
    protected BlockingQueue<SyncVisitorTask> uploadQueue = new PriorityBlockingQueue<>();

    /**
     * Holds failed tasks until the timer moves them back. It is a concurrent queue because
     * executor threads add to it and the timer thread drains it.
     */
    private Queue<SyncVisitorTask> losenQueue = new ConcurrentLinkedQueue<>();

    private boolean stoped = false;

    /**
     * Lower weights are taken first, so retried or persisted records (0) go ahead of new ones (1).
     */
    private static final int WEIGHT_LOSEN = 0;
    private static final int WEIGHT_NEW = 1;

    private StorageManager storageManager;
    private PropsMgr propsMgr;

    /**
     * 1000 * 60 * 2 = 120000 ms, used both as the first delay and as the repeat interval.
     */
    private static final int REUPLOAD_PERIOD = 1000 * 60 * 2;

    private Timer timer;

    private UploadManager() {
        timer = new Timer();
        storageManager = StorageManager.getInstance();
        propsMgr = PropsMgr.getInstance();
    }

    public static UploadManager getInstance() {
        return UploadManagerHolder.instance;
    }

    /**
     * The instance is created when this holder class is first loaded in getInstance, and JVM class
     * initialization makes that creation happen only once.
     */
    private static class UploadManagerHolder {
        private static UploadManager instance = new UploadManager();
    }

    /**
     * 开始上传
     */
    public void startUpload() {
        // Each call starts another consumer thread and adds another periodic timer task.
        TaskThread commandThread = new TaskThread();
        commandThread.start();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Retries are moved back only when no task is waiting, so failed records do not
                // crowd out fresh work.
                if (uploadQueue.size() == 0 && losenQueue.size() > 0) {
                    moveLosenToUpload();
                }
            }
        }, REUPLOAD_PERIOD, REUPLOAD_PERIOD);
    }

    private class TaskThread extends Thread {

        @Override
        public void run() {
            ExecutorService pool = Executors.newSingleThreadExecutor();
            while (!stoped) {
                try {
                    // take() blocks until a task exists. Because the executor queues work without
                    // limit, tasks leave uploadQueue almost at once, so priority order decides
                    // only among tasks that are waiting at the same moment.
                    SyncVisitorTask syncVisitorTask = uploadQueue.take();
                    pool.execute(syncVisitorTask);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 同步用户登记信息
     */
    public void syncUploadVisitor(IdCardVisitor idCardVisitor) {
        addTask(idCardVisitor);
    }

    public void syncLosenRecord() {
        // Loads the stored records that were never uploaded and enqueues each one with the retry
        // weight.
        List<IdCardVisitor> idCardVisitorList = storageManager.getMachinePersist().getLosenIdCardVisitorList();
        for (IdCardVisitor idCardVisitor : idCardVisitorList) {
            addLosenQueue(idCardVisitor);
        }
    }

    public class SyncVisitorTask implements Runnable, Comparable<SyncVisitorTask> {

        private int weight;
        private IdCardVisitor idCardVisitor;

        public SyncVisitorTask(IdCardVisitor idCardVisitor) {
            this.idCardVisitor = idCardVisitor;
        }

        public int getWeight() {
            return this.weight;
        }

        public void setWeight(int weight) {
            this.weight = weight;
        }

        public IdCardVisitor getIdCardVisitor() {
            return idCardVisitor;
        }

        @Override
        public int compareTo(SyncVisitorTask syncVisitorTask) {
            int result = 0;
            if (this.weight > syncVisitorTask.getWeight()) {
                result = 1;
            } else if (this.weight < syncVisitorTask.getWeight()) {
                result = -1;
            } else {
                if (this.idCardVisitor.getId() > syncVisitorTask.getIdCardVisitor().getId()) {
                    result = 1;
                } else if (this.idCardVisitor.getId() < syncVisitorTask.getIdCardVisitor().getId()) {
                    result = -1;
                }
            }
            return result;
        }

        @Override
        public void run() {
            // On failure the same task object goes to losenQueue and keeps its weight until
            // moveLosenToUpload resets it to 0.
            boolean succeed = uploadToServer();
            if (!succeed) {
                losenQueue.offer(this);
            } else {
                //更新本地数据库
                idCardVisitor.updateUploadStatus(storageManager.getWriteDb());
            }
        }

        private boolean uploadToServer() {
            boolean result = false;
            Map<String, String> fileMap = new HashMap<>();
            File photoFile = idCardVisitor.getPhotoFile();
            // The photo is attached only if the file exists, but getPhotoFile must not return
            // null.
            if (photoFile.exists()) {
                fileMap.put("photo", photoFile.getAbsolutePath());
            }

            int sex = idCardVisitor.getSex();
            // A sex of 1 is sent as 1, and any other value, including 0, is sent as 2.
            sex = sex==1?1:2;

            try {
                JSONObject bodyParams = new JSONObject();

                bodyParams.put("name", idCardVisitor.getName());
                bodyParams.put("sex", sex);
                bodyParams.put("nation", idCardVisitor.getNation());
                bodyParams.put("birthday", idCardVisitor.getBirthday());
                bodyParams.put("address", idCardVisitor.getAddress());
                bodyParams.put("idNumber", idCardVisitor.getIdNumber());
                bodyParams.put("visaOffice", idCardVisitor.getVisaOffice());

                bodyParams.put("effectTimeStart", idCardVisitor.getEffectTimeStart());
                bodyParams.put("visitorDate", idCardVisitor.getVisitorDate());
                bodyParams.put("serialNo", propsMgr.getSerialNo());
                // Records flagged as long-term valid send no expiry field.
                if (!idCardVisitor.isLongEffective()) {
                    bodyParams.put("effectTimeEnd", idCardVisitor.getEffectTimeEnd());
                }
                String jsonText = FileTransfer.multipUpload("https://www.visitor-sync.example/services/visitor!uploadRecord.action", fileMap, bodyParams);
                JSONObject jsonObject = new JSONObject(jsonText);
                // Only a JSON "success" field equal to 1 counts as a successful upload. Any other
                // value leaves result false, and the task is retried.
                int value = jsonObject.getInt("success");
                if (value == 1) {
                    result = true;
                    Log.i(SyncVisitorTask.class.getName(), "===上传访客登记成功===");
                } else {
                    Log.i(SyncVisitorTask.class.getName(), "===上传访客登记失败===");
                }

            } catch (Exception e) {
                // A network error, unparsable JSON or a missing "success" key ends up here, so
                // uploadToServer returns false and the task is retried.
                e.printStackTrace();
            }
            return result;
        }
    }

    public void addTask(IdCardVisitor idCardVisitor) {
        SyncVisitorTask task = new SyncVisitorTask(idCardVisitor);
        task.setWeight(WEIGHT_NEW);
        uploadQueue.offer(task);
    }

    /**
     * Despite the name, the task goes straight into uploadQueue with the retry weight, not into
     * losenQueue.
     */
    public void addLosenQueue(IdCardVisitor idCardVisitor) {
        SyncVisitorTask task = new SyncVisitorTask(idCardVisitor);
        task.setWeight(WEIGHT_LOSEN);
        uploadQueue.offer(task);
    }

    private void moveLosenToUpload() {
        // Polls until the queue is empty, so failures that arrive while this loop runs are moved
        // in the same pass.
        while (!losenQueue.isEmpty()) {
            SyncVisitorTask syncVisitorTask = losenQueue.poll();
            syncVisitorTask.setWeight(WEIGHT_LOSEN);
            uploadQueue.offer(syncVisitorTask);
        }
    }

}
