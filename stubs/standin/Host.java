package standin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;



import com.squareup.picasso.OkHttp3Downloader;
import com.squareup.picasso.Picasso;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * The host's part, shared by the start and the tests: what a phone gives and Robolectric lacks.
 * It starts the backend stand-in and points the app's https hosts at it (https://host/path is
 * served from http://127.0.0.1:PORT/host/path, the port read from the system property
 * standin.port), gives Picasso the same route, MediaPlayer its media info, and mounts shared
 * storage.
 */
public final class Host {
    private Host() {}

    /** Starts a stand-in with fresh state and routes the app's requests to it. */
    public static Backend up() throws Exception {
        Backend backend = new Backend();
        System.setProperty("standin.port", String.valueOf(backend.port()));
        try {
            // Once per JVM; the handler reads the port at each connection.
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return standIn(url.getHost(), url.getFile()).openConnection();
                }
            } : null);
        } catch (Error alreadySet) {
            // a previous test installed it
        }
        Context context = RuntimeEnvironment.getApplication();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
            HttpUrl url = chain.request().url();
            URL target = standIn(url.host(), url.encodedPath() + (url.encodedQuery() == null ? "" : "?" + url.encodedQuery()));
            return chain.proceed(chain.request().newBuilder().url(target).build());
        }).build();
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(context).downloader(new OkHttp3Downloader(client)).build());
        } catch (IllegalStateException alreadySet) {
            // set by a previous test of this sandbox
        }
        // Shared storage is mounted, as on a phone (Environment.isExternalStorageManager reads it).
        ShadowEnvironment.addExternalDir("storage");
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        return backend;
    }

    static URL standIn(String host, String file) throws IOException {
        return new URL("http", "127.0.0.1", Integer.getInteger("standin.port"), "/" + host + file);
    }

    /** Launches the manifest's launcher activity, as a phone's home screen does. */
    public static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(launcher, intent).setup();
    }
}
