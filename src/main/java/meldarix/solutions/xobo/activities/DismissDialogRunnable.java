package meldarix.solutions.xobo.activities;

/**
 * A UI thread runnable that dismisses the progress dialog when saving the banner failed.
 */
final class DismissDialogRunnable
    implements Runnable {
    final BannerSaveListener saveListener;
    DismissDialogRunnable(BannerSaveListener saveListener) {
        this.saveListener = saveListener;
    }

    /**
     * Posted with runOnUiThread so the dialog is dismissed on the main thread after the first
     * write failed.
     */
    @Override
    public final void run() {
        this.saveListener.downloadListener.uploadListener.activity.getAlertDialog().dismiss();
    }
}
