/*
 * Lets the user change an offer they already posted. The form is filled from the offer, and the
 * user can pick new photos, change category, pricing, department and city, and attach the device
 * location; saving writes the edited offer to the database. onCreate runs its steps in a fixed
 * order: departments load from a bundled JSON asset before setupSpinners builds the department
 * adapter, and showLoadingDialog creates progressDialog before populateFormFromOffer shows it.
 * Form state lives in fields that the spinner listeners and populateFormFromOffer update and that
 * validateForm and saveOffer read. With new photos, saveOffer uploads each compressed file first
 * and saves once every download URL is known; otherwise it saves the form at once.
 */
package meldarix.solutions.xobo.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.viewpager.widget.ViewPager;

import com.esafirm.imagepicker.features.ImagePicker;
import com.esafirm.imagepicker.features.ReturnMode;
import com.esafirm.imagepicker.model.Image;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import kotlin.Unit;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.adapters.ImagePagerAdapter;
import meldarix.solutions.xobo.adapters.ImageUrlPagerAdapter;
import meldarix.solutions.xobo.models.Commune;
import meldarix.solutions.xobo.models.Departement;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.User;
import meldarix.solutions.xobo.utils.FileUtils;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.ToastType;
import timber.log.Timber;
import id.zelory.compressor.Compressor;

/**
 * Edits an existing offer passed in the intent together with the current user; if either extra is
 * missing the screen closes at once. Saving writes the whole edited offer back to
 * /offers/<offerId>, replacing what is stored there, and to the copies that posting it made.
 */
public final class EditOfferActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult; it only
     * has to differ from other request codes this activity receives.
     */
    private static final int REQUEST_LOCATION = 8790;

    private Toolbar toolbar;
    private ViewPager viewPager;

    private User currentUser;
    private Offer offer;
    /**
     * Both files are reused on each pass of the upload loop in saveOffer, so they hold only the
     * most recently processed image.
     */
    private File imageFile;
    private File compressedFile;
    /**
     * Images returned by the picker; empty until the picker returns. When it is non-empty,
     * saveOffer takes the upload path instead of saving the form data alone.
     */
    private List<Image> selectedImages = new ArrayList<>();
    /**
     * Counts the offer's photos: first the stored URLs from populateFormFromOffer, then the size
     * of a new picker selection. validateForm reads it so an offer that already has photos passes
     * without new picks.
     */
    private int imageCount;
    /**
     * Last known device location, null until fetched; saveOffer writes its coordinates only when
     * it is non-null.
     */
    private Location location;

    private FusedLocationProviderClient fusedLocationClient;

    private AlertDialog progressDialog;

    private ImagePagerAdapter imagePagerAdapter;
    private ImageUrlPagerAdapter urlPagerAdapter;

    private ArrayList<Departement> departments = new ArrayList<>();
    private ArrayAdapter<String> departmentAdapter;
    private ArrayAdapter<String> cityAdapter;

    /**
     * -1 means no department has been reported yet; the department listener overwrites it with the
     * selected position.
     */
    private int departmentIndex = -1;
    /**
     * Position in the price type spinner; position 0 is the only one that keeps the price field
     * visible and required.
     */
    private int pricingType;
    /**
     * Starts at 12, the position setupSpinners selects by default, and validateForm refuses to
     * save while it is still 12, so the category must be chosen or restored from the offer.
     */
    private int categoryIndex = 12;
    /**
     * True while a non-zero pricing type is selected; validateForm and saveOffer then ignore the
     * price field.
     */
    private boolean priceHidden;

    /**
     * Names rather than positions: restored from the offer, updated by the department and city
     * listeners, and copied into the offer on save.
     */
    private String department = "";
    private String city = "";

    /**
     * Created lazily by findViewCached on first use.
     */
    private HashMap<Integer, View> viewCache;

    /**
     * The user's answer arrives asynchronously in onRequestPermissionsResult under
     * REQUEST_LOCATION.
     */
    private void requestLocationPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_LOCATION);
    }

    /**
     * With permission, reads the last known location; without it, asks for the permission, and
     * onRequestPermissionsResult does the same read once access is granted.
     */
    private void fetchLocation() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (fusedLocationClient != null) {
                Task<Location> task = fusedLocationClient.getLastLocation();
                if (task != null) {
                    // getLastLocation can succeed with a null location; that overwrites any
                    // earlier location and shows no toast.
                    task.addOnSuccessListener(location -> {
                        this.location = location;
                        if (this.location != null) {
                            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_location_added), Toast.LENGTH_SHORT, ToastType.INFO);
                            Timber.d("Location.Lat = " + this.location.getLatitude() + ", Location.Lng = " + this.location.getLongitude());
                        }
                    });
                }
            }
        } else {
            requestLocationPermission();
        }
    }

    /**
     * The home button is shown as a close icon; tapping it reaches onBackPressed through
     * onOptionsItemSelected.
     */
    private void setupToolbar() {
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_close);
    }

    /**
     * Wires the post button, the photo button and the location checkbox. Posting validates the
     * form first, then checks the network, and only then calls saveOffer.
     */
    private void setupListeners() {
        // Stored in a field because showRemoteImages, showLocalImages and updatePhotoCount set
        // adapters and backgrounds on it later.
        viewPager = findViewById(R.id.activity_new_offer_viewpager);

        AppCompatEditText description = findViewById(R.id.activity_new_offer_description);

        AppCompatButton postOfferButton = (AppCompatButton) findViewCached(R.id.post_offer_button);
        // A failed validation has already shown its own toast, so nothing more happens here.
        postOfferButton.setOnClickListener(view -> {
            if (validateForm()) {
                if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    runOnUiThread(() ->
                            new HelperTools(getApplicationContext()).toastStatus(getString(R.string.no_internet), Toast.LENGTH_LONG, ToastType.NO_INTERNET));
                } else {
                    saveOffer();
                }
            }
        });

        ImageButton backButton = (ImageButton) findViewCached(R.id.activity_new_offer_button_photos);
        // Despite its name, this button opens the image picker.
        backButton.setOnClickListener(view -> openImagePicker());

        CheckBox checkBox = (CheckBox) findViewCached(R.id.post_offer_checkbox_localisation);
        checkBox.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_bold));
        // Only checking the box fetches a location. Unchecking it leaves any fetched location in
        // place, and saveOffer still writes it.
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                fetchLocation();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed already finishes the activity; the slide_down exit animation then
        // replaces the default transition.
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    // Looks views up once by id and caches them.
    public View findViewCached(int viewId) {
        // The cache stays valid only while the same content view is set.
        if (viewCache == null) viewCache = new HashMap<>();
        View value = viewCache.get(viewId);
        // A missing id stores null, which reads back as a miss, so the lookup is repeated on every
        // call for that id.
        if (value == null) {
            value = findViewById(viewId);
            viewCache.put(viewId, value);
        }
        return value;
    }

    private void openImagePicker() {
        // Multi-select is capped at eight images, the camera is offered and videos are excluded;
        // the chosen images come back through onActivityResult.
        ImagePicker.create(this)
                .returnMode(ReturnMode.NONE)
                .folderMode(true)
                .toolbarFolderTitle(getResources().getString(R.string.new_offer_img_picker_folder))
                .toolbarImageTitle(getResources().getString(R.string.new_offer_img_picker_toolbar_title))
                .toolbarArrowColor(Color.BLACK)
                .multi()
                .includeVideo(false)
                .limit(8)
                .showCamera(true)
                .imageDirectory(getResources().getString(R.string.new_offer_img_picker_img_directory))
                .enableLog(true)
                .start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // shouldHandle picks out the picker's own results, so other results are ignored.
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            // A new pick replaces the earlier selection and sets imageCount to its size, which
            // until then counted the offer's stored URLs.
            selectedImages = ImagePicker.getImages(data);
            imageCount = selectedImages.size();
            updatePhotoCount(selectedImages);
        }
    }

    /**
     * Builds but does not show the posting dialog, replacing whatever progressDialog held;
     * saveOffer shows it later.
     */
    private void showNewOfferDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ProgressBar progressBar = dialogView.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = dialogView.findViewById(R.id.dialog_progress_imageview);
        TextView textTitle = dialogView.findViewById(R.id.dialog_progress_title);
        TextView textMessage = dialogView.findViewById(R.id.dialog_progress_message);
        textTitle.setText(getString(R.string.new_offer_dialog_title));
        textMessage.setText(getString(R.string.new_offer_dialog_message));
        imageView.setImageResource(R.drawable.new_offer_placeholder);

        // set color
        Drawable progress = progressBar.getIndeterminateDrawable().mutate();
        progress.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(progress);

        progressDialog = builder.create();
        // A transparent window background leaves only the inflated layout visible.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Same layout as the posting dialog but with loading texts. onCreate builds it so
     * populateFormFromOffer can show it while the form fills.
     */
    private void showLoadingDialog() {
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);

        ProgressBar progressBar = dialogView.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = dialogView.findViewById(R.id.dialog_progress_imageview);
        TextView textTitle = dialogView.findViewById(R.id.dialog_progress_title);
        TextView textMessage = dialogView.findViewById(R.id.dialog_progress_message);
        textTitle.setText(getString(R.string.loading));
        textMessage.setText(getString(R.string.please_wait_while_loading));
        imageView.setImageResource(R.drawable.ic_placeholder_loader);

        // set color
        Drawable progress = progressBar.getIndeterminateDrawable().mutate();
        progress.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(progress);

        progressDialog = builder.create();
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Shows the offer's stored photos, closes the loading dialog and then swaps in the posting
     * dialog for later saves. requireNonNull throws if the offer has no URL list.
     */
    private void showRemoteImages(ArrayList<String> imageUrls) {
        urlPagerAdapter = new ImageUrlPagerAdapter(this, Objects.requireNonNull(imageUrls));
        if (viewPager != null) {
            viewPager.setAdapter(urlPagerAdapter);
        }
        // Called from onCreate on the UI thread, so runOnUiThread runs this at once and dismisses
        // the loading dialog before showNewOfferDialog replaces the field; in the other order the
        // shown dialog's reference would be lost.
        runOnUiThread(() -> {
            AlertDialog dialog = getProgressDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        showNewOfferDialog();
    }

    /**
     * Replaces the remote URL adapter, so the pager then shows only the newly picked images.
     */
    private void showLocalImages(List<Image> imageFiles) {
        imagePagerAdapter = new ImagePagerAdapter(this, imageFiles);
        if (viewPager != null) {
            viewPager.setAdapter(imagePagerAdapter);
        }
    }

    private void setPlaceholderBackground() {
        // Devices whose default language is French get the French placeholder drawable; every
        // other language gets the default one.
        if (Locale.getDefault().getLanguage().equals("fr")) {
            ((ViewPager) findViewCached(R.id.activity_new_offer_viewpager)).setBackgroundResource(R.drawable.offer_placeholder_fr);
        } else {
            ((ViewPager) findViewCached(R.id.activity_new_offer_viewpager)).setBackgroundResource(R.drawable.offer_placeholder);
        }
    }

    /**
     * A null list hides the counter. Otherwise it shows the count, clears the placeholder
     * background and shows the picked images.
     */
    private void updatePhotoCount(List<Image> images) {
        if (images != null) {
            ((TextView) findViewCached(R.id.activity_new_offer_button_photos_count)).setVisibility(View.VISIBLE);
            if (viewPager != null) {
                viewPager.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorTransparent));
            }
            String countText;
            // Worked example: three images format the count string with 3 and "photos"; one image
            // uses 1 and "photo"; zero uses the separate empty string.
            switch (images.size()) {
                case 0:
                    countText = String.format(getApplicationContext().getString(
                            R.string.activity_default_post_photos_count_empty));
                    break;
                case 1:
                    countText = String.format(getApplicationContext().getString(
                            R.string.activity_default_post_photos_count), 1, "photo");
                    break;
                default:
                    countText = String.format(getApplicationContext().getString(
                            R.string.activity_default_post_photos_count), images.size(), "photos");
                    break;
            }
            ((TextView) findViewCached(R.id.activity_new_offer_button_photos_count)).setText(countText);
            showLocalImages(images);
        } else {
            ((TextView) findViewCached(R.id.activity_new_offer_button_photos_count)).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Needs departments already loaded by loadDepartments; an empty list leaves the department
     * spinner empty and the city spinner is never filled.
     */
    private void setupSpinners() {
        ArrayAdapter<CharSequence> pricingTypeAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.array_new_offer_price,
                R.layout.spinner_item
        );
        ArrayAdapter<CharSequence> categoriesAdapter = ArrayAdapter.createFromResource(
                this,
                R.array.array_offer_categories,
                R.layout.spinner_item
        );

        // This local array shadows the field. Its labels follow the list order, so a spinner
        // position is also an index into the departments list for populateCities.
        String[] departments = new String[this.departments.size()];

        for (int i = 0; i < departments.length; i++) {
            departments[i] = this.departments.get(i).getLib_dep();
        }

        // populate departments spinner options
        departmentAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, departments);

        // add style
        departmentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // add style
        pricingTypeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // add style
        categoriesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);

        // set colors
        Drawable bg = ((Spinner) findViewCached(R.id.activity_new_offer_spinner_price_type)).getBackground();
        bg.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
        bg = ((Spinner) findViewCached(R.id.activity_new_offer_spinner_categories)).getBackground();
        bg.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
        bg = ((Spinner) findViewCached(R.id.activity_new_offer_spinner_departments)).getBackground();
        bg.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));

        // set adapters
        ((Spinner) findViewCached(R.id.activity_new_offer_spinner_price_type)).setAdapter(pricingTypeAdapter);
        ((Spinner) findViewCached(R.id.activity_new_offer_spinner_categories)).setAdapter(categoriesAdapter);
        ((Spinner) findViewCached(R.id.activity_new_offer_spinner_departments)).setAdapter(departmentAdapter);

        Spinner priceTypeSpinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_price_type);
        if (priceTypeSpinner != null) {
            priceTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    pricingType = position;
                    // Position 0 is the only pricing type that shows and requires a price; every
                    // other position hides the field.
                    if (position != 0) {
                        ((EditText) findViewCached(R.id.activity_new_offer_price)).setVisibility(View.INVISIBLE);
                        priceHidden = true;
                    } else {
                        ((EditText) findViewCached(R.id.activity_new_offer_price)).setVisibility(View.VISIBLE);
                        priceHidden = false;
                    }
                }
            });
        }

        Spinner categorySpinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_categories);
        if (categorySpinner != null) {
            // Matches the initial categoryIndex of 12, which validateForm rejects until another
            // category is chosen.
            categorySpinner.setSelection(12);
        }

        categorySpinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_categories);
        if (categorySpinner != null) {
            categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    categoryIndex = position;
                }
            });
        }

        Spinner departmentSpinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_departments);
        if (departmentSpinner != null) {
            departmentSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onNothingSelected(AdapterView<?> parent) {}

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The city adapter is rebuilt for every department selection, keeping city
                    // selected when it is one of the department's; it changes only when the city
                    // spinner reports a selection.
                    departmentIndex = position;
                    // Stores the department label rather than the position, since
                    // restoreSpinnerSelections and saveOffer work with names.
                    department = Objects.requireNonNull(departments[position]);
                    populateCities(departmentIndex);
                }
            });
        }
    }

    /**
     * populateFormFromOffer always passes a non-null department, so only the department branch
     * runs there; the city is restored afterwards by populateCities when the department listener
     * fires. ArrayAdapter.getPosition returns -1 for a name not in the list.
     */
    private void restoreSpinnerSelections(String departmentName, String cityName) {
        if (departmentName != null) {
            Integer departmentPosition = departmentAdapter != null ? departmentAdapter.getPosition(departmentName) : null;
            Spinner spinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_departments);
            if (spinner != null) {
                spinner.setSelection(departmentPosition);
            }
        } else if (cityName != null) {
            Integer cityPosition = cityAdapter != null ? cityAdapter.getPosition(cityName) : null;
            Spinner spinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_cities);
            if (spinner != null) {
                spinner.setSelection(cityPosition);
            }
        }
    }

    /**
     * Builds the city labels from the communes of the given department; -1 skips the whole method.
     * Example: a department with three communes yields a three-entry array, and a null commune
     * yields a null label.
     */
    private void populateCities(int departmentIndex) {
        if (departmentIndex != -1) {
            String[] cities = new String[this.departments.get(departmentIndex).getCommunes().size()];
            for (int i = 0; i < this.departments.get(departmentIndex).getCommunes().size(); i++) {
                List<Commune> communes = departments.get(departmentIndex).getCommunes();
                Commune commune = communes != null ? communes.get(i) : null;
                cities[i] = commune != null ? commune.getLib_com() : null;
            }
            // populate cities spinner options
            cityAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, cities);
            ((Spinner) findViewCached(R.id.activity_new_offer_spinner_cities)).setAdapter(cityAdapter);

            // set spinner style
            Drawable background = ((Spinner) findViewCached(R.id.activity_new_offer_spinner_cities)).getBackground();
            background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));

            // add style
            if (cityAdapter != null) {
                // Runs after setAdapter; the dropdown layout is still read when the list opens.
                cityAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            }

            Spinner citySpinner = (Spinner) findViewCached(R.id.activity_new_offer_spinner_cities);
            if (citySpinner != null) {
                // the stored city stays chosen when it belongs to this department, else the first one
                citySpinner.setSelection(Math.max(cityAdapter.getPosition(city), 0));
                citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {}

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // A null label makes requireNonNull throw here.
                        city = Objects.requireNonNull(cities[position]);
                    }
                });
            }
        }
    }

    /**
     * Parses the bundled location asset into Departement objects with Gson. If opening fails,
     * departments stays the empty list set at declaration.
     */
    private void loadDepartments() {
        try {
            AssetManager assets = getAssets();
            InputStream inputStream = assets != null ? assets.open("locations/location_bj.json") : null;

            if (inputStream != null) {
                InputStreamReader reader = new InputStreamReader(inputStream);
                Departement[] parsed = new Gson().fromJson(reader, Departement[].class);
                departments = new ArrayList<>(Arrays.asList(parsed));
            }
        } catch (IOException e) {
            e.printStackTrace();
            Timber.e(String.valueOf(Unit.INSTANCE));
        }
    }

    /**
     * Shows the loading dialog, then copies the offer into the form and into the state fields that
     * saveOffer reads back.
     */
    private void populateFormFromOffer() {
        runOnUiThread(() -> {
            AlertDialog dialog = getProgressDialog();
            if (dialog != null) {
                dialog.show();
            }
        });
        showRemoteImages(offer.getImageUrls());
        ((EditText) findViewCached(R.id.activity_new_offer_title)).setText(offer.getTitle());
        // The category is stored as a string holding a spinner position; text that is not a number
        // throws NumberFormatException here.
        categoryIndex = Integer.parseInt(offer.getCategory());
        ((Spinner) findViewCached(R.id.activity_new_offer_spinner_categories)).setSelection(Integer.parseInt(offer.getCategory()));
        ((EditText) findViewCached(R.id.activity_new_offer_description)).setText(offer.getDescription());
        pricingType = offer.getPricingType();
        ((Spinner) findViewCached(R.id.activity_new_offer_spinner_price_type)).setSelection(offer.getPricingType());
        // The price is filled in only for pricing type 0; for other types priceHidden keeps its
        // value until the price type listener reports the selection.
        if (offer.getPricingType() == 0) {
            priceHidden = false;
            ((EditText) findViewCached(R.id.activity_new_offer_price)).setText(String.valueOf(offer.getPrice()));
        }
        department = Objects.requireNonNull(offer.getDepartment());
        city = Objects.requireNonNull(offer.getCity());
        // Counting the stored URLs lets validateForm accept the offer without new photos.
        imageCount = offer.getImageUrls().size();
        restoreSpinnerSelections(department, city);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_offer);
        // Both extras are required; if either is missing, the form is still set up but the screen
        // closes at once.
        currentUser = getIntent().getParcelableExtra("EXTRA_CURRENT_USER");
        this.offer = getIntent().getParcelableExtra("EXTRA_OFFER");
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        setupToolbar();
        selectedImages = new ArrayList<>();
        loadDepartments();
        setupListeners();
        setupSpinners();
        setPlaceholderBackground();
        // Must come before populateFormFromOffer, which shows this dialog through
        // getProgressDialog.
        showLoadingDialog();
        if (currentUser != null && this.offer != null) {
            populateFormFromOffer();
        } else {
            onBackPressed();
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows its toast and returns false.
     * Example: the title "Bike" has length 4 and fails the first check before any other field is
     * looked at.
     */
    private boolean validateForm() {
        if (((AppCompatEditText) findViewCached(R.id.activity_new_offer_title)).length() < 5) {
            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_title_empty), Toast.LENGTH_SHORT, ToastType.FAILURE);
            return false;
        } else if (categoryIndex == 12) {
            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_category_empty), Toast.LENGTH_SHORT, ToastType.FAILURE);
            return false;
        } else if (((AppCompatEditText) findViewCached(R.id.activity_new_offer_description)).getText().toString().isEmpty()
                || ((AppCompatEditText) findViewCached(R.id.activity_new_offer_description)).length() < 10) {
            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_description_empty), Toast.LENGTH_SHORT, ToastType.FAILURE);
            return false;
        } else if (!priceHidden && ((AppCompatEditText) findViewCached(R.id.activity_new_offer_price)).getText().toString().isEmpty()) {
            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_price_empty), Toast.LENGTH_SHORT, ToastType.FAILURE);
            return false;
        } else if (selectedImages != null && selectedImages.size() == 0 && imageCount == 0) {
            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_image_empty), Toast.LENGTH_SHORT, ToastType.FAILURE);
            return false;
        }

        return true;
    }

    /** Writes the offer to /offers/ and to the lists' copies under /v1/data/offers/ in one update. */
    private Task<Void> saveOfferAndCopies() {
        // updateChildren applies every path in one atomic write, so the offer and its copies are
        // updated together or not at all. Each entry replaces the whole value at its path.
        HashMap<String, Object> paths = new HashMap<>();
        paths.put("/offers/" + offer.getOfferId(), offer);
        paths.put("/v1/data/offers/users-offers/" + offer.getUserId() + "/" + offer.getOfferId(), offer);
        paths.put("/v1/data/offers/offers-users/" + offer.getOfferId() + "/offer", offer);
        paths.put("/v1/data/offers/offers-users/" + offer.getOfferId() + "/dateUpdated", offer.getDateUpdated());
        return FirebaseDatabase.getInstance().getReference().updateChildren(paths);
    }

    /**
     * Shows the posting dialog, copies the form state into the offer, then either uploads the
     * picked images first or saves right away.
     */
    private void saveOffer() {
        runOnUiThread(() -> {
            AlertDialog dialog = getProgressDialog();
            if (dialog != null) {
                dialog.show();
            }
        });
        // The pattern has no zone offset, so the stamp is in the device's default time zone.
        String currentDateAndTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
        offer.setCategory(String.valueOf(categoryIndex));
        offer.setTitle(((AppCompatEditText) findViewCached(R.id.activity_new_offer_title)).getText().toString());
        offer.setDescription(((AppCompatEditText) findViewCached(R.id.activity_new_offer_description)).getText().toString());
        // Without a fetched location, the offer keeps the coordinates it already had.
        if (location != null) {
            offer.setLatitude(String.valueOf(location.getLatitude()));
            offer.setLongitude(String.valueOf(location.getLongitude()));
        }

        // While the price is hidden, the offer keeps its previous price.
        if (!priceHidden) {
            offer.setPrice(Integer.parseInt(((AppCompatEditText) findViewCached(R.id.activity_new_offer_price)).getText().toString()));
        }

        offer.setPricingType(pricingType);

        offer.setDateUpdated(currentDateAndTime);
        offer.setDepartment(department);
        offer.setCity(city);

        // Uploads finish asynchronously: download URLs are collected by image index
        // and the offer is saved once the last index reports back.
        HashMap<String, String> urls = new HashMap<>();
        if (selectedImages.size() > 0) {
            for (int i = 0; i < selectedImages.size(); i++) {
                String path = selectedImages.get(i) != null ? selectedImages.get(i).getPath() : null;
                if (path != null) {
                    // A random name per upload keeps files from overwriting each other in the
                    // offer's storage folder.
                    String filename = UUID.randomUUID().toString();
                    StorageReference refStorage = FirebaseStorage.getInstance().getReference("/images/offers/public/" + offer.getOfferId() + "/" + filename);
                    // decode the picked path to a file right before uploading
                    imageFile = FileUtils.getFile(this, Uri.fromFile(new File(selectedImages.get(i).getPath())));
                    if (imageFile != null) {
                        // Each picked image is scaled to at most 640 px wide and re-encoded at
                        // quality 80 before upload.
                        Compressor compressor = new Compressor(this);
                        compressor.setMaxWidth(640);
                        compressor.setQuality(80);
                        try {
                            compressedFile = compressor.compressToFile(imageFile);
                        } catch (IOException e) {
                            Timber.e(e);
                        }
                    }
                    // Copied into an effectively final local so the callbacks can use it as the
                    // key of this image's URL.
                    final int index = i;
                    refStorage.putFile(Uri.fromFile(compressedFile)).addOnSuccessListener(success -> {
                        StorageMetadata metadata = success.getMetadata();
                        Timber.i("Successfully uploaded image: " + (metadata != null ? metadata.getPath() : null));
                        refStorage.getDownloadUrl().addOnSuccessListener(uri -> {
                            Timber.d("File Location: " + uri);
                            urls.put(String.valueOf(index), uri.toString());
                            // the offer is saved once every image's URL is known, in any order
                            if (urls.size() == selectedImages.size()) {
                                if (offer != null) {
                                    // The offer's URL list is replaced by the newly uploaded URLs
                                    // alone; previously stored URLs are not carried over.
                                    offer.setImageUrls(new ArrayList<>(urls.values()));
                                }
                                saveOfferAndCopies().addOnSuccessListener(unused -> {
                                    runOnUiThread(() -> {
                                        AlertDialog dialog = getProgressDialog();
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    });
                                    new HelperTools(this).toastStatus(getResources().getString(R.string.update_offer_success_msg), Toast.LENGTH_SHORT, ToastType.SUCCESS);
                                    Timber.i("Successfully saved offer to Firebase Database");
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    // RESULT_OK tells the caller the offer changed, and
                                    // onBackPressed then closes the screen.
                                    onBackPressed();
                                }).addOnFailureListener(e -> {
                                    runOnUiThread(() -> {
                                        AlertDialog dialog = getProgressDialog();
                                        if (dialog != null) {
                                            dialog.dismiss();
                                        }
                                    });
                                    new HelperTools(this).toastStatus(
                                            getResources().getString(R.string.update_offer_failure_msg, e.getLocalizedMessage()),
                                            Toast.LENGTH_SHORT, ToastType.FAILURE);
                                    Timber.e("Failed to save offer to Firebase Database: " + e.getLocalizedMessage());
                                });
                            }
                        }).addOnFailureListener(this::onUploadFailed);
                    }).addOnFailureListener(this::onUploadFailed);
                }
            }
        } else {
            // no new images to upload, only the form data is saved
            saveOfferAndCopies().addOnSuccessListener(unused -> {
                runOnUiThread(() -> {
                    AlertDialog dialog = getProgressDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
                new HelperTools(this).toastStatus(getResources().getString(R.string.update_offer_success_msg), Toast.LENGTH_SHORT, ToastType.SUCCESS);
                Timber.i("Successfully saved offer to Firebase Database");
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                onBackPressed();
            }).addOnFailureListener(e -> {
                runOnUiThread(() -> {
                    AlertDialog dialog = getProgressDialog();
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                });
                new HelperTools(this).toastStatus(
                        getResources().getString(R.string.update_offer_failure_msg, e.getLocalizedMessage()),
                        Toast.LENGTH_SHORT, ToastType.FAILURE);
                Timber.e("Failed to save offer to Firebase Database: " + e.getLocalizedMessage());
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // After handling home, the call still falls through to super.
        if (item.getItemId() == android.R.id.home) {
            // back button pressed
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the location request is handled. An empty grantResults means the request was
        // interrupted, and it is treated like a denial.
        if (requestCode == REQUEST_LOCATION) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (fusedLocationClient != null) {
                    Task<Location> task = fusedLocationClient.getLastLocation();
                    if (task != null) {
                        // Unlike fetchLocation, the toast appears here even when the location is
                        // null.
                        task.addOnSuccessListener(location -> {
                            this.location = location;
                            Timber.d("Location.Lat = " + (this.location != null ? Double.valueOf(this.location.getLatitude()) : null)
                                    + ", Location.Lng = " + (this.location != null ? Double.valueOf(this.location.getLongitude()) : null));
                            new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_location_added), Toast.LENGTH_SHORT, ToastType.INFO);
                        });
                    }
                }
            } else {
                // request denied
                new HelperTools(this).toastStatus(getResources().getString(R.string.new_offer_location_denied), Toast.LENGTH_LONG, ToastType.WARNING);
            }
        }
    }

    public void setDepartmentIndex(int departmentIndex) {
        this.departmentIndex = departmentIndex;
    }

    /**
     * Changing it here does not change the price field's visibility; validateForm and saveOffer
     * read the flag directly.
     */
    public void setPriceHidden(boolean priceHidden) {
        this.priceHidden = priceHidden;
    }

    public void setPricingType(int pricingType) {
        this.pricingType = pricingType;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    // An image that could not be uploaded stops the save: the dialog closes and the error shows.
    private void onUploadFailed(Exception e) {
        runOnUiThread(() -> {
            AlertDialog dialog = getProgressDialog();
            if (dialog != null) {
                dialog.dismiss();
            }
        });
        new HelperTools(this).toastStatus(getResources().getString(R.string.update_offer_failure_msg, e.getLocalizedMessage()),
                Toast.LENGTH_SHORT, ToastType.FAILURE);
    }

    /**
     * Returns whichever dialog was built last: the loading dialog until showRemoteImages runs, the
     * posting dialog after that, and null before showLoadingDialog.
     */
    public AlertDialog getProgressDialog() {
        return progressDialog;
    }

    public int getDepartmentIndex() {
        return departmentIndex;
    }
}
