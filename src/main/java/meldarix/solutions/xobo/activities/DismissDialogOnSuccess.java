package meldarix.solutions.xobo.activities;

/**
 * A UI thread runnable that dismisses the progress dialog after a successful save.
 */
final class DismissDialogOnSuccess
    implements Runnable {
    final BannerUserCompletionListener completionListener;
    DismissDialogOnSuccess(BannerUserCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Posted with runOnUiThread after the last write succeeded, just before onBackPressed closes
     * the activity.
     */
    @Override
    public final void run() {
        this.completionListener.userSaveListener.saveListener.downloadListener.uploadListener.activity.getAlertDialog().dismiss();
    }
}
