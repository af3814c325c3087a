/*
 * Shows a single-file chooser for .doc, .docx and .pdf files and returns the chosen path to the
 * calling activity as the "path" extra with RESULT_OK. onCreate configures a FileChooser.Builder
 * and stores it in chooserBuilder. requestStoragePermission then either shows the chooser fragment
 * at once or asks for read access first. In that case onRequestPermissionsResult reuses the stored
 * builder once access is granted. The chooser reports the pick through onSelect, which ends the
 * activity.
 */
package meldarix.solutions.xobo.activities;

import java.util.Objects;
import android.content.pm.PackageManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import kotlin.text.StringsKt;
import kotlin.jvm.internal.Intrinsics;

import meldarix.solutions.xobo.utils.Constants;
import meldarix.solutions.xobo.R;
import ir.sohreco.androidfilechooser.FileChooser;
import ir.sohreco.androidfilechooser.ExternalStorageNotAvailableException;

public final class ChooseFileActivity extends AppCompatActivity implements FileChooser.ChooserListener {
    public Toolbar toolbar;
    public FileChooser.Builder chooserBuilder;

    /**
     * Shows the chooser at once when read access is already granted. Otherwise the chooser can
     * appear only later, through the permission callback.
     */
    private final void requestStoragePermission(FileChooser.Builder builder) {
        // A non-zero result means the permission is not granted, because PERMISSION_GRANTED is
        // zero.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            // The request code is the one checked in onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, Constants.REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION);
        } else {
            showFileChooser(builder);
        }
    }

    private final void setupToolbar() {
        View view = findViewById(R.id.toolbar);
        Toolbar toolbar = (Toolbar) view;
        this.toolbar = toolbar;
        if (toolbar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("toolbar");
            throw null;
        }
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Throws NullPointerException if no support action bar is present after
        // setSupportActionBar.
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_up_arrow);
    }

    /**
     * build() can throw ExternalStorageNotAvailableException. The exception is only printed, so no
     * fragment is added and the screen shows just the toolbar.
     */
    private final void showFileChooser(FileChooser.Builder builder) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.file_chooser_fragment_container_framelayout, builder.build());
            transaction.commit();
        } catch (ExternalStorageNotAvailableException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSelect(String path) {
        // Only a non-blank path is returned to the caller
        if (path != null && !StringsKt.isBlank(path) && path.length() != 0) {
            // The caller reads the chosen path from the "path" extra. A blank path leaves the
            // activity open so the user can pick again.
            Intent intent = new Intent();
            intent.putExtra("path", path);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_choose_file);
        setupToolbar();
        // The chooser allows a single selection and is limited to the three listed extensions.
        FileChooser.Builder builder = new FileChooser.Builder(FileChooser.ChooserType.FILE_CHOOSER, this);
        builder.setMultipleFileSelectionEnabled(false);
        builder.setFileFormats(new String[]{".doc", ".docx", ".pdf"});
        builder.setListItemsTextColor(android.R.color.black);
        builder.setPreviousDirectoryButtonIcon(R.drawable.ic_prev_dir);
        builder.setDirectoryIcon(R.drawable.ic_folder);
        builder.setFileIcon(R.drawable.ic_file);
        // Kept in a field so the permission callback can show the same configured chooser later.
        this.chooserBuilder = builder;
        if (builder != null) {
            requestStoragePermission(builder);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("builder");
            throw null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // A selected item with this fixed id triggers the back action. The superclass handler runs
        // for every item either way.
        if (menuItem.getItemId() == 16908332) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The request code must match the one sent in requestStoragePermission. An empty grant
        // array, as when the request is interrupted, or a denial leaves the chooser unshown.
        if (requestCode == Constants.REQUEST_CODE_READ_EXTERNAL_STORAGE_PERMISSION && grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FileChooser.Builder builder = this.chooserBuilder;
            if (builder != null) {
                showFileChooser(builder);
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("builder");
                throw null;
            }
        }
    }
}
