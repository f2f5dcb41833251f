/*
 * Checks that ImageManager's download pool still delivers a photo to its row while its threads are
 * tied up. HeldHost accepts connections and never answers, so requests to it occupy pool threads
 * until close lets them go. start writes a real photo into the school's files, binds and opens
 * MainActivity. Each test fills the pool with held requests, asks for the photo, releases the host
 * and waits for a drawable.
 */
package com.velderex.machine;

import android.widget.ImageView;

import com.velderex.machine.utils.ImageManager;
import com.velderex.machine.view.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The senders' photos on the chat rows, loaded by ImageManager's pool from the school's files.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestMachineApplication.class)
public class ChatPhotoTest {
    private final ImageManager images = ImageManager.getInstance();

    /** A photo host that holds every connection, so the pool's threads wait, until it is closed. */
    private static class HeldHost implements AutoCloseable {
        /**
         * Port 0 takes a free port, and the backlog of 200 leaves room for all 110 requests of the
         * second test to connect.
         */
        private final ServerSocket server = new ServerSocket(0, 200, InetAddress.getByName("127.0.0.1"));
        /**
         * Copy-on-write because the acceptor thread adds sockets while close iterates on the test
         * thread.
         */
        private final List<Socket> held = new CopyOnWriteArrayList<>();
        private final Thread acceptor;

        HeldHost() throws IOException {
            acceptor = new Thread(() -> {
                try {
                    while (true) {
                        held.add(server.accept());
                    }
                } catch (IOException closed) {
                    // closed
                }
            });
            // A daemon, so an acceptor still blocked in accept cannot keep the JVM alive.
            acceptor.setDaemon(true);
            acceptor.start();
        }

        String url(int i) {
            return "http://localhost:" + server.getLocalPort() + "/" + i + ".png";
        }

        @Override
        public void close() throws Exception {
            // Every connection it accepted is in the list once its acceptor has ended.
            server.close();
            acceptor.join();
            for (Socket socket : held) {
                socket.close();
            }
        }
    }

    private static MainActivity start(School school) throws Exception {
        school.write("files/photos/p.png", Files.readAllBytes(Paths.get("stubs/server/data/files/photos/1_max.png")));
        school.bind();
        return Apps.main(Apps.launch());
    }

    private static String photoUrl() {
        // The nanoTime query makes each call a URL that no earlier load has used.
        return "http://files.school.example/photos/p.png?" + System.nanoTime();
    }

    @Test
    public void aPhotoReachesTheOtherRowsWhenTheFirstRowIsReused() throws Exception {
        try (School school = new School(); HeldHost host = new HeldHost()) {
            MainActivity main = start(school);
            // Three held requests take all three pool threads, so the photo requests below wait in
            // the queue.
            for (int i = 0; i < 3; i++) {
                images.loadBitmap(new ImageView(main), host.url(i));
            }
            String photo = photoUrl();
            ImageView first = new ImageView(main);
            ImageView second = new ImageView(main);
            images.loadBitmap(first, photo);
            images.loadBitmap(second, photo);
            // first is reused for another URL, as a recycled list row is, while its photo request
            // still waits; second must get the photo anyway.
            images.loadBitmap(first, "http://files.school.example/photos/none.png");
            // Closing the held sockets lets the waiting threads finish and run the queued tasks.
            host.close();
            Apps.await("photo on the second row", () -> second.getDrawable() != null);
        }
    }

    @Test
    public void aFullPoolOrADestroyedManagerLeavesThePhotoToALaterRequest() throws Exception {
        try (School school = new School(); HeldHost host = new HeldHost()) {
            MainActivity main = start(school);
            // Three threads wait on the host and a hundred tasks wait in the queue; the rest is refused.
            for (int i = 0; i < 110; i++) {
                images.loadBitmap(new ImageView(main), host.url(i));
            }
            String photo = photoUrl();
            images.loadBitmap(new ImageView(main), photo);
            host.close();
            ImageView later = new ImageView(main);
            // loadBitmap is called again on each poll: the refused request must not keep a later
            // one for the same URL from loading.
            Apps.await("photo on a later request", () -> {
                images.loadBitmap(later, photo);
                return later.getDrawable() != null;
            });

            // After destroy and a new initContext, the manager must load again, here from a fresh
            // URL.
            images.destroy();
            images.initContext(RuntimeEnvironment.getApplication());
            ImageView again = new ImageView(main);
            images.loadBitmap(again, photoUrl());
            Apps.await("photo after a new start", () -> again.getDrawable() != null);
        }
    }
}
