/*
 * Seeds a fresh database with a signed-in user, a host user, a published banner and one comment on
 * it. The banner has type "1" and pricing type 1. It then opens the banner detail in two ways:
 * with the whole banner as an extra, and with only its id. The first run checks the category,
 * price and title labels and waits for the comment list to fill. The second waits until the title
 * arrives from the database.
 */
package meldarix.solutions.xobo.activities;

import static meldarix.solutions.xobo.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import meldarix.solutions.xobo.Backend;
import meldarix.solutions.xobo.R;
import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.Comment;
import meldarix.solutions.xobo.models.User;

/** A banner's detail: its type and price labels, its comments. */
@RunWith(RobolectricTestRunner.class)
public class BannerDetailTest {

    @Test
    public void showsTypePriceLabelAndComments() throws Exception {
        // Clearing the cached singletons gives this test its own database, sign-in and repository,
        // so data from other tests cannot show up.
        Backend.reset();
        // getUid is read right after this call, so the test relies on the new account being signed
        // in by then.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("97000140@accounts.example", "97000140");
        String uid = FirebaseAuth.getInstance().getUid();
        FirebaseDatabase.getInstance().getReference("/users/" + uid)
                .setValue(new User(uid, "sam", "", "+22997000140", "", "", false, 0, 0, true, 0, false));
        FirebaseDatabase.getInstance().getReference("/users/host")
                .setValue(new User("host", "tia", "", "+22997000141", "", "", false, 0, 0, true, 0, false));
        Banner banner = new Banner();
        banner.setBannerId("b1");
        banner.setUserId("host");
        banner.setTypeId("1");
        banner.setTitle("Jazz night");
        banner.setPricingType(1);
        banner.setPublished(true);
        banner.setDateCreated("2026-12-01T10:00:00");
        FirebaseDatabase.getInstance().getReference("/banners/b1").setValue(banner);
        FirebaseDatabase.getInstance().getReference("/banners-comments/b1/c1").setValue(
                new Comment("c1", uid, "b1", "sam", "See you there", "2026-12-02T10:00:00", "", "host", true, ""));

        BannerDetailActivity detail = Robolectric.buildActivity(BannerDetailActivity.class,
                new Intent().putExtra("EXTRA_BANNER_ITEM", banner)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String[] types = detail.getResources().getStringArray(R.array.array_banner_types);
        // Type "1" and pricing type 1 both select index 1, so each label is compared with the
        // second entry of its string array.
        assertEquals(types[1], ((TextView) detail.findViewById(R.id.banner_detail_category)).getText().toString());
        String[] prices = detail.getResources().getStringArray(R.array.array_new_banner_price_values);
        assertEquals(prices[1], ((TextView) detail.findViewById(R.id.banner_detail_price)).getText().toString());
        assertEquals("Jazz night", ((TextView) detail.findViewById(R.id.banner_detail_title)).getText().toString());
        RecyclerView comments = detail.findViewById(R.id.banner_detail_list_comments);
        // Comments arrive from the database after setup, so the test polls until the adapter
        // exists and holds exactly the one seeded comment.
        waitFor(() -> comments.getAdapter() != null && comments.getAdapter().getItemCount() == 1);

        // From a notification only the banner's id comes.
        BannerDetailActivity byId = Robolectric.buildActivity(BannerDetailActivity.class, new Intent().putExtra("banner_id", "b1")).setup().get();
        // With only the id, the title appears only after the banner is read. The null check allows
        // for the title view not being present yet.
        waitFor(() -> byId.findViewById(R.id.banner_detail_title) != null
                && "Jazz night".contentEquals(((TextView) byId.findViewById(R.id.banner_detail_title)).getText()));
    }
}
