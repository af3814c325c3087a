package meldarix.solutions.xobo.activities;

/**
 * A UI thread runnable that dismisses the progress dialog when saving the BannerUser failed.
 */
final class DismissDialogOnFailure
    implements Runnable {
    final BannerUserCompletionListener completionListener;
    DismissDialogOnFailure(BannerUserCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Posted with runOnUiThread after the banners-users write failed. The activity stays open.
     */
    @Override
    public final void run() {
        this.completionListener.userSaveListener.saveListener.downloadListener.uploadListener.activity.getAlertDialog().dismiss();
    }
}
