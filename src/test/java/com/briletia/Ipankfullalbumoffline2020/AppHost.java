package com.briletia.Ipankfullalbumoffline2020;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The app's host under Robolectric, standing in for the device: it starts the app's process
 * afresh, launches the launcher activity, delivers the intents that the app sends to its own
 * services to those real services (one instance of each, as Android keeps them) and gives
 * MediaPlayer its media info as a device would. Its test start() is the README's start command: it
 * prints the tracks that the launcher screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    ActivityController<AudioplayerActivity> screen;

    public AppHost() {
        // A new process: none of the app's static state is left from an earlier one.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "caches", null);
        ReflectionHelpers.setStaticField(AudioplayerPlaylistManager.class, "currentPlaylist", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class),
                service(AudioCacheService.class).onBind(null));
    }

    @Test
    public void start() {
        for (String title : shownTitles(launch())) {
            System.out.println(title);
        }
    }

    AudioplayerActivity launch() {
        screen = Robolectric.buildActivity(AudioplayerActivity.class).setup();
        AudioplayerActivity activity = screen.get();
        until(() -> activity.cacheApi != null && !shownTitles(activity).isEmpty());
        return activity;
    }

    // The titles of the rows on the screen, laid out as the device would.
    static List<String> shownTitles(AudioplayerActivity activity) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.track_title)).getText().toString());
        }
        return titles;
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        if (controller == null) {
            controller = Robolectric.buildService(type).create();
            services.put(type.getName(), controller);
        }
        return (T) controller.get();
    }

    // Hands a started service its intent, as Android does on the main thread.
    void deliver(Intent intent) {
        // Robolectric lists the app's bind intent with the started ones: a bind starts nothing.
        if (intent.filterEquals(new Intent(app, AudioCacheService.class))) {
            return;
        }
        try {
            service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        services.get(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
    }

    // Runs the app (started services, the main thread's messages, its own threads) until done.
    void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                deliver(intent);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // The app's local broadcasts of these actions, as they come.
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * A JDK server on 127.0.0.1: /track.mp3 (audio), /redirect (to /track.mp3), /page (a web
     * page) and /slow.mp3 (audio trickling in for two seconds).
     */
    static HttpServer serve() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/redirect")) {
                exchange.getResponseHeaders().add("Location", "/track.mp3");
                exchange.sendResponseHeaders(302, -1);
            } else if (path.equals("/page")) {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, 0);
                exchange.getResponseBody().write("<html></html>".getBytes());
            } else if (path.endsWith(".mp3")) {
                exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
                boolean slow = path.equals("/slow.mp3");
                exchange.sendResponseHeaders(200, slow ? 0 : 65536);
                OutputStream body = exchange.getResponseBody();
                try {
                    for (int i = 0; i < (slow ? 100 : 64); i++) {
                        body.write(new byte[1024]);
                        body.flush();
                        if (slow) {
                            Thread.sleep(20);
                        }
                    }
                } catch (IOException | InterruptedException e) {
                    // the client went away
                }
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            exchange.close();
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
