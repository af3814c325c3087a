/*
 * Abstract base for the app's activities: onCreate opens a private SharedPreferences file and then
 * calls the subclass's showLoadingDialog, so the preferences are ready before that hook and before
 * any subclass code that runs after super.onCreate. It also holds a dialog and a pending bundle
 * for subclasses. Two navigation helpers open the settings and web screens with a slide-up
 * animation.
 */
package meldarix.solutions.xobo.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import meldarix.solutions.xobo.utils.Constants;
import meldarix.solutions.xobo.R;

public abstract class BaseActivity extends AppCompatActivity
{
    private Bundle pendingBundle;
    private SharedPreferences preferences;
    public AlertDialog alertDialog;

    public final AlertDialog getAlertDialog() {
        return this.alertDialog;
    }

    public final Bundle getPendingBundle() {
        return this.pendingBundle;
    }

    public final SharedPreferences getPreferences() {
        return this.preferences;
    }

    public final void setAlertDialog(final AlertDialog alertDialog) {
        this.alertDialog = alertDialog;
    }

    public final void setPendingBundle(final Bundle pendingBundle) {
        this.pendingBundle = pendingBundle;
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Mode 0 is MODE_PRIVATE. Subclasses read this field through getPreferences, which returns
        // null if it is called before this line runs.
        this.preferences = this.getSharedPreferences("meldarix.solutions.xobo.prefs", 0);
        this.showLoadingDialog();
    }

    /** Builds the loading dialog and stores it with setAlertDialog; called from onCreate. */
    public abstract void showLoadingDialog();

    protected final void openSettings() {
        this.startActivityForResult(new Intent(this, SettingsActivity.class), Constants.REQUEST_CODE_SETTINGS_ACTIVITY);
        this.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
    }

    protected final void openWeb() {
        this.startActivity(new Intent(this, WebActivity.class));
        this.overridePendingTransition(R.anim.slide_up, R.anim.no_animation);
    }
}
