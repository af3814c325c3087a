/*
 * A form screen that collects one 2:1 banner image, a title, a description, a type, a pricing
 * choice and price, a department and a commune, plus an optional device location, and then posts a
 * Banner. onCreate prepares everything in order, and departments are loaded from a bundled JSON
 * asset before the spinners are built from them. The post button runs validateForm, then a network
 * check, then submitBanner. submitBanner shows the progress dialog, compresses and uploads each
 * image, and hands off to ImageUploadListener and the listener chain that writes the records and
 * finally calls onBackPressed. Spinner and checkbox listeners keep typeId, pricingType,
 * priceHidden, department, city and location in fields that are read at submit time.
 */
package meldarix.solutions.xobo.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import kotlin.Unit;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.Commune;
import meldarix.solutions.xobo.models.Departement;
import meldarix.solutions.xobo.utils.Constants;
import meldarix.solutions.xobo.utils.FileUtils;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.ToastType;
import meldarix.solutions.xobo.views.DelayedTextWatcher;
import timber.log.Timber;
import id.zelory.compressor.Compressor;
import java.util.Arrays;

/**
 * An activity class for new banner creation.
 */
public final class NewBannerActivity
    extends BaseActivity {
    /**
     * This list is package-visible because DownloadUrlListener compares each upload index with
     * images.size() - 1. onActivityResult replaces the list on each pick and empties it when the
     * pick is rejected.
     */
    List<Image> images = new ArrayList<>();
    /**
     * This field is overwritten on each pass of submitBanner's loop, and each pass uploads only
     * the file it just compressed.
     */
    private File compressedFile;
    private Toolbar toolbar;
    private ImageView imageView;
    private AppCompatEditText descriptionField;
    private AppCompatEditText titleField;
    private AppCompatSpinner typeSpinner;
    private AppCompatSpinner priceTypeSpinner;
    private AppCompatSpinner departmentSpinner;
    private AppCompatSpinner citySpinner;
    private AppCompatEditText priceField;
    private AppCompatCheckBox locationCheckBox;
    private AppCompatButton postButton;
    private File sourceFile;
    /**
     * The field stays null until a last-known location arrives. submitBanner writes coordinates
     * only when it is set.
     */
    private Location location;
    /**
     * This holds the selected type spinner position. The start value 14 counts as "no type chosen"
     * in validateForm.
     */
    private int typeId = 14;
    /**
     * The field stays empty until the city spinner built by populateCommunes reports a selection.
     */
    private String city = "";
    private FusedLocationProviderClient locationClient;
    private ImageButton photosButton;
    /**
     * This is true while price positions 1 or 4 are selected. In that case the price is neither
     * validated nor written to the banner.
     */
    private boolean priceHidden;
    /**
     * This holds the price spinner position, and 4 counts as "no pricing chosen".
     */
    private int pricingType = 4;
    /**
     * The value -1 means no department yet, and populateCommunes does nothing for it.
     */
    private int departmentIndex = -1;
    private String department = "";
    /**
     * The list is replaced by loadDepartments. If the asset cannot be opened it stays empty, and
     * the department spinner then has no entries and no cities.
     */
    private ArrayList<Departement> departments = new ArrayList<>();
    /**
     * Created on first use by findCachedViewById.
     */
    private HashMap viewCache;

    /**
     * Handles only REQUEST_CODE_FINE_LOCATION_PERMISSION, which must match requestLocationPermission. On a grant it
     * reads the last known location the same way fetchLocation does. On a denial, or an empty
     * result from an interrupted request, it shows a warning toast.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int reqCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(reqCode, permissions, grantResults);
        if (reqCode == 8790) {
            boolean isEmpty = grantResults.length == 0;

            // When the grant succeeds, this reads the last known location and stores it.
            if (!isEmpty && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderClient client = this.locationClient;
                if (client != null) {
                    Task<Location> lastLocation = client.getLastLocation();
                    if (lastLocation != null) {
                        // Unlike fetchLocation, this callback shows the "location added" toast
                        // even when the last location is null, and the log then shows null for
                        // both coordinates.
                        lastLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public final void onSuccess(Location it) {
                                NewBannerActivity.this.location = it;
                                StringBuilder builder = new StringBuilder().append("Location.Lat = ");
                                Location current = NewBannerActivity.this.location;
                                StringBuilder message = builder.append(current != null
                                        ? Double.valueOf(current.getLatitude()) : null).append(", Location.Lng = ");
                                current = NewBannerActivity.this.location;
                                Timber.d(message.append(current != null
                                        ? Double.valueOf(current.getLongitude()) : null).toString());
                                HelperTools tools = new HelperTools(NewBannerActivity.this);
                                String text = NewBannerActivity.this.getResources().getString(R.string.new_offer_location_added);
                                tools.toastStatus(text, 0, ToastType.INFO);
                            }
                        });
                    }
                }
            } else {
                HelperTools tools = new HelperTools(this);
                String text = this.getResources().getString(R.string.new_offer_location_denied);
                tools.toastStatus(text, 1, ToastType.WARNING);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // finish and overridePendingTransition follow the default back handling, so the screen
        // closes with a slide-down exit and no enter animation. BannerUserCompletionListener also
        // calls this method to leave after a successful save.
        super.onBackPressed();
        this.finish();
        this.overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow arrives as android.R.id.home and is sent through onBackPressed so
        // it gets the same exit animation. The super call still runs for every item.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the posting dialog and stores it through setAlertDialog without showing it.
     * submitBanner shows it, and the save listeners dismiss it on the UI thread.
     */
    @Override
    public void showLoadingDialog() {
        ViewGroup viewGroup = (ViewGroup) this.findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.dialog_progress_imageview);
        TextView textTitle = (TextView) dialogView.findViewById(R.id.dialog_progress_title);
        TextView textMessage = (TextView) dialogView.findViewById(R.id.dialog_progress_message);
        textTitle.setText(this.getString(R.string.new_banner_dialog_title));
        textMessage.setText(this.getString(R.string.new_banner_dialog_message));
        imageView.setImageResource(R.drawable.ic_banner_loading);
        // The indeterminate drawable is mutated before tinting, so the primary-color filter
        // applies only to this progress bar. Without the mutate, other bars sharing the same
        // drawable state would be tinted too.
        Drawable progress = progressBar.getIndeterminateDrawable().mutate();
        progress.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(progress);
        AlertDialog alertDialog = builder.create();
        this.setAlertDialog(alertDialog);
        Window window = this.getAlertDialog().getWindow();
        // Color 0 is fully transparent, so only the inflated layout's own background is drawn
        // around the content.
        window.setBackgroundDrawable(new ColorDrawable(0));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_new_banner);
        // The location client is created first so that the checkbox listener set in bindViews can
        // use it at any time.
        this.initLocationClient();
        this.setupToolbar();
        // loadDepartments must run before setupSpinners, which sizes the department name array
        // from departments.
        this.loadDepartments();
        // bindViews must run before setupSpinners, because setupSpinners reads the spinner fields
        // it assigns and skips any that are still null.
        this.bindViews();
        this.setupSpinners();
        this.setPlaceholderImage();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shouldHandle filters out results that did not come from the picker started in
        // openImagePicker.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            List<Image> pickedImages = ImagePicker.getImages(data);
            // The selection is replaced before any check. A rejected pick therefore also drops the
            // previous image, not just the new one.
            this.images = pickedImages;
            if (!this.images.isEmpty()) {
                String path = this.images.get(0).getPath();
                File file = new File(path);
                // The size is truncated to whole megabytes by integer division. A 3,000,000-byte
                // file gives 2929 KB and then 2 MB, so it passes. A 3,145,728-byte file gives
                // exactly 3 and is rejected.
                long size = file.length() / (long) 1024 / (long) 1024;
                Bitmap bitmap = (new HelperTools(this)).decodeFile(file);
                if (bitmap != null) {
                    boolean isTwoToOneRatio = this.isTwoToOneRatio(bitmap);
                    // A picked image must be exactly 2:1, as checked by isTwoToOneRatio, and at
                    // most 2 after truncation. Only then is it shown in the preview.
                    if (isTwoToOneRatio) {
                        if (size <= (long) 2) {
                            ImageView preview = this.imageView;
                            if (preview != null) {
                                preview.setImageBitmap(bitmap);
                            }
                            // Returning here skips the clear below, and this is the only path that
                            // keeps the picked image.
                            return;
                        } else {
                            HelperTools tools = new HelperTools(this);
                            String text = this.getString(R.string.max_file_size_banner);
                            tools.toastStatus(text, 0, ToastType.FAILURE);
                        }
                    } else {
                        HelperTools tools = new HelperTools(this);
                        String text = this.getResources().getString(R.string.new_banner_invalid_width_height);
                        tools.toastStatus(text, 1, ToastType.FAILURE);
                    }

                    // Both rejection branches reach this line, so validateForm later reports the
                    // missing image.
                    this.images.clear();
                }
            }
        }

    }

    private final void setupToolbar() {
        this.toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        this.setSupportActionBar(this.toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        // getSupportActionBar returns the toolbar's action bar because setSupportActionBar was
        // just called. The up arrow is shown, the title hidden and a custom up icon set.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar = this.getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar = this.getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_up_arrow);
    }

    private final void bindViews() {
        this.imageView = (ImageView) this.findViewById(R.id.activity_new_banner_image_view);
        this.photosButton = (ImageButton) this.findViewById(R.id.activity_new_banner_button_photos_add);
        this.titleField = (AppCompatEditText) this.findViewById(R.id.activity_new_banner_title);
        this.typeSpinner = (AppCompatSpinner) this.findViewById(R.id.activity_new_banner_spinner_types);
        this.departmentSpinner = (AppCompatSpinner) this.findViewById(R.id.activity_new_banner_spinner_departments);
        this.citySpinner = (AppCompatSpinner) this.findViewById(R.id.activity_new_banner_spinner_cities);
        this.descriptionField = (AppCompatEditText) this.findViewById(R.id.activity_new_banner_description);
        this.priceTypeSpinner = (AppCompatSpinner) this.findViewById(R.id.activity_new_banner_spinner_price_type);
        this.priceField = (AppCompatEditText) this.findViewById(R.id.activity_new_banner_price);
        this.locationCheckBox = (AppCompatCheckBox) this.findViewById(R.id.post_banner_checkbox_localisation);
        this.postButton = (AppCompatButton) this.findViewById(R.id.post_banner_button_post_banner);
        EditText editText = this.descriptionField;
        if (editText != null) {
            // DelayedTextWatcher reports an edit only after the configured delay. The field then
            // shows an inline error while the text is longer than max_length_description and
            // clears it once the text is back within the limit. validateForm checks the same limit
            // again at submit time.
            editText.addTextChangedListener(new DelayedTextWatcher(this.getResources().getInteger(R.integer.delay_edit_text_watcher)) {
                @Override
                public void afterTextChangedDelayed(Editable editable) {
                    String value = String.valueOf(editable);
                    EditText field;
                    if (value.length() > NewBannerActivity.this.getResources().getInteger(R.integer.max_length_description)) {
                        field = NewBannerActivity.this.descriptionField;
                        if (field == null) {
                            return;
                        }

                        field.setError(NewBannerActivity.this.getString(R.string.max_char_length_description));
                    } else {
                        field = NewBannerActivity.this.descriptionField;
                        if (field == null) {
                            return;
                        }

                        field.setError(null);
                    }

                }
            });
        }

        editText = this.titleField;
        if (editText != null) {
            // This is the same delayed inline check, applied to the title against
            // max_length_title.
            editText.addTextChangedListener(new DelayedTextWatcher(this.getResources().getInteger(R.integer.delay_edit_text_watcher)) {
                @Override
                public void afterTextChangedDelayed(Editable editable) {
                    String value = String.valueOf(editable);
                    EditText field;
                    if (value.length() > NewBannerActivity.this.getResources().getInteger(R.integer.max_length_title)) {
                        field = NewBannerActivity.this.titleField;
                        if (field == null) {
                            return;
                        }

                        field.setError(NewBannerActivity.this.getString(R.string.max_char_length_title));
                    } else {
                        field = NewBannerActivity.this.titleField;
                        if (field == null) {
                            return;
                        }

                        field.setError(null);
                    }

                }
            });
        }

        Button button = this.postButton;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    // Validation runs before the network check, so form errors are reported even
                    // when offline. submitBanner is called only when both pass.
                    boolean isValid = NewBannerActivity.this.validateForm();
                    if (isValid) {
                        if (!NetworkUtils.isNetworkAvailable(NewBannerActivity.this.getApplicationContext())) {
                            NewBannerActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public final void run() {
                                    Context applicationContext = NewBannerActivity.this.getApplicationContext();
                                    HelperTools tools = new HelperTools(applicationContext);
                                    String text = NewBannerActivity.this.getString(R.string.no_internet);
                                    tools.toastStatus(text, 1, ToastType.NO_INTERNET);
                                }
                            });
                        } else {
                            NewBannerActivity.this.submitBanner();
                        }
                    }

                }
            });
        }

        // The checkbox label gets the bold font before its listener is attached.
        if (this.locationCheckBox != null) {
            CheckBox checkBox = this.locationCheckBox;
            checkBox.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_bold));
        }

        if (this.locationCheckBox != null) {
            ((CheckBox) this.locationCheckBox).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Only checking the box starts a lookup. Unchecking it does not clear
                    // location, so an earlier fix is still sent with the banner.
                    if (isChecked) {
                        NewBannerActivity.this.fetchLocation();
                    }

                }
            });
        }

        if (this.photosButton != null) {
            this.photosButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    NewBannerActivity.this.openImagePicker();
                }
            });
        }
    }

    private final void setupSpinners() {
        ArrayAdapter<CharSequence> priceAdapter = ArrayAdapter.createFromResource(this, R.array.array_new_banner_price, R.layout.spinner_item);
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this, R.array.array_banner_types, R.layout.spinner_item);
        // Names are copied in department order, so one spinner position indexes both departments
        // and departmentNames.
        final String[] departmentNames = new String[this.departments.size()];
        int count = this.departments.size();

        for (int index = 0; index < count; ++index) {
            departmentNames[index] = this.departments.get(index).getLib_dep();
        }

        ArrayAdapter<String> departmentAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, departmentNames);
        departmentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        priceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        AppCompatSpinner spinner = this.priceTypeSpinner;
        if (spinner != null) {
            Drawable background = spinner.getBackground();
            if (background != null) {
                background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
            }
        }

        spinner = this.typeSpinner;
        if (spinner != null) {
            Drawable background = spinner.getBackground();
            if (background != null) {
                background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
            }
        }

        spinner = this.departmentSpinner;
        if (spinner != null) {
            Drawable background = spinner.getBackground();
            if (background != null) {
                background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                        ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
            }
        }

        spinner = this.priceTypeSpinner;
        if (spinner != null) {
            spinner.setAdapter(priceAdapter);
        }

        spinner = this.typeSpinner;
        if (spinner != null) {
            spinner.setAdapter(typeAdapter);
        }

        spinner = this.departmentSpinner;
        if (spinner != null) {
            spinner.setAdapter(departmentAdapter);
        }

        spinner = this.priceTypeSpinner;
        if (spinner != null) {
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    NewBannerActivity.this.setPriceType(position);
                    // Positions 1 and 4 hide the price view and mark the price as hidden, and
                    // every other position shows it. INVISIBLE keeps the view's space in the
                    // layout. The view is found through findCachedViewById using
                    // ViewIds.NEW_BANNER_PRICE.
                    if (position != 1 && position != 4) {
                        EditText priceView = (EditText) NewBannerActivity.this.findCachedViewById(ViewIds.NEW_BANNER_PRICE);
                        priceView.setVisibility(View.VISIBLE);
                        NewBannerActivity.this.setPriceHidden(false);
                    } else {
                        EditText priceView = (EditText) NewBannerActivity.this.findCachedViewById(ViewIds.NEW_BANNER_PRICE);
                        priceView.setVisibility(View.INVISIBLE);
                        NewBannerActivity.this.setPriceHidden(true);
                    }

                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        // Preselects type position 14 and price position 4. Both match the typeId and
        // pricingType start values that validateForm rejects.
        Spinner selectionSpinner = this.typeSpinner;
        if (selectionSpinner != null) {
            selectionSpinner.setSelection(14);
        }

        selectionSpinner = this.priceTypeSpinner;
        if (selectionSpinner != null) {
            selectionSpinner.setSelection(4);
        }

        selectionSpinner = this.typeSpinner;
        if (selectionSpinner != null) {
            selectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The type is stored as the raw spinner position, and submitBanner converts it
                    // to a string.
                    NewBannerActivity.this.typeId = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        selectionSpinner = this.departmentSpinner;
        if (selectionSpinner != null) {
            selectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is saved before populateCommunes reads it back through
                    // getDepartmentIndex. The department name comes from the array captured when
                    // the spinner was built.
                    NewBannerActivity.this.setDepartmentIndex(position);
                    NewBannerActivity.this.setDepartment(departmentNames[position]);
                    NewBannerActivity.this.populateCommunes(NewBannerActivity.this.getDepartmentIndex());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

    }

    /**
     * Fills the city spinner with the communes of the department at spinnerPos. Each call replaces
     * the adapter and listener, so city keeps its earlier value until the new spinner reports a
     * selection.
     */
    private final void populateCommunes(int spinnerPos) {
        if (spinnerPos != -1) {
            List<Commune> communes = this.departments.get(spinnerPos).getCommunes();
            Integer communeCount = communes != null ? communes.size() : null;
            final String[] communeNames = new String[communeCount.intValue()];
            communes = this.departments.get(spinnerPos).getCommunes();
            Integer total = communes != null ? communes.size() : null;
            int limit = total.intValue();

            for (int index = 0; index < limit; ++index) {
                List<Commune> departmentCommunes = this.departments.get(spinnerPos).getCommunes();
                Commune commune;
                // A null entry in the communes list becomes a null name in the spinner.
                communeNames[index] = departmentCommunes != null && (commune = departmentCommunes.get(index)) != null
                        ? commune.getLib_com() : null;
            }

            ArrayAdapter<String> communeAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, communeNames);
            AppCompatSpinner spinner = this.citySpinner;
            if (spinner != null) {
                spinner.setAdapter(communeAdapter);
            }

            spinner = this.citySpinner;
            if (spinner != null) {
                Drawable background = spinner.getBackground();
                if (background != null) {
                    background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                            ContextCompat.getColor(this.getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
                }
            }

            communeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            spinner = this.citySpinner;
            if (spinner != null) {
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        NewBannerActivity activity = NewBannerActivity.this;
                        // communeNames is captured per call, so this listener always reads the
                        // names of the department that built it.
                        String communeName = communeNames[position];
                        activity.city = communeName;
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }

        }
    }

    private final void initLocationClient() {
        this.locationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    private final void fetchLocation() {
        // 0 is PackageManager.PERMISSION_GRANTED. Without the permission, the request is sent and
        // onRequestPermissionsResult completes the lookup.
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            FusedLocationProviderClient client = this.locationClient;
            if (client == null) {
                return;
            }

            Task<Location> lastLocation = client.getLastLocation();
            if (lastLocation != null) {
                lastLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public final void onSuccess(Location it) {
                        // A null last location is stored as null, which clears any earlier fix,
                        // and no toast is shown.
                        NewBannerActivity.this.location = it;
                        if (NewBannerActivity.this.location != null) {
                            Location current = NewBannerActivity.this.location;
                            if ((current != null ? Double.valueOf(current.getLatitude()) : null) != null) {
                                current = NewBannerActivity.this.location;
                                if ((current != null ? Double.valueOf(current.getLongitude()) : null) != null) {
                                    HelperTools tools = new HelperTools(NewBannerActivity.this);
                                    String text = NewBannerActivity.this.getResources().getString(R.string.new_offer_location_added);
                                    tools.toastStatus(text, 0, ToastType.INFO);
                                    StringBuilder builder = new StringBuilder().append("Location.Lat = ");
                                    current = NewBannerActivity.this.location;
                                    StringBuilder message = builder.append(current != null
                                            ? Double.valueOf(current.getLatitude()) : null).append(", Location.Lng = ");
                                    current = NewBannerActivity.this.location;
                                    Timber.d(message.append(current != null
                                            ? Double.valueOf(current.getLongitude()) : null).toString());
                                }
                            }
                        }

                    }
                });
            }
        } else {
            this.requestLocationPermission();
        }
    }

    /**
     * The request code must match the one checked in onRequestPermissionsResult.
     */
    private final void requestLocationPermission() {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, Constants.REQUEST_CODE_FINE_LOCATION_PERMISSION);
    }

    /**
     * Parses the bundled location JSON with Gson into an array of Departement and copies it into a
     * mutable ArrayList.
     */
    private final void loadDepartments() {
        try {
            AssetManager assets = this.getAssets();
            InputStream inputStream = assets != null ? assets.open("locations/location_bj.json") : null;
            Gson gson = new Gson();
            if (inputStream != null) {
                Object parsed = gson.fromJson(new InputStreamReader(inputStream), Departement[].class);
                inputStream.close();
                List list = Arrays.asList((Object[]) parsed);
                this.departments = new ArrayList<>(list);
            }
        } catch (IOException exception) {
            // If the asset cannot be read, the error is logged and departments keeps its previous
            // value.
            exception.printStackTrace();
            Timber.e(String.valueOf(Unit.INSTANCE));
        }

    }

    /**
     * Shows the progress dialog, reserves a push key and fills a Banner from the form fields, then
     * starts one compressed upload per image. Nothing is written to the database here.
     * DownloadUrlListener saves the banner to ref once the URL for the last index arrives.
     */
    private final void submitBanner() {
        this.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                NewBannerActivity.this.getAlertDialog().show();
            }
        });
        // push() generates a unique, time-ordered key on the client. The key becomes the banner id
        // and also the storage folder name for its images.
        final DatabaseReference ref = FirebaseDatabase.getInstance().getReference("/banners/").push();
        final String key = ref.getKey();
        // One timestamp string is used for both the created and updated dates.
        String date = HelperTools.Companion.getSimpleDateFormat().format(new Date());
        final Banner banner = new Banner();
        banner.setBannerId(key);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = auth.getCurrentUser();
        String userId = currentUser != null ? currentUser.getUid() : null;
        banner.setUserId(userId);
        banner.setTypeId(String.valueOf(this.typeId));
        AppCompatEditText field = this.titleField;
        Editable text = field != null ? field.getText() : null;
        String value = text != null ? text.toString() : null;
        banner.setTitle(value);
        field = this.descriptionField;
        text = field != null ? field.getText() : null;
        value = text != null ? text.toString() : null;
        banner.setDescription(value);
        // Latitude and longitude are stored as strings, and only when a location was obtained.
        Location current = this.location;
        Double coordinate = current != null ? Double.valueOf(current.getLatitude()) : null;
        if (coordinate != null) {
            current = this.location;
            coordinate = current != null ? Double.valueOf(current.getLongitude()) : null;
            if (coordinate != null) {
                current = this.location;
                value = current != null ? String.valueOf(current.getLatitude()) : null;
                banner.setLatitude(value);
                current = this.location;
                value = current != null ? String.valueOf(current.getLongitude()) : null;
                banner.setLongitude(value);
            }
        }

        // A hidden price leaves the banner's price unset. A shown price is parsed with
        // Integer.parseInt from the field's text.
        if (!this.priceHidden) {
            Integer price = null;
            field = this.priceField;
            if (field != null) {
                text = field.getText();
                if (text != null) {
                    value = text.toString();
                    if (value != null) {
                        price = Integer.parseInt(value);
                    }
                }
            }
            banner.setPrice(price);
        }

        banner.setPricingType(this.pricingType);
        banner.setDateCreated(date);
        banner.setDateUpdated(date);
        banner.setDepartment(this.department);
        banner.setCity(this.city);
        // This map is shared by every upload listener of this submission. Each download URL is
        // stored under its image index as a string key, and the entry under "0" becomes the cover
        // image.
        final HashMap urls = new HashMap<>();
        int count = this.images.size();

        for (int index = 0; index < count; ++index) {
            if (this.images.get(index).getPath() != null) {
                // Each image gets a random file name inside the banner's folder, so repeated
                // uploads under one key do not overwrite each other.
                final String filename = UUID.randomUUID().toString();
                final StorageReference storageRef = FirebaseStorage.getInstance().getReference("/images/banners/public/" + key + "/" + filename);
                this.sourceFile = FileUtils.getFile(this, Uri.fromFile(new File(this.images.get(index).getPath())));
                if (this.sourceFile != null) {
                    Compressor compressor = new Compressor(this);
                    // The compressor limits width to 512 pixels at quality 100.
                    compressor.setMaxWidth(512);
                    compressor.setQuality(100);
                    try {
                        this.compressedFile = compressor.compressToFile(this.sourceFile);
                    } catch (IOException e) {
                        Timber.e(e);
                        // An image that fails to compress is logged and skipped, and the loop goes
                        // on with the next index.
                        continue;
                    }
                    storageRef.putFile(Uri.fromFile(this.compressedFile))
                            .addOnSuccessListener(new ImageUploadListener<>(this, storageRef, urls, index, banner, ref));
                }
            }
        }

    }

    /**
     * Checks the fields in a fixed order, stops at the first failure and shows one toast for it.
     * The order is: an image is present, the title has 5 to max_length_title characters, the type
     * is not 14, the description has 10 to max_length_description characters, the pricing is not
     * 4, and the price is non-empty when shown. For example, the title "Sale" has 4 characters and
     * fails before any later check.
     */
    private final boolean validateForm() {
        HelperTools tools;
        String message;
        if (this.images.size() == 0) {
            tools = new HelperTools(this);
            message = this.getResources().getString(R.string.new_banner_image_empty);
            tools.toastStatus(message, 0, ToastType.FAILURE);
            return false;
        } else {
            Editable text = this.titleField != null ? this.titleField.getText() : null;
            Integer length = text != null ? text.length() : null;
            if (length.intValue() < 5) {
                tools = new HelperTools(this);
                message = this.getResources().getString(R.string.new_offer_title_empty);
                tools.toastStatus(message, 0, ToastType.FAILURE);
                return false;
            } else {
                text = this.titleField != null ? this.titleField.getText() : null;
                length = text != null ? text.length() : null;
                if (length.intValue() > this.getResources().getInteger(R.integer.max_length_title)) {
                    tools = new HelperTools(this);
                    message = this.getResources().getString(R.string.max_char_length_title);
                    tools.toastStatus(message, 0, ToastType.FAILURE);
                    return false;
                } else if (this.typeId == 14) {
                    tools = new HelperTools(this);
                    message = this.getResources().getString(R.string.new_banner_type_empty);
                    tools.toastStatus(message, 0, ToastType.FAILURE);
                    return false;
                } else {
                    text = this.descriptionField != null ? this.descriptionField.getText() : null;
                    String value = text != null ? text.toString() : null;
                    Boolean isEmpty = value != null ? value.length() == 0 : null;
                    // An empty description, or one with fewer than 10 characters such as "Nice
                    // shop" with 9, falls through to the shared description toast below.
                    if (!isEmpty) {
                        text = this.descriptionField != null ? this.descriptionField.getText() : null;
                        length = text != null ? text.length() : null;
                        if (length.intValue() >= 10) {
                            text = this.descriptionField != null ? this.descriptionField.getText() : null;
                            length = text != null ? text.length() : null;
                            if (length.intValue() > this.getResources().getInteger(R.integer.max_length_description)) {
                                tools = new HelperTools(this);
                                message = this.getResources().getString(R.string.max_char_length_description);
                                tools.toastStatus(message, 0, ToastType.FAILURE);
                                return false;
                            }

                            if (this.pricingType == 4) {
                                tools = new HelperTools(this);
                                message = this.getResources().getString(R.string.new_banner_wrong_pricing_type);
                                tools.toastStatus(message, 0, ToastType.FAILURE);
                                return false;
                            }

                            if (!this.priceHidden) {
                                text = this.priceField != null ? this.priceField.getText() : null;
                                value = text != null ? text.toString() : null;
                                isEmpty = value != null ? value.length() == 0 : null;
                                if (isEmpty) {
                                    tools = new HelperTools(this);
                                    message = this.getResources().getString(R.string.new_offer_price_empty);
                                    tools.toastStatus(message, 0, ToastType.FAILURE);
                                    return false;
                                }
                            }

                            // True only when every check above has passed.
                            return true;
                        }
                    }

                    tools = new HelperTools(this);
                    message = this.getResources().getString(R.string.new_offer_description_empty);
                    tools.toastStatus(message, 0, ToastType.FAILURE);
                    return false;
                }
            }
        }
    }

    /**
     * Opens the image picker in folder mode, without videos, with the camera allowed and at most
     * one image. The choice comes back through onActivityResult.
     */
    private final void openImagePicker() {
        ImagePicker picker = ImagePicker.create(this);
        picker.returnMode(ReturnMode.NONE);
        picker.folderMode(true);
        picker.toolbarFolderTitle(this.getResources().getString(R.string.new_offer_img_picker_folder));
        picker.toolbarImageTitle(this.getResources().getString(R.string.new_offer_img_picker_toolbar_title));
        picker.toolbarArrowColor(Color.BLACK);
        picker.multi();
        picker.includeVideo(false);
        picker.limit(1);
        picker.showCamera(true);
        picker.imageDirectory(this.getResources().getString(R.string.new_offer_img_picker_img_directory));
        picker.enableLog(true);
        picker.start();
    }

    /**
     * Compares width divided by height with 2 within 0.00001, which in practice requires an exact
     * ratio. 1024x512 passes. 1025x512 gives about 2.00195 and fails.
     */
    private final boolean isTwoToOneRatio(Bitmap bitmap) {
        float ratio = (float) bitmap.getWidth() / (float) bitmap.getHeight();
        float difference = 0.00001F;
        return Math.abs(ratio - (float) 2) < difference;
    }

    private final void setPlaceholderImage() {
        Locale locale = Locale.getDefault();
        // Devices whose default language is French get the French placeholder, and all others get
        // the default one.
        if ("fr".equals(locale.getLanguage())) {
            ((ImageView) this.findCachedViewById(ViewIds.NEW_BANNER_IMAGE_VIEW)).setImageResource(R.drawable.banner_placeholder_fr);
        } else {
            ((ImageView) this.findCachedViewById(ViewIds.NEW_BANNER_IMAGE_VIEW)).setImageResource(R.drawable.banner_placeholder);
        }

    }

    /**
     * Looks a view up once and caches it by id in viewCache. A null result is stored too, but it
     * counts as a miss, so the next call searches again.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    /**
     * Read by the department listener right after setDepartmentIndex, and then passed to
     * populateCommunes.
     */
    public final int getDepartmentIndex() {
        return this.departmentIndex;
    }

    public final void setDepartmentIndex(int departmentIndex) {
        this.departmentIndex = departmentIndex;
    }

    /**
     * Set by the price spinner listener. validateForm and submitBanner read the field to decide
     * whether the price matters.
     */
    public final void setPriceHidden(boolean priceHidden) {
        this.priceHidden = priceHidden;
    }

    /**
     * Stores the price spinner position. validateForm rejects the value 4, and submitBanner writes
     * the value unchanged as the pricing type.
     */
    public final void setPriceType(int pricingType) {
        this.pricingType = pricingType;
    }

    /**
     * Holds the selected department's name, which submitBanner copies into the banner.
     */
    public final void setDepartment(String department) {
        this.department = department;
    }
}
