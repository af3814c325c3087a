package meldarix.solutions.xobo;

import android.app.Application;

import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import meldarix.solutions.xobo.utils.ReleaseTree;
import timber.log.Timber;

/**
 * Installs what every screen expects before it starts: the emoji set behind the emoji views and popups, and
 * the Timber tree that takes the app's log calls.
 */
public class XoboApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        EmojiManager.install(new GoogleEmojiProvider());
        Timber.plant(new ReleaseTree());
    }
}
