/*
 * Abstract base activity that builds three custom AlertDialogs from inflated layouts: a report
 * form with five reason radio buttons and a comment field, a progress dialog, and a confirm
 * dialog. Each builder stores its dialog in a public field. Only showConfirmDialog calls show();
 * for the other two the caller fetches the dialog through its getter and shows it. fillReport
 * reads the radio buttons and comment that showReportDialog captured, so showReportDialog must run
 * first. isVerifiedUser checks an id against the verified-user list held by the shared Repository.
 */
package meldarix.solutions.xobo.activities;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Report;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.Repository;
import meldarix.solutions.xobo.utils.ToastType;

public abstract class DialogActivity extends BaseActivity {

    public AlertDialog confirmDialog;
    public AlertDialog reportDialog;
    public AlertDialog reportProgressDialog;

    /**
     * Set to the wall-clock time in milliseconds when the object is constructed; setStartTime can
     * replace it later.
     */
    private long startTime = System.currentTimeMillis();

    /**
     * Assigned only inside showReportDialog and read by fillReport; they stay null until a report
     * dialog has been built.
     */
    private AppCompatRadioButton reportRadio1;
    private AppCompatRadioButton reportRadio2;
    private AppCompatRadioButton reportRadio3;
    private AppCompatRadioButton reportRadio4;
    private AppCompatRadioButton reportRadio5;

    private EditText reportComment;

    public final void showReportDialog(@NotNull  String label, @NotNull View.OnClickListener onClickListener) {

        View v;
        Button btnSend;
        Button btnCancel;


        // The content view is passed only so the inflater can produce layout params; attachToRoot
        // is false, and setView attaches the view to the dialog instead.
        ViewGroup viewGroup = findViewById(android.R.id.content);

        v = LayoutInflater.from(this).inflate(R.layout.dialog_posting_report, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        TextView dialogTitle = v.findViewById(R.id.dialog_progress_title);

        btnSend = v.findViewById(R.id.btn_report_send);
        btnCancel = v.findViewById(R.id.btn_report_cancel);
        reportRadio1 = v.findViewById(R.id.radio_report_1);
        reportRadio2 = v.findViewById(R.id.radio_report_2);
        reportRadio3 = v.findViewById(R.id.radio_report_3);
        reportRadio4 = v.findViewById(R.id.radio_report_4);
        reportRadio5 = v.findViewById(R.id.radio_report_5);
        reportComment = v.findViewById(R.id.report_comment);

        dialogTitle.setTextColor(ContextCompat.getColor(this, android.R.color.black));

        // An empty label leaves the title text that the layout defines.
        if (!label.isEmpty()){
            dialogTitle.setText(label);
        }

        // One listener serves both buttons, so it must tell Send from Cancel by the clicked view's
        // id.
        btnSend.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);

        reportDialog = builder.create();

        // A transparent window background removes the default dialog frame, so only the inflated
        // layout shows.
        reportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * A null list from the repository counts as not verified. Otherwise matching uses equals on
     * the id strings, so the call returns true only for an exact match.
     */
    public final boolean isVerifiedUser(String id){
        ArrayList<String> arrayVerifiedUserIDs = Repository.Companion.getInstance().getArrayVerifiedUsersIDs();
        if (arrayVerifiedUserIDs != null) {
            return CollectionsKt.contains(arrayVerifiedUserIDs, id);
        }
        return false;
    }

    // Returns false when the comment is missing; the category is only set if a reason is checked.
    public final boolean fillReport(@NotNull Report report) {

        // Only a zero-length comment is rejected. A single space has length 1, so it passes and is
        // stored as the comment.
        if (reportComment.getText().toString().length() == 0) {
            new HelperTools(getApplicationContext()).toastStatus(getString(R.string.report_comment_mandatory), Toast.LENGTH_SHORT, ToastType.FAILURE);
            return false;
        }

        report.setComment(reportComment.getText().toString());

        String reportCategory;

        // The buttons are checked in order 1 to 5 and the first checked one wins; its label is the
        // localized string resource, not an index.
        if (reportRadio1.isChecked()) {
            reportCategory = getResources().getString(R.string.report_1);
        } else if (reportRadio2.isChecked()) {
            reportCategory = getResources().getString(R.string.report_2);
        } else if (reportRadio3.isChecked()) {
            reportCategory = getResources().getString(R.string.report_3);
        } else if (reportRadio4.isChecked()) {
            reportCategory = getResources().getString(R.string.report_4);
        } else if (reportRadio5.isChecked()) {
            reportCategory = getResources().getString(R.string.report_5);
        } else return true;

        report.setReportCategory(reportCategory);

        return true;
    }

    /**
     * Throws until showConfirmDialog has run once; the name in the exception is
     * alertDialogConfirm, not the field name.
     */
    public final AlertDialog getConfirmDialog() {
        if (confirmDialog != null) {
            return confirmDialog;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("alertDialogConfirm");
            throw null;
        }
    }

    /**
     * Throws until showReportDialog has built the dialog.
     */
    public final AlertDialog getReportDialog() {
        if (reportDialog != null) {
            return reportDialog;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("alertDialogReport");
            throw null;
        }
    }

    /**
     * Throws until showProgressDialog has built the dialog.
     */
    public final AlertDialog getReportProgressDialog() {
        if (reportProgressDialog != null) {
            return reportProgressDialog;
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("alertDialogReportProgress");
            throw null;
        }
    }

    public final long getStartTime() {
        return startTime;
    }

    public final void setStartTime(long time) {
        startTime = time;
    }

    public final void showProgressDialog(@NotNull String textTitle, @NotNull String textMessage) {

        View v;

        ViewGroup viewGroup = findViewById(android.R.id.content);

        v = LayoutInflater.from(this).inflate(R.layout.dialog_action_progress, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        ProgressBar progressBar = v.findViewById(R.id.dialog_progress_progressbar);
        ImageView mIcon = v.findViewById(R.id.dialog_progress_imageview);
        TextView mTextTitle = v.findViewById(R.id.dialog_progress_title);
        TextView mTextMessage = v.findViewById(R.id.dialog_progress_message);

        mTextTitle.setText(textTitle);
        mTextMessage.setText(textMessage);
        mIcon.setImageResource(meldarix.solutions.xobo.R.drawable.ic_sync);

        // mutate() gives this bar its own drawable state, so the tint does not spread to other
        // views that share the same drawable resource.
        Drawable mDrawableIndeterminate = progressBar.getIndeterminateDrawable().mutate();
        // SRC_IN keeps the drawable's shape and alpha and replaces its colour with colorPrimary.
        mDrawableIndeterminate.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(mDrawableIndeterminate);

        // Stored but not shown here; the caller shows it through getReportProgressDialog.
        reportProgressDialog = builder.create();

        reportProgressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    }

    /**
     * Unlike the other builders, this one shows its dialog at once. drawableResource must be a
     * valid drawable id, because it is passed straight to setImageResource.
     */
    public final void showConfirmDialog(int drawableResource, @NotNull String title, @NotNull String info, @NotNull String positiveButtonAction, @NotNull View.OnClickListener onClickListener) {

        View v;
        Button buttonConfirm;
        Button buttonCancel;

        ViewGroup viewGroup = findViewById(android.R.id.content);

        v = LayoutInflater.from(this).inflate(R.layout.dialog_deleting_report, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(v);

        // The dialog is created before its views are looked up; this works because the lookups go
        // through the already inflated view v, not through the dialog.
        confirmDialog = builder.create();

        confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView mTitle = v.findViewById(R.id.dialog_title);
        TextView mInfo = v.findViewById(R.id.dialog_info);
        ImageView mImg = v.findViewById(R.id.dialog_img);

        buttonConfirm = v.findViewById(R.id.buttonConfirm);
        buttonCancel = v.findViewById(R.id.buttonCancel);

        // An empty title or info leaves the text from the layout, but the confirm button text is
        // always replaced, even by an empty string.
        if (!title.isEmpty()) {
            mTitle.setText(title);
        }
        if (!info.isEmpty()){
            mInfo.setText(info);
        }

        Button positiveBtn = buttonConfirm;
        positiveBtn.setText(positiveButtonAction);

        mImg.setImageResource(drawableResource);

        buttonConfirm.setOnClickListener(onClickListener);
        buttonCancel.setOnClickListener(onClickListener);

        confirmDialog.show();
    }
}
