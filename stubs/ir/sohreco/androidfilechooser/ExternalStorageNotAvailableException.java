// Part of the file chooser stand-in (ir.sohreco android file chooser, not served): no external storage to browse.
package ir.sohreco.androidfilechooser;

public class ExternalStorageNotAvailableException extends Exception {
    public ExternalStorageNotAvailableException() {
        super("External storage is not available");
    }
}
