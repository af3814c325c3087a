/*
 * Screen for composing and publishing a real estate offer. onCreate loads departments from a JSON
 * asset and builds the toolbar, form, spinners, feature toggles and the hidden progress dialog.
 * Listeners copy the user's input into fields such as typeOfGood, department, city, features,
 * selectedImages and location. The submit button runs validateForm, checks the network and calls
 * submitOffer. submitOffer fills the single offer object and starts one storage upload per image,
 * and the listener classes in this package then finish the database writes and close the screen.
 */
package meldarix.solutions.xobo.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.appcompat.widget.AppCompatSpinner;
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
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.gson.Gson;
import com.nex3z.togglebuttongroup.MultiSelectToggleGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.ViewIds;
import meldarix.solutions.xobo.adapters.ImagePagerAdapter;
import meldarix.solutions.xobo.models.Commune;
import meldarix.solutions.xobo.models.Departement;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.utils.Constants;
import meldarix.solutions.xobo.utils.FileUtils;
import meldarix.solutions.xobo.utils.HelperTools;
import meldarix.solutions.xobo.utils.NetworkUtils;
import meldarix.solutions.xobo.utils.ToastType;
import meldarix.solutions.xobo.views.DelayedTextWatcher;
import timber.log.Timber;
import id.zelory.compressor.Compressor;
import com.nex3z.togglebuttongroup.button.LabelToggle;

public final class NewRealEstateOfferActivity extends AppCompatActivity {

    /**
     * Upper bound on the number of images the picker lets the user choose; openImagePicker passes
     * it to picker.limit.
     */
    private static int maxImages = 20;

    /**
     * The form container; fadeInContainer animates it in and sets it visible.
     */
    private LinearLayout container;

    public Toolbar toolbar;

    private ViewPager viewPager;

    private AppCompatEditText descriptionEditText;

    private ImagePagerAdapter imagePagerAdapter;

    private MultiSelectToggleGroup featureToggleGroup;

    /**
     * Filled by loadDepartments from the asset. Position i here is position i in the department
     * spinner, and populateCities uses that position to find the communes. It starts empty, so the
     * spinner has no entries if the asset can't be read.
     */
    private ArrayList<Departement> departments = new ArrayList<>();

    /**
     * Position of the chosen department in departments; -1 means none has been chosen yet, and
     * populateCities ignores it.
     */
    private int selectedDepartmentPosition = -1;

    /**
     * Built once by showProgressDialog during setupViews and shown by submitOffer. The Dismiss
     * runnables dismiss it after reaching it through getProgressDialog.
     */
    private AlertDialog progressDialog;

    /**
     * Scratch files overwritten for each image inside submitOffer's loop, just before that image's
     * putFile call, which reads them at once.
     */
    private File imageFile;

    private File compressedImageFile;

    /**
     * Zero-based indexes of the checked feature toggles, rebuilt on every toggle change. onCreate
     * creates the list before setupViews attaches the listener that fills it.
     */
    private ArrayList<Integer> features;

    /**
     * Images from the picker, replaced as a whole on each picker result. Its size is the number of
     * download URLs that ImageUrlCallback waits for before it saves the offer.
     */
    private List<Image> selectedImages;

    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Last known device location, or null when none was fetched or the checkbox was cleared.
     * submitOffer writes coordinates only when it is non-null.
     */
    private Location location;

    /**
     * Spinner positions of the chosen good type and duration, stored on the offer as plain indexes
     * into the resource arrays.
     */
    private int typeOfGood;

    private int typeOfDuration;

    /**
     * Names chosen in the department and city spinners, empty until a selection is made.
     */
    private String department = "";

    private String city = "";

    /**
     * One offer object for the life of the activity. submitOffer fills it and the listener chain
     * reads it through getOffer, so each submission overwrites the same instance.
     */
    private final OfferRealEstate offer = new OfferRealEstate();

    /**
     * Created lazily by findViewCached; maps a view id to its view.
     */
    private HashMap viewIdCache;

    /**
     * Opens a multi-select image picker limited to maxImages, with the camera shown and videos
     * excluded. The chosen images come back through onActivityResult.
     */
    private final void openImagePicker() {
        ImagePicker picker = ImagePicker.create(this);
        picker.returnMode(ReturnMode.NONE);
        picker.folderMode(true);
        picker.toolbarFolderTitle(getResources().getString(R.string.new_offer_img_picker_folder));
        picker.toolbarImageTitle(getResources().getString(R.string.new_offer_img_picker_toolbar_title));
        picker.toolbarArrowColor(Color.BLACK);
        picker.multi();
        picker.includeVideo(false);
        picker.limit(maxImages);
        picker.showCamera(true);
        picker.imageDirectory(getResources().getString(R.string.new_offer_img_picker_img_directory));
        picker.enableLog(true);
        picker.start();
    }

    private final void fadeInContainer() {
        // The post runs after the current main-thread work, so when called from onCreate the 100
        // ms fade starts after onCreate returns. Nothing happens if the layout has no container.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public final void run() {
                Animation animation = AnimationUtils.loadAnimation(NewRealEstateOfferActivity.this,
                        android.R.anim.fade_in);
                animation.setDuration(100L);
                LinearLayout layout = NewRealEstateOfferActivity.this.container;
                if (layout != null) {
                    layout.startAnimation(animation);
                    layout.setVisibility(View.VISIBLE);
                }

            }
        });
    }

    private final void requestLocationPermission() {
        // The request code is the one checked in onRequestPermissionsResult
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, Constants.REQUEST_CODE_FINE_LOCATION_PERMISSION);
    }

    /**
     * Shows the progress dialog, pushes a new offer key, fills offer from the form and starts one
     * upload per image, then returns without waiting. The offer is written to the pushed key only
     * later, by ImageUrlCallback, once the download URL of every image is in.
     */
    private final void submitOffer() {
        runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                Dialog dialog = NewRealEstateOfferActivity.this.progressDialog;
                if (dialog != null) {
                    dialog.show();
                }

            }
        });
        // push() creates a new unique child key under /offers-real-estate/ without writing
        // anything. That key becomes the offer id and also the storage folder for the offer's
        // images.
        DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("/offers-real-estate/").push();
        String offerId = databaseRef.getKey();
        Locale locale = Locale.ENGLISH;
        // The English locale keeps the digits ASCII whatever the device language. The time is in
        // the device's default time zone and has no zone suffix, and the created and updated dates
        // get the same value.
        String currentDateAndTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale).format(new Date());
        Objects.requireNonNull(offerId);
        offer.setOfferId(offerId);
        FirebaseAuth auth = FirebaseAuth.getInstance();
        FirebaseUser firebaseUser = auth.getCurrentUser();
        String userId;
        if (firebaseUser != null) {
            userId = firebaseUser.getUid();
        } else {
            userId = null;
        }
        Objects.requireNonNull(userId);
        offer.setUserId(userId);
        // Reset to a new empty list first and replaced below only when some toggle is checked. An
        // offer with no features is therefore saved with an empty list, not with the list of an
        // earlier submission.
        offer.setFeatures(createEmptyFeatures());
        offer.setDateCreated(currentDateAndTime);
        offer.setDateUpdated(currentDateAndTime);
        AppCompatEditText descriptionView = (AppCompatEditText) findViewCached(ViewIds.new_real_estate_offer_description);
        Editable description = descriptionView.getText();
        String descriptionText;
        if (description != null) {
            descriptionText = description.toString();
        } else {
            descriptionText = null;
        }
        Objects.requireNonNull(descriptionText);
        offer.setDescription(descriptionText);
        AppCompatEditText priceView = (AppCompatEditText) findViewCached(ViewIds.new_real_estate_offer_price);
        Editable price = priceView.getText();
        String priceText;
        if (price != null) {
            priceText = price.toString();
        } else {
            priceText = null;
        }
        Objects.requireNonNull(priceText);
        // parseInt throws NumberFormatException for text that isn't a whole number in int range,
        // such as "1 500" or "3000000000"; validateForm only checks that the price is not empty.
        offer.setPrice(Integer.parseInt(priceText));
        AppCompatEditText titleView = (AppCompatEditText) findViewCached(ViewIds.new_real_estate_offer_title);
        Editable title = titleView.getText();
        String titleText;
        if (title != null) {
            titleText = title.toString();
        } else {
            titleText = null;
        }
        Objects.requireNonNull(titleText);
        offer.setTitle(titleText);
        offer.setTypeOfGood(typeOfGood);
        offer.setTypeOfDuration(typeOfDuration);
        offer.setDepartment(department);
        offer.setCity(city);
        // A checked sell button gives transaction type 0, and anything else gives 1.
        RadioButton sellButton = (AppCompatRadioButton) findViewCached(ViewIds.radio_sell);
        if (sellButton.isChecked()) {
            offer.setTypeOfTransaction(0);
        } else {
            offer.setTypeOfTransaction(1);
        }

        // Double.valueOf never returns null, so both nested checks reduce to location != null.
        // Coordinates are stored as the decimal strings of String.valueOf(double). When location
        // is null the offer keeps the latitude and longitude it already holds, such as the empty
        // strings set when the checkbox is cleared.
        Location currentLocation = location;
        if ((currentLocation != null ? Double.valueOf(currentLocation.getLatitude()) : null) != null) {
            Location currentLocation1 = location;
            if ((currentLocation1 != null ? Double.valueOf(currentLocation1.getLongitude()) : null) != null) {
                Location latitudeLocation = location;
                String latitude;
                if (latitudeLocation != null) {
                    latitude = String.valueOf(latitudeLocation.getLatitude());
                } else {
                    latitude = null;
                }
                Objects.requireNonNull(latitude);
                offer.setLatitude(latitude);
                Location longitudeLocation = location;
                String longitude;
                if (longitudeLocation != null) {
                    longitude = String.valueOf(longitudeLocation.getLongitude());
                } else {
                    longitude = null;
                }
                Objects.requireNonNull(longitude);
                offer.setLongitude(longitude);
            }
        }

        // features is created in onCreate, so the null branch and its requireNonNull matter only
        // if that order changes.
        Collection<Integer> selectedFeatures = features;
        Boolean hasFeatures;
        if (selectedFeatures != null) {
            hasFeatures = !selectedFeatures.isEmpty();
        } else {
            hasFeatures = null;
        }
        Objects.requireNonNull(hasFeatures);
        if (hasFeatures) {
            offer.setFeatures(features);
        }

        // One map per submission, shared by the callbacks of every upload; the key is the image
        // index as a string and the value is the download URL. Task listeners added without an
        // executor run on the main thread, so these callbacks never touch the map at the same
        // time.
        HashMap<String, String> uploadedUrls = new HashMap<>();
        List<Image> images = this.selectedImages;
        Objects.requireNonNull(images);
        // Walks the indexes 0 to lastIndex inclusive. With no images lastIndex is -1 and the body
        // never runs, but validateForm rejects an empty selection before that.
        int index = 0;
        int lastIndex = images.size() - 1;
        if (index <= lastIndex) {
            while (true) {
                List<Image> currentImages = this.selectedImages;
                Image image;
                String path;
                // An image whose path is null is skipped and gets no upload and no callback.
                if (currentImages != null && (image = currentImages.get(index)) != null) {
                    path = image.getPath();
                } else {
                    path = null;
                }
                if (path != null) {
                    // A random UUID as the object name keeps two images of the same offer from
                    // overwriting each other under the offer's folder.
                    String filename = UUID.randomUUID().toString();
                    StorageReference uploadTask = FirebaseStorage.getInstance()
                            .getReference("/images/offers-real-estate/public/" + offerId + "/" + filename);
                    List<Image> pathImages = this.selectedImages;
                    Image pathImage;
                    String imagePath;
                    if (pathImages != null && (pathImage = pathImages.get(index)) != null) {
                        imagePath = pathImage.getPath();
                    } else {
                        imagePath = null;
                    }
                    Objects.requireNonNull(imagePath);
                    // FileUtils.getFile resolves the picked path to a File. When it does, the
                    // image is compressed to at most 640 px wide at JPEG-style quality 80 before
                    // upload.
                    if ((imageFile = FileUtils.getFile(this, Uri.fromFile(new File(imagePath)))) != null) {
                        Compressor compressor = new Compressor(this);
                        compressor.setMaxWidth(640);
                        compressor.setQuality(80);
                        try {
                            compressedImageFile = compressor.compressToFile(imageFile);
                        } catch (IOException e) {
                            Timber.e(e);
                        }
                    } else {
                        // no file could be resolved, so the picked path itself is uploaded
                        compressedImageFile = new File(imagePath);
                    }
                    // Each success handler gets the image index; ImageUrlCallback saves once
                    // every index has its URL.
                    uploadTask.putFile(Uri.fromFile(compressedImageFile))
                            .addOnSuccessListener(new ImageUploadCallback<>(this, uploadTask, uploadedUrls, index, databaseRef));
                }
                // This return ends submitOffer itself, not only the loop, once the last index is
                // handled.
                if (index == lastIndex) {
                    return;
                }
                index++;
            }
        }

    }

    /**
     * Refreshes the photo counter and the pager after a picker result. With 3 images the count
     * format gets (3, "photos"), with 1 it gets (1, "photo"), and with 0 the separate empty-count
     * string is used. A null list only hides the counter.
     */
    private final void onImagesSelected(List<Image> images) {
        if (images != null) {
            int countViewId = ViewIds.new_real_estate_offer_button_photos_count;
            TextView imagesCountTextView = (TextView) findViewCached(countViewId);
            imagesCountTextView.setVisibility(View.VISIBLE);
            ViewGroup pager = viewPager;
            if (pager != null) {
                pager.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));
            }

            int size = images.size();
            TextView photosCountTextView;
            String countText;
            if (size != 0) {
                photosCountTextView = (TextView) findViewCached(countViewId);
                String format = getApplicationContext().getString(R.string.activity_default_post_photos_count);
                if (size != 1) {
                    countText = String.format(format, Arrays.copyOf(new Object[]{images.size(), "photos"}, 2));
                } else {
                    countText = String.format(format, Arrays.copyOf(new Object[]{1, "photo"}, 2));
                }
            } else {
                photosCountTextView = (TextView) findViewCached(countViewId);
                String format = getApplicationContext().getString(R.string.activity_default_post_photos_count_empty);
                countText = String.format(format, Arrays.copyOf(new Object[0], 0));
            }
            photosCountTextView.setText(countText);

            setupImageAdapter(images);
        } else {
            TextView countTextView = (TextView) findViewCached(ViewIds.new_real_estate_offer_button_photos_count);
            countTextView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Shows the French placeholder in the pager when the default locale's language is "fr", and
     * the generic one otherwise. onImagesSelected later makes the pager background transparent
     * once images are chosen.
     */
    private final void setPlaceholderBackground() {
        Locale locale = Locale.getDefault();
        ViewGroup pager;
        int placeholder;
        if (Objects.equals(locale.getLanguage(), "fr")) {
            pager = (ViewPager) findViewCached(ViewIds.new_real_estate_offer_viewpager);
            placeholder = R.drawable.offer_placeholder_fr;
        } else {
            pager = (ViewPager) findViewCached(ViewIds.new_real_estate_offer_viewpager);
            placeholder = R.drawable.offer_placeholder;
        }
        pager.setBackgroundResource(placeholder);

    }

    /**
     * Replaces the pager adapter with one over the new image list and also keeps it in
     * imagePagerAdapter.
     */
    private final void setupImageAdapter(List<Image> images) {
        ImagePagerAdapter adapter = imagePagerAdapter = new ImagePagerAdapter(this, images);
        ViewPager pager = viewPager;
        if (pager != null) {
            pager.setAdapter(adapter);
        }

    }

    /**
     * Builds the progress dialog from its layout without showing it; submitOffer shows it. The
     * indeterminate drawable is mutated before tinting, so the primary-colour tint changes only
     * this progress bar. The window background is set to a fully transparent colour, so only the
     * inflated layout is drawn.
     */
    private final void showProgressDialog() {
        ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_posting_progress, viewGroup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        ProgressBar progressBar = (ProgressBar) dialogView.findViewById(R.id.dialog_progress_progressbar);
        ImageView imageView = (ImageView) dialogView.findViewById(R.id.dialog_progress_imageview);
        TextView title = (TextView) dialogView.findViewById(R.id.dialog_progress_title);
        TextView message = (TextView) dialogView.findViewById(R.id.dialog_progress_message);
        title.setText(getString(R.string.new_real_estate_dialog_title));
        message.setText(getString(R.string.new_real_estate_dialog_message));
        imageView.setImageResource(R.drawable.fab_icon_new_real_estate_offer);
        Drawable drawable = progressBar.getIndeterminateDrawable().mutate();
        drawable.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_IN));
        progressBar.setIndeterminateDrawable(drawable);
        AlertDialog dialog = builder.create();
        progressDialog = dialog;
        if (dialog != null) {
            Window window = dialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
        }

    }

    /**
     * Rebuilds the city spinner for the department at position, with the communes' names in list
     * order; -1 leaves the spinner untouched. A null commune becomes a null entry, and choosing
     * that entry makes the listener's requireNonNull throw.
     */
    private final void populateCities(int position) {
        if (position != -1) {
            // requireNonNull throws NullPointerException when the department has no communes list.
            List<Commune> communes = Objects.requireNonNull(departments.get(position).getCommunes());
            final String[] cities = new String[communes.size()];
            for (int i = 0; i < cities.length; i++) {
                Commune commune;
                String cityName;
                if ((commune = communes.get(i)) != null) {
                    cityName = commune.getLib_com();
                } else {
                    cityName = null;
                }
                cities[i] = cityName;
            }

            ArrayAdapter<String> citiesAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, cities);
            int citiesSpinnerId = ViewIds.activity_new_offer_spinner_cities;
            AppCompatSpinner citiesSpinner = (AppCompatSpinner) findViewCached(citiesSpinnerId);
            citiesSpinner.setAdapter(citiesAdapter);
            Spinner citiesSpinner1 = (AppCompatSpinner) findViewCached(citiesSpinnerId);
            Drawable background = citiesSpinner1.getBackground();
            background.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                    ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), BlendModeCompat.SRC_ATOP));
            citiesAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
            Spinner citiesSpinner2 = (AppCompatSpinner) findViewCached(citiesSpinnerId);
            if (citiesSpinner2 != null) {
                citiesSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int p2, long l) {
                        // p2 indexes cities, which was built from the same communes list that the
                        // adapter shows, so the two stay aligned.
                        String selectedCity = cities[p2];
                        Objects.requireNonNull(selectedCity);
                        NewRealEstateOfferActivity.this.setCity(selectedCity);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
        }
    }

    /**
     * Sets up the good-type and duration spinners from string arrays and the department spinner
     * from departments. It tints their backgrounds with the primary colour and stores each
     * selection in the activity. departments must be loaded before this runs, because
     * departmentNames is sized from it here.
     */
    private final void setupSpinners() {
        ArrayAdapter<CharSequence> typeAdapter = ArrayAdapter.createFromResource(this,
                R.array.array_new_real_estate_type, R.layout.spinner_item);
        typeAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        final String[] departmentNames = new String[departments.size()];
        int size = departments.size();
        for (int i = 0; i < size; i++) {
            departmentNames[i] = departments.get(i).getLib_dep();
        }

        ArrayAdapter<String> departmentAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, departmentNames);
        departmentAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        int typeSpinnerId = ViewIds.new_real_estate_offer_spinner_real_estate_type;
        Spinner typeSpinner = (AppCompatSpinner) findViewCached(typeSpinnerId);
        Drawable typeBackground = typeSpinner.getBackground();
        int primaryColor = ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary);
        BlendModeCompat blendMode = BlendModeCompat.SRC_ATOP;
        typeBackground.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(primaryColor, blendMode));
        AppCompatSpinner typeSpinner1 = (AppCompatSpinner) findViewCached(typeSpinnerId);
        typeSpinner1.setAdapter(typeAdapter);
        int departmentSpinnerId = ViewIds.activity_new_offer_spinner_departments;
        Spinner departmentSpinner = (AppCompatSpinner) findViewCached(departmentSpinnerId);
        Drawable departmentBackground = departmentSpinner.getBackground();
        departmentBackground.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), blendMode));
        AppCompatSpinner departmentSpinner1 = (AppCompatSpinner) findViewCached(departmentSpinnerId);
        departmentSpinner1.setAdapter(departmentAdapter);
        Spinner typeSpinner2 = (AppCompatSpinner) findViewCached(typeSpinnerId);
        if (typeSpinner2 != null) {
            typeSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // The position is stored as it is; submitOffer copies it into the offer's type
                    // of good.
                    NewRealEstateOfferActivity.this.setGoodTypeIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        ArrayAdapter<CharSequence> durationAdapter = ArrayAdapter.createFromResource(this,
                R.array.array_new_real_estate_duration, R.layout.spinner_item);
        durationAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        int durationSpinnerId = ViewIds.new_real_estate_offer_spinner_duration;
        Spinner durationSpinner = (AppCompatSpinner) findViewCached(durationSpinnerId);
        Drawable durationBackground = durationSpinner.getBackground();
        durationBackground.setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(
                ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary), blendMode));
        AppCompatSpinner durationSpinner1 = (AppCompatSpinner) findViewCached(durationSpinnerId);
        durationSpinner1.setAdapter(durationAdapter);
        Spinner durationSpinner2 = (AppCompatSpinner) findViewCached(durationSpinnerId);
        if (durationSpinner2 != null) {
            durationSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    NewRealEstateOfferActivity.this.setDurationIndex(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        Spinner departmentSpinner2 = (AppCompatSpinner) findViewCached(departmentSpinnerId);
        if (departmentSpinner2 != null) {
            departmentSpinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing a department stores its position and name, then refills the city
                    // list for it. city keeps its old value until the city spinner reports a
                    // selection.
                    NewRealEstateOfferActivity.this.setSelectedDepartmentPosition(position);
                    String departmentName = departmentNames[position];
                    Objects.requireNonNull(departmentName);
                    NewRealEstateOfferActivity.this.setDepartment(departmentName);
                    NewRealEstateOfferActivity activity = NewRealEstateOfferActivity.this;
                    activity.populateCities(activity.getSelectedDepartmentPosition());
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

    }

    /**
     * Installs the layout's toolbar as the action bar, with a close icon as the up button and no
     * title. onOptionsItemSelected maps that button to onBackPressed. requireNonNull fails only if
     * setSupportActionBar leaves no action bar.
     */
    private final void setupToolbar() {
        View toolbarView = findViewById(R.id.toolbar);
        Toolbar toolbarWidget = (Toolbar) toolbarView;
        this.toolbar = toolbarWidget;
        setSupportActionBar(toolbarWidget);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_up_close);
    }

    /**
     * Looks up the views, attaches the length watchers, builds the progress dialog and the feature
     * toggles, and wires the submit button, the location checkbox and the photo button. The toggle
     * listener writes into features, so onCreate creates that list before calling this.
     */
    private final void setupViews() {
        Typeface typeface = ResourcesCompat.getFont(getApplicationContext(), R.font.open_sans_regular);
        this.viewPager = (ViewPager) findViewById(R.id.new_real_estate_offer_viewpager);
        this.featureToggleGroup = (MultiSelectToggleGroup) findViewById(R.id.new_real_estate_offer_flow_toggle);
        AppCompatEditText editText = (AppCompatEditText) findViewById(R.id.new_real_estate_offer_description);
        this.descriptionEditText = editText;
        if (editText != null) {
            // DelayedTextWatcher calls afterTextChangedDelayed after the delay taken from
            // resources. An error is then shown on the field while the text is longer than
            // max_length_description, and it is cleared otherwise.
            editText.addTextChangedListener(new DelayedTextWatcher(getResources().getInteger(R.integer.delay_edit_text_watcher)) {
                @Override
                public void afterTextChangedDelayed(Editable s) {
                    EditText description;
                    String error;
                    if (String.valueOf(s).length() > NewRealEstateOfferActivity.this.getResources()
                            .getInteger(R.integer.max_length_description)) {
                        description = NewRealEstateOfferActivity.this.descriptionEditText;
                        if (description == null) {
                            return;
                        }
                        error = NewRealEstateOfferActivity.this.getString(R.string.max_char_length_description);
                    } else {
                        description = NewRealEstateOfferActivity.this.descriptionEditText;
                        if (description == null) {
                            return;
                        }
                        error = null;
                    }
                    description.setError(error);
                }
            });
        }

        ((AppCompatEditText) findViewCached(ViewIds.new_real_estate_offer_title))
                .addTextChangedListener(new DelayedTextWatcher(getResources().getInteger(R.integer.delay_edit_text_watcher)) {
            @Override
            public void afterTextChangedDelayed(Editable s) {
                EditText title;
                String error;
                // The same rule for the title against max_length_title; validateForm checks the
                // limit again on submit.
                if (String.valueOf(s).length() > NewRealEstateOfferActivity.this.getResources()
                        .getInteger(R.integer.max_length_title)) {
                    title = (AppCompatEditText) NewRealEstateOfferActivity.this.findViewCached(ViewIds.new_real_estate_offer_title);
                    error = NewRealEstateOfferActivity.this.getString(R.string.max_char_length_title);
                } else {
                    title = (AppCompatEditText) NewRealEstateOfferActivity.this.findViewCached(ViewIds.new_real_estate_offer_title);
                    error = null;
                }
                title.setError(error);
            }
        });
        // Feature labels. Toggle id i shows entry i-1, so a label's position in this array is the
        // index stored in features.
        String[] toggleItems = getResources().getStringArray(R.array.array_new_real_estate_features);
        RelativeLayout rootLayout = (RelativeLayout) findViewById(R.id.root_layout);
        this.container = (LinearLayout) findViewById(R.id.new_offer_ll_container);
        // The dialog is built here, before any submit click can reach submitOffer, which shows it.
        showProgressDialog();
        // One toggle per entry of the features string array, added in array order, with ids 1, 2, ...
        // as the checked-state listener below reads them.
        int toggleId = 1;
        for (String item : toggleItems) {
            LabelToggle toggle = new LabelToggle(this);
            toggle.setId(toggleId++);
            toggle.setMarkerColor(ContextCompat.getColor(this, R.color.colorPrimary));
            TextView textView = toggle.getTextView();
            textView.setTypeface(typeface);
            textView.setTextSize(16.0F);
            toggle.setText(item);
            ViewGroup toggleGroup = featureToggleGroup;
            if (toggleGroup != null) {
                toggleGroup.addView(toggle);
            }
        }

        MultiSelectToggleGroup toggleGroup = featureToggleGroup;
        if (toggleGroup != null) {
            // Rebuilds features from scratch on every change, from all checked ids, as id minus 1;
            // ids outside 1 to 11 are skipped. For example, checked toggles 1 and 4 give features
            // [0, 3], and an id of 12 would be dropped.
            toggleGroup.setOnCheckedChangeListener(new MultiSelectToggleGroup.OnCheckedStateChangeListener() {
                @Override
                public final void onCheckedStateChanged(MultiSelectToggleGroup group, int checkedId, boolean isChecked) {
                    ArrayList selected = NewRealEstateOfferActivity.this.features;
                    if (selected != null) {
                        selected.clear();
                    }
                    for (Integer item : group.getCheckedIds()) {
                        int value = item;
                        if (1 > value || 11 < value) {
                            continue;
                        }
                        int featureIndex = item.intValue() - 1;
                        if (selected != null) {
                            selected.add(Integer.valueOf(featureIndex));
                        }
                    }
                }
            });
        }

        ((AppCompatButton) findViewCached(ViewIds.new_real_estate_offer_button_submit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                // A failed check in validateForm has already shown its own toast, so nothing more
                // happens. Without a network connection only a toast is shown and nothing is
                // submitted.
                if (NewRealEstateOfferActivity.this.validateForm()) {
                    if (!NetworkUtils.isNetworkAvailable(NewRealEstateOfferActivity.this.getApplicationContext())) {
                        NewRealEstateOfferActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public final void run() {
                                Context applicationContext = NewRealEstateOfferActivity.this.getApplicationContext();
                                HelperTools tools = new HelperTools(applicationContext);
                                String noInternet = NewRealEstateOfferActivity.this.getString(R.string.no_internet);
                                tools.toastStatus(noInternet, 1, ToastType.NO_INTERNET);
                            }
                        });
                    } else {
                        NewRealEstateOfferActivity.this.submitOffer();
                    }
                }

            }
        });
        int checkboxId = ViewIds.new_real_estate_offer_checkbox_localisation;
        CheckBox locationCheckBox = (CheckBox) findViewCached(checkboxId);
        locationCheckBox.setTypeface(ResourcesCompat.getFont(this, R.font.open_sans_bold));
        ((CheckBox) findViewCached(checkboxId)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton button, boolean it) {
                // fetchLocation works asynchronously, so location here still holds its earlier
                // value. The toast for a newly fetched location comes from fetchLocation's success
                // listener.
                if (it) {
                    NewRealEstateOfferActivity.this.fetchLocation();
                    if (NewRealEstateOfferActivity.this.location != null) {
                        HelperTools tools = new HelperTools(NewRealEstateOfferActivity.this);
                        String added = NewRealEstateOfferActivity.this.getResources().getString(R.string.new_offer_location_added);
                        tools.toastStatus(added, 0, ToastType.INFO);
                        Location current = NewRealEstateOfferActivity.this.location;
                        Timber.d("Location.Lat = " + (current != null ? Double.valueOf(current.getLatitude()) : null)
                                + ", Location.Lng = " + (current != null ? Double.valueOf(current.getLongitude()) : null));
                    }
                } else {
                    // forget the fetched location so that it is not sent with the offer
                    NewRealEstateOfferActivity.this.location = null;
                    // Empty strings replace any coordinates the offer kept from an earlier submit.
                    NewRealEstateOfferActivity.this.getOffer().setLatitude("");
                    NewRealEstateOfferActivity.this.getOffer().setLongitude("");
                    HelperTools tools = new HelperTools(NewRealEstateOfferActivity.this);
                    String removed = NewRealEstateOfferActivity.this.getResources().getString(R.string.new_offer_location_removed);
                    tools.toastStatus(removed, 0, ToastType.INFO);
                    Timber.d("Location.Lat = NULL, Location.Lng = NULL");
                }

            }
        });
        ((ImageButton) findViewCached(ViewIds.new_real_estate_offer_button_photos)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View it) {
                NewRealEstateOfferActivity.this.openImagePicker();
            }
        });
    }

    /**
     * Parses the department list, with each department's communes, from a JSON asset into
     * departments using Gson. On IOException the error is logged and departments keeps its earlier
     * value, which on first load is the empty list.
     */
    private final void loadDepartments() {
        try {
            AssetManager assets = getAssets();
            InputStream jobAreaListInputStream;
            if (assets != null) {
                jobAreaListInputStream = assets.open("locations/location_bj.json");
            } else {
                jobAreaListInputStream = null;
            }

            if (jobAreaListInputStream != null) {
                // Gson maps the top-level JSON array to Departement[]; copying it into an
                // ArrayList gives a resizable list.
                Departement[] parsed = new Gson().fromJson(new InputStreamReader(jobAreaListInputStream), Departement[].class);
                List<Departement> list = Arrays.asList(parsed);
                this.departments = new ArrayList<>(list);
            }
        } catch (IOException e) {
            e.printStackTrace();
            Timber.e(String.valueOf(kotlin.Unit.INSTANCE));
        }

    }

    /**
     * With the fine-location permission granted, asks for the last known location and stores it.
     * Otherwise it requests the permission, and onRequestPermissionsResult fetches the location if
     * the user grants it. The comparison with 0 tests PackageManager.PERMISSION_GRANTED.
     */
    private final void fetchLocation() {
        if (ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == 0) {
            FusedLocationProviderClient client = this.fusedLocationClient;
            if (client != null) {
                Task<Location> lastLocation = client.getLastLocation();
                if (lastLocation != null) {
                    lastLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
                        @Override
                        public final void onSuccess(Location it) {
                            // getLastLocation can succeed with null when no location is cached;
                            // null is stored as it is, and the offer then gets no coordinates.
                            NewRealEstateOfferActivity.this.location = it;
                            HelperTools tools = new HelperTools(NewRealEstateOfferActivity.this);
                            String added = NewRealEstateOfferActivity.this.getResources().getString(R.string.new_offer_location_added);
                            tools.toastStatus(added, 0, ToastType.INFO);
                            Location current = NewRealEstateOfferActivity.this.location;
                            Timber.d("Location.Lat = " + (current != null ? Double.valueOf(current.getLatitude()) : null)
                                    + ", Location.Lng = " + (current != null ? Double.valueOf(current.getLongitude()) : null));
                        }
                    });
                }
            }
        } else {
            requestLocationPermission();
        }

    }


    /**
     * Static accessors that let the listener classes in this package read private state of the
     * activity.
     */
    public static final AlertDialog getProgressDialog(NewRealEstateOfferActivity activity) {
        return activity.progressDialog;
    }

    public static final List getSelectedImages(NewRealEstateOfferActivity activity) {
        return activity.selectedImages;
    }

    /**
     * Checks the form in a fixed order and stops at the first failure with a single failure toast.
     * The order is: title between 5 characters and max_length_title, description of at least 10
     * characters, price not empty, at least one image, description not above
     * max_length_description. For example, a 4-character title fails with the title-empty message
     * whatever the other fields hold, and a 9-character description fails with the
     * description-empty message.
     */
    private final boolean validateForm() {
        int titleId = ViewIds.new_real_estate_offer_title;
        AppCompatEditText titleView = (AppCompatEditText) findViewCached(titleId);
        Editable title = titleView.getText();
        Integer descriptionLength = null;
        Integer titleLength;
        if (title != null) {
            titleLength = title.length();
        } else {
            titleLength = null;
        }
        Objects.requireNonNull(titleLength);
        HelperTools tools;
        String message;
        if (titleLength.intValue() < 5) {
            tools = new HelperTools(this);
            message = getResources().getString(R.string.new_offer_title_empty);
        } else {
            if (titleLength.intValue() > getResources().getInteger(R.integer.max_length_title)) {
                tools = new HelperTools(this);
                message = getResources().getString(R.string.max_char_length_title);
            } else {
                int descriptionId = ViewIds.new_real_estate_offer_description;
                AppCompatEditText descriptionView = (AppCompatEditText) findViewCached(descriptionId);
                Editable description = descriptionView.getText();
                CharSequence descriptionText;
                Boolean descriptionEmpty;
                if (description != null && (descriptionText = description.toString()) != null) {
                    descriptionEmpty = descriptionText.length() == 0;
                } else {
                    descriptionEmpty = null;
                }
                Objects.requireNonNull(descriptionEmpty);
                if (!descriptionEmpty) {
                    // Empty descriptions and descriptions shorter than 10 characters both fall
                    // through to the same description-empty message below.
                    if (description.length() >= 10) {
                        AppCompatEditText priceView = (AppCompatEditText) findViewCached(ViewIds.new_real_estate_offer_price);
                        Editable price = priceView.getText();
                        CharSequence priceText;
                        Boolean priceEmpty;
                        if (price != null && (priceText = price.toString()) != null) {
                            priceEmpty = priceText.length() == 0;
                        } else {
                            priceEmpty = null;
                        }
                        Objects.requireNonNull(priceEmpty);
                        if (priceEmpty) {
                            tools = new HelperTools(this);
                            message = getResources().getString(R.string.new_offer_price_empty);
                            tools.toastStatus(message, 0, ToastType.FAILURE);
                            return false;
                        }
                        List<Image> images = this.selectedImages;
                        // Only an empty, non-null list is rejected here; onCreate starts
                        // selectedImages as an empty list.
                        if (images != null && images.size() == 0) {
                            tools = new HelperTools(this);
                            message = getResources().getString(R.string.new_offer_image_empty);
                            tools.toastStatus(message, 0, ToastType.FAILURE);
                            return false;
                        }
                        AppCompatEditText descriptionField = descriptionEditText;
                        if (descriptionField != null) {
                            Editable descriptionFieldText = descriptionField.getText();
                            if (descriptionFieldText != null) {
                                descriptionLength = descriptionFieldText.length();
                            }
                        }
                        Objects.requireNonNull(descriptionLength);
                        // This length is read through descriptionEditText, the field set in
                        // setupViews, not through the view cache.
                        if (descriptionLength.intValue() > getResources().getInteger(R.integer.max_length_description)) {
                            tools = new HelperTools(this);
                            message = getResources().getString(R.string.max_char_length_description);
                            tools.toastStatus(message, 0, ToastType.FAILURE);
                            return false;
                        }
                        return true;
                    }
                }

                tools = new HelperTools(this);
                message = getResources().getString(R.string.new_offer_description_empty);
            }
        }
        tools.toastStatus(message, 0, ToastType.FAILURE);
        return false;
    }

    /**
     * Each call returns a new list, so the offer's reset feature list is never the same object as
     * features.
     */
    private final ArrayList<Integer> createEmptyFeatures() {
        return new ArrayList<>();
    }

    /**
     * The listener chain reads and updates the offer through this getter, and the checkbox
     * listener clears its coordinates through it.
     */
    public final OfferRealEstate getOffer() {
        return this.offer;
    }

    public final void setSelectedDepartmentPosition(int position) {
        this.selectedDepartmentPosition = position;
    }

    public final void setDurationIndex(int position) {
        this.typeOfDuration = position;
    }

    public final void setGoodTypeIndex(int position) {
        this.typeOfGood = position;
    }

    public final void setCity(String city) {
        this.city = city;
    }

    public final void setDepartment(String department) {
        this.department = department;
    }

    /**
     * Returns the view for id and looks it up with findViewById only the first time. A null result
     * is stored but not counted as a hit, so a missing view is looked up again on every call.
     * Cached views stay for the life of this activity's content view.
     */
    public View findViewCached(int id) {
        if (this.viewIdCache == null) {
            this.viewIdCache = new HashMap<>();
        }

        View view = (View) this.viewIdCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewIdCache.put(id, view);
        }

        return view;
    }

    /**
     * For picker results it replaces the whole selection and refreshes the counter and the pager.
     * Other results reach only the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (ImagePicker.shouldHandle(requestCode, resultCode, data)) {
            this.selectedImages = ImagePicker.getImages(data);
            onImagesSelected(this.selectedImages);
        }

    }

    /**
     * Used for the back key, for the toolbar's up button and by DatabaseCompletionListener after a
     * successful save. finish and the slide_down exit animation close the screen.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_down);
    }

    /**
     * The order matters. The location client must exist before the checkbox can call
     * fetchLocation. selectedImages and features must exist before setupViews wires the listeners
     * that use them. loadDepartments must run before setupSpinners reads departments.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_real_estate_offer);
        getSharedPreferences("meldarix.solutions.xobo.prefs", 0);
        this.fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        setupToolbar();
        this.selectedImages = new ArrayList<>();
        this.features = new ArrayList<>();
        loadDepartments();
        setupViews();
        setupSpinners();
        setPlaceholderBackground();
        // Runs last, so the fade is posted only after the form has been built.
        fadeInContainer();
    }

    /**
     * The toolbar's up button closes the screen; super is still called and its result returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Handles the answer to requestLocationPermission. When the permission is granted it fetches
     * the last location, as fetchLocation does. An empty grantResults array, which the platform
     * delivers when the request is cancelled, counts as denied and shows a warning toast.
     */
    @Override
    @SuppressLint("MissingPermission")
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The location permission request code
        if (requestCode == 8790) {
            if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                FusedLocationProviderClient client = this.fusedLocationClient;
                if (client != null) {
                    Task<Location> lastLocation = client.getLastLocation();
                    if (lastLocation != null) {
                        lastLocation.addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public final void onSuccess(Location it) {
                                NewRealEstateOfferActivity.this.location = it;
                                Location current = NewRealEstateOfferActivity.this.location;
                                Timber.d("Location.Lat = " + (current != null ? Double.valueOf(current.getLatitude()) : null)
                                        + ", Location.Lng = " + (current != null ? Double.valueOf(current.getLongitude()) : null));
                                HelperTools tools = new HelperTools(NewRealEstateOfferActivity.this);
                                String added = NewRealEstateOfferActivity.this.getResources().getString(R.string.new_offer_location_added);
                                tools.toastStatus(added, 0, ToastType.INFO);
                            }
                        });
                    }
                }
            } else {
                HelperTools helperTools = new HelperTools(this);
                String newOfferLocationDenied = getResources().getString(R.string.new_offer_location_denied);
                helperTools.toastStatus(newOfferLocationDenied, 1, ToastType.WARNING);
            }
        }

    }

    /**
     * Read by the department spinner listener right after setSelectedDepartmentPosition, to choose
     * which communes to show.
     */
    public final int getSelectedDepartmentPosition() {
        return this.selectedDepartmentPosition;
    }
}
