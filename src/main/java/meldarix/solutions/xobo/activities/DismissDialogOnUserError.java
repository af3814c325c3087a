package meldarix.solutions.xobo.activities;

/**
 * A UI thread runnable that dismisses the progress dialog when saving the user's banner failed.
 */
final class DismissDialogOnUserError
    implements Runnable {
    final BannerUserSaveListener userSaveListener;
    DismissDialogOnUserError(BannerUserSaveListener userSaveListener) {
        this.userSaveListener = userSaveListener;
    }

    /**
     * Posted with runOnUiThread after the users-banners write failed. The banner already written
     * under /banners/ is kept.
     */
    @Override
    public final void run() {
        this.userSaveListener.saveListener.downloadListener.uploadListener.activity.getAlertDialog().dismiss();
    }
}
