package meldarix.solutions.xobo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import meldarix.solutions.xobo.activities.FilterActivity;
import meldarix.solutions.xobo.utils.Repository;

/** Test helpers: a fresh database, sign-in service and repository for each test, and waiting on the app. */
public final class Backend {
    private Backend() {
    }

    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[] {FirebaseDatabase.class, FirebaseAuth.class}) {
            clear(type, "instance");
        }
        clear(Repository.class, "mInstance");
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds: database and network answers come back on it. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The value stored at a path of the database stand-in, read as the app reads it. */
    public static <T> T read(String path, Class<T> type) throws InterruptedException {
        java.util.concurrent.atomic.AtomicReference<com.google.firebase.database.DataSnapshot> read = new java.util.concurrent.atomic.AtomicReference<>();
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new com.google.firebase.database.ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot snapshot) {
                read.set(snapshot);
            }

            @Override
            public void onCancelled(com.google.firebase.database.DatabaseError error) {
            }
        });
        waitFor(() -> read.get() != null);
        return read.get().getValue(type);
    }

    /** The text of the latest status toast (HelperTools.toastStatus). */
    public static String latestToast() {
        Toast toast = ShadowToast.getLatestToast();
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_msg)).getText().toString();
    }

    /** Opens the filter screen through the feed's filter menu item, as the app does. */
    public static ActivityController<FilterActivity> openFilter(Activity feed) {
        ((Toolbar) feed.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_filter, 0);
        return Robolectric.buildActivity(FilterActivity.class, shadowOf(feed).getNextStartedActivity()).setup();
    }

    /** Ticks an item of the latest dialog (none for -1), then presses its OK. */
    public static void pick(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (position >= 0) dialog.getListView().performItemClick(null, position, position);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the finished filter screen's result back to the feed, and returns that result code. */
    public static int deliver(Activity feed, ActivityController<FilterActivity> filter) {
        int result = shadowOf(filter.get()).getResultCode();
        shadowOf(feed).receiveResult(filter.getIntent(), result, new Intent());
        filter.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /** Resets the offers or requests filters on the filter screen, then applies it again with nothing chosen. */
    public static void resetThenApplyNothing(Activity feed) {
        ActivityController<FilterActivity> filter = openFilter(feed);
        filter.get().findViewById(R.id.pref_offers_btn_reset).performClick();
        deliver(feed, filter);
        filter = openFilter(feed);
        filter.get().findViewById(R.id.pref_offers_btn_apply).performClick();
        deliver(feed, filter);
    }

    /** Taps the button that opens the image picker and hands back a PNG of the given size, padded to at least the given bytes. */
    public static void pickPhoto(Activity host, View button, int width, int height, int bytes) throws IOException {
        button.performClick();
        Intent picker = shadowOf(host).getNextStartedActivityForResult().intent;
        File photo = new File(host.getCacheDir(), "photo" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            out.write(new byte[Math.max(0, bytes - (int) photo.length())]);
        }
        shadowOf(host).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    }
}
