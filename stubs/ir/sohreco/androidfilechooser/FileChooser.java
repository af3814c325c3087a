// Stand-in for the file chooser fragment (ir.sohreco android file chooser, not served): lists the folders and
// the files of the allowed formats under external storage; a folder opens, the previous-folder row goes up, and
// a file is handed to the listener.
package ir.sohreco.androidfilechooser;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class FileChooser extends Fragment {
    public enum ChooserType {
        FILE_CHOOSER, DIRECTORY_CHOOSER
    }

    public interface ChooserListener {
        void onSelect(String path);
    }

    private final Builder options;
    private File directory;
    private ArrayAdapter<File> adapter;

    public FileChooser() {
        this(null);
    }

    private FileChooser(Builder options) {
        this.options = options;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<File>(inflater.getContext(), android.R.layout.simple_list_item_1) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                File file = getItem(position);
                boolean up = position == 0 && directory.getParentFile() != null && file.equals(directory.getParentFile());
                row.setText(up ? ".." : file.getName());
                row.setTextColor(getResources().getColor(options.textColor, null));
                row.setCompoundDrawablesWithIntrinsicBounds(up ? options.previousDirectoryIcon
                        : file.isDirectory() ? options.directoryIcon : options.fileIcon, 0, 0, 0);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> {
            File file = adapter.getItem(position);
            if (file.isDirectory()) {
                open(file);
            } else {
                options.listener.onSelect(file.getAbsolutePath());
            }
        });
        open(Environment.getExternalStorageDirectory());
        return list;
    }

    private void open(File folder) {
        directory = folder;
        List<File> rows = new ArrayList<>();
        if (folder.getParentFile() != null && !folder.equals(Environment.getExternalStorageDirectory())) {
            rows.add(folder.getParentFile());
        }
        File[] children = folder.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                if (child.isDirectory() || hasAllowedFormat(child)) {
                    rows.add(child);
                }
            }
        }
        adapter.clear();
        adapter.addAll(rows);
    }

    private boolean hasAllowedFormat(File file) {
        if (options.fileFormats == null) {
            return true;
        }
        for (String format : options.fileFormats) {
            if (file.getName().toLowerCase(Locale.ROOT).endsWith(format.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    public static class Builder {
        /**
         * The chooser type is stored but never read, so DIRECTORY_CHOOSER still opens folders and
         * returns only files, unlike the library, where it picks a folder.
         */
        final ChooserType type;
        final ChooserListener listener;
        boolean multipleSelection;
        String[] fileFormats;
        int textColor = android.R.color.black;
        int previousDirectoryIcon;
        int directoryIcon;
        int fileIcon;

        public Builder(ChooserType type, ChooserListener listener) {
            this.type = type;
            this.listener = listener;
        }

        public Builder setMultipleFileSelectionEnabled(boolean enabled) {
            multipleSelection = enabled;
            return this;
        }

        public Builder setFileFormats(String[] formats) {
            fileFormats = formats;
            return this;
        }

        public Builder setListItemsTextColor(int color) {
            textColor = color;
            return this;
        }

        public Builder setPreviousDirectoryButtonIcon(int icon) {
            previousDirectoryIcon = icon;
            return this;
        }

        public Builder setDirectoryIcon(int icon) {
            directoryIcon = icon;
            return this;
        }

        public Builder setFileIcon(int icon) {
            fileIcon = icon;
            return this;
        }

        public FileChooser build() throws ExternalStorageNotAvailableException {
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                throw new ExternalStorageNotAvailableException();
            }
            return new FileChooser(this);
        }
    }
}
