/*
 * Settings screen for four notification toggles, each mirrored in a boolean field and in the
 * shared preferences from BaseActivity. onCreate reads the four keys (absent keys default to
 * true), sets each switch, and greys out the three sub-switches when the master notify switch is
 * off. Each switch's listener updates its field and writes its key with apply, and the master
 * listener also enables or disables the sub-switches. Back and the toolbar up arrow both leave
 * through onBackPressed.
 */
package meldarix.solutions.xobo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Objects;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.ActionBar;

public final class SettingsActivity extends BaseActivity {
    private boolean notifications;
    private boolean newComments;
    private boolean newFollowers;
    private boolean pushNotifications;
    public Toolbar toolbar;
    /**
     * Created lazily by findViewCached; the keys are view ids and the values are the views found
     * for them.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * Must run after setContentView, since it looks up the toolbar in the inflated layout;
     * requireNonNull throws at once if setSupportActionBar left no action bar.
     */
    private final void initToolbar() {
        View findViewById = findViewById(R.id.toolbar);
        toolbar = (Toolbar) findViewById;
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_up_arrow);
    }

    @Override
    public void onBackPressed() {
        // The result is set before finishing, so the caller always gets OK with an empty Intent,
        // whatever was changed.
        setResult(RESULT_OK, new Intent());
        // The slide_down exit animation mirrors the slide_up that openSettings in BaseActivity
        // uses to open this screen.
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // super.onCreate has already opened the preferences and built the loading dialog, so
        // getPreferences is non-null from here on.
        super.onCreate(bundle);
        setContentView(R.layout.activity_settings);
        initToolbar();
        SharedPreferences preferences = getPreferences();
        Objects.requireNonNull(preferences);
        // Each flag defaults to true, so on first launch all four switches start on.
        this.notifications = preferences.getBoolean("notify", true);
        preferences = getPreferences();
        Objects.requireNonNull(preferences);
        this.newComments = preferences.getBoolean("notify_new_comments", true);
        preferences = getPreferences();
        Objects.requireNonNull(preferences);
        this.newFollowers = preferences.getBoolean("notify_new_followers", true);
        preferences = getPreferences();
        Objects.requireNonNull(preferences);
        this.pushNotifications = preferences.getBoolean("notify_push_notifications", true);
        SwitchCompat switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_notifications);
        switchCompat.setChecked(this.notifications);
        switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_new_comments);
        switchCompat.setChecked(this.newComments);
        switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_new_followers);
        switchCompat.setChecked(this.newFollowers);
        switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_push_notifications);
        switchCompat.setChecked(this.pushNotifications);
        // With the master switch off, the three sub-switches keep their stored checked state but
        // are disabled, so the user cannot change them.
        if (!this.notifications) {
            switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_new_comments);
            switchCompat.setEnabled(false);
            switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_new_followers);
            switchCompat.setEnabled(false);
            switchCompat = (SwitchCompat) findViewCached(ViewIds.switch_push_notifications);
            switchCompat.setEnabled(false);
        }
        ((SwitchCompat) findViewCached(ViewIds.switch_notifications)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // setChecked with the state the switch already has does not fire the listener
                // again, so this call does not loop.
                notifications = isChecked;
                ((SwitchCompat) findViewCached(ViewIds.switch_notifications)).setChecked(notifications);
                boolean enabled;
                // Turning the master switch off disables all three sub-switches (push through the
                // shared enabled flag below) without touching their fields or stored keys, so
                // their values survive until it is turned back on.
                if (!notifications) {
                    enabled = false;
                    ((SwitchCompat) findViewCached(ViewIds.switch_new_comments)).setEnabled(false);
                    ((SwitchCompat) findViewCached(ViewIds.switch_new_followers)).setEnabled(false);
                } else {
                    // Restore the stored sub-settings when notifications are switched back on
                    ((SwitchCompat) findViewCached(ViewIds.switch_new_comments)).setChecked(newComments);
                    ((SwitchCompat) findViewCached(ViewIds.switch_new_followers)).setChecked(newFollowers);
                    ((SwitchCompat) findViewCached(ViewIds.switch_push_notifications)).setChecked(pushNotifications);
                    // The setChecked calls above fire a sub-switch's listener only if its state
                    // changes, and that listener just rewrites the same field and key.
                    enabled = true;
                    ((SwitchCompat) findViewCached(ViewIds.switch_new_comments)).setEnabled(true);
                    ((SwitchCompat) findViewCached(ViewIds.switch_new_followers)).setEnabled(true);
                }
                ((SwitchCompat) findViewCached(ViewIds.switch_push_notifications)).setEnabled(enabled);
                // apply updates the in-memory preferences at once but writes the file
                // asynchronously, so the disk write can finish after the activity has closed.
                SharedPreferences preferences = getPreferences();
                Objects.requireNonNull(preferences);
                preferences.edit().putBoolean("notify", notifications).apply();
            }
        });
        ((SwitchCompat) findViewCached(ViewIds.switch_new_comments)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                // The three sub-switch listeners work the same way: each stores the new state in
                // its field, which the master listener later uses to restore the switch, then
                // persists it under its own key.
                newComments = isChecked;
                ((SwitchCompat) findViewCached(ViewIds.switch_new_comments)).setChecked(newComments);
                SharedPreferences preferences = getPreferences();
                Objects.requireNonNull(preferences);
                preferences.edit().putBoolean("notify_new_comments", newComments).apply();
            }
        });
        ((SwitchCompat) findViewCached(ViewIds.switch_new_followers)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                newFollowers = isChecked;
                ((SwitchCompat) findViewCached(ViewIds.switch_new_followers)).setChecked(newFollowers);
                SharedPreferences preferences = getPreferences();
                Objects.requireNonNull(preferences);
                preferences.edit().putBoolean("notify_new_followers", newFollowers).apply();
            }
        });
        ((SwitchCompat) findViewCached(ViewIds.switch_push_notifications)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
                pushNotifications = isChecked;
                ((SwitchCompat) findViewCached(ViewIds.switch_push_notifications)).setChecked(pushNotifications);
                SharedPreferences preferences = getPreferences();
                Objects.requireNonNull(preferences);
                preferences.edit().putBoolean("notify_push_notifications", pushNotifications).apply();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The up arrow set in initToolbar arrives as android.R.id.home and is handled like the
        // back button; the result from super is still returned after the activity starts
        // finishing.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void showLoadingDialog() {
        // This runs from BaseActivity.onCreate before this class calls setContentView. Because
        // attachToRoot is false, the parent only supplies layout params.
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View inflate = LayoutInflater.from(this).inflate(R.layout.dialog_loading, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inflate);
        ProgressBar progressBar = (ProgressBar) inflate.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = (ImageView) inflate.findViewById(R.id.dialog_progress_imageview);
        TextView textView = (TextView) inflate.findViewById(R.id.dialog_progress_title);
        TextView textView2 = (TextView) inflate.findViewById(R.id.dialog_progress_message);
        textView.setText(getString(R.string.loading));
        textView2.setText(getString(R.string.please_wait));
        imageView.setImageResource(R.drawable.ic_loading);
        // mutate gives this progress bar its own drawable state, so tinting it with colorPrimary
        // in SRC_IN mode does not recolour other views that share the same drawable.
        Drawable mutate = progressBar.getIndeterminateDrawable().mutate();
        mutate.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary),
                BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(mutate);
        // The dialog is only built here and stored through setAlertDialog; nothing in this method
        // shows it.
        AlertDialog dialog = builder.create();
        setAlertDialog(dialog);
        Window window = getAlertDialog().getWindow();
        Objects.requireNonNull(window);
        // Colour 0 is fully transparent, so only the inflated layout's own background shows around
        // the content.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    /** Looks up a view by id, caching the result. */
    public View findViewCached(int id) {
        // Example: the first call for switch_notifications searches the view tree and caches the
        // result, and later calls return the cached view without searching. A null result is
        // stored too, but get then returns null again, so a missing id is looked up afresh on each
        // call.
        if (viewCache == null) {
            viewCache = new HashMap<>();
        }
        View view = viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            viewCache.put(id, view);
        }
        return view;
    }
}
