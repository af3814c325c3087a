/*
 * A Robolectric test that writes a signed-in user, an owner and one real-estate offer to the
 * database. It then opens RealEstateOfferDetailActivity with that offer in the intent and reads
 * the category, duration and feature-tag views. Finally it opens the same screen with only a
 * data_id that no stored offer has.
 */
package meldarix.solutions.xobo.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import me.gujun.android.taggroup.TagGroup;
import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.User;

/** A real-estate offer's detail: its kind and transaction, the rent period and the feature tags. */
@RunWith(RobolectricTestRunner.class)
public class RealEstateDetailTest {

    @Test
    public void showsTheLabelsAndFeatures() throws Exception {
        // The test resets Backend itself, as the class has no @Before.
        Backend.reset();
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000130@accounts.example", "97000130");
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("/users/" + uid)
                .setValue(new User(uid, "quin", "", "+22997000130", "", "", false, 0, 0, true, 0, false));
        // The owner record is stored under the same id that the offer's userId names.
        FirebaseDatabase.getInstance().getReference("/users/owner")
                .setValue(new User("owner", "rae", "", "+22997000131", "", "", false, 0, 0, true, 0, false));
        OfferRealEstate flat = new OfferRealEstate();
        flat.setOfferId("h1");
        flat.setUserId("owner");
        flat.setTitle("Two-room flat");
        flat.setPrice(80000);
        flat.setTypeOfGood(1);
        // The test expects good type 1 with transaction type 1 to show as "Apartment (For rent)",
        // and duration type 2 to show as "per month".
        flat.setTypeOfTransaction(1);
        flat.setTypeOfDuration(2);
        // Feature ids 0 and 2 are expected to become the tags "Water" and "Furnished", in that
        // order.
        flat.setFeatures(new ArrayList<>(Arrays.asList(0, 2)));
        flat.setDateCreated("2026-12-01T10:00:00");
        FirebaseDatabase.getInstance().getReference("/offers-real-estate/h1").setValue(flat);

        RealEstateOfferDetailActivity detail = Robolectric.buildActivity(RealEstateOfferDetailActivity.class,
                new Intent().putExtra("EXTRA_PRO_AD_ITEM", flat)).setup().get();
        // Idled so that the labels and tags the activity sets are in the views before they are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Apartment (For rent)", ((TextView) detail.findViewById(R.id.real_estate_offer_detail_category)).getText().toString());
        assertEquals("per month", ((TextView) detail.findViewById(R.id.real_estate_offer_duration)).getText().toString());
        assertEquals(Arrays.asList("Water", "Furnished"),
                Arrays.asList(((TagGroup) detail.findViewById(R.id.real_estate_features_tag_group)).getTags()));

        // An id with no offer behind it closes the screen instead of leaving it loading.
        RealEstateOfferDetailActivity missing = Robolectric.buildActivity(RealEstateOfferDetailActivity.class,
                new Intent().putExtra("data_id", "gone")).setup().get();
        Backend.waitFor(missing::isFinishing);
    }
}
