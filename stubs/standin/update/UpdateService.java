// Stand-in for the app update service (no update address stands in the app's code): it keeps the
// releases published per package name and answers "which is the newest version" asynchronously on
// the main thread, as a network client would. Nothing is published until publish() is called.
package standin.update;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class UpdateService {

    /** One published release of an app. */
    public static class Release {
        public final String versionName;
        public final String downloadUrl;
        public final String notes;

        public Release(String versionName, String downloadUrl, String notes) {
            this.versionName = versionName;
            this.downloadUrl = downloadUrl;
            this.notes = notes;
        }
    }

    /** Answer of a query: the newest release, or null when none is published. */
    public interface Callback {
        void onLatest(Release latest);
    }

    private static final Map<String, Release> latestReleases = new HashMap<>();

    /** Publishes a release; it becomes the newest one of the package. */
    public static synchronized void publish(String packageName, String versionName, String downloadUrl, String notes) {
        latestReleases.put(packageName, new Release(versionName, downloadUrl, notes));
    }

    /** Withdraws every release of every package. */
    public static synchronized void clear() {
        latestReleases.clear();
    }

    /** Asks for the newest release of the package; the callback runs later on the main thread. */
    public static void queryLatest(String packageName, final Callback callback) {
        final Release latest;
        synchronized (UpdateService.class) {
            latest = latestReleases.get(packageName);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onLatest(latest);
            }
        });
    }
}
