/*
 * Holds one shared store of listing lists, the current user and preset Firebase Realtime Database
 * queries, reached through Companion.getInstance() or the static getInstance(). The first call
 * builds the instance, and building it creates every query at once; later calls return that same
 * object. The lists start empty and are handed out by reference, so code that fills a list and
 * code that reads it work on the same ArrayList until a setter swaps in another one.
 */
package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;

import java.util.ArrayList;

import meldarix.solutions.xobo.models.Banner;
import meldarix.solutions.xobo.models.BannerUser;
import meldarix.solutions.xobo.models.Offer;
import meldarix.solutions.xobo.models.OfferRealEstate;
import meldarix.solutions.xobo.models.OfferUser;
import meldarix.solutions.xobo.models.RealEstateOfferUser;
import meldarix.solutions.xobo.models.Request;
import meldarix.solutions.xobo.models.RequestUser;
import meldarix.solutions.xobo.models.User;

@Keep
public final class Repository {

    /**
     * Repository.Companion.getInstance() is the way the shared Repository is reached.
     */
    public static final Repository.Companion Companion = new Repository.Companion();
    /**
     * Stays null until setCurrentUser is called, so readers of getCurrentUser must handle null.
     */
    private User currentUser;
    /**
     * Each list starts empty rather than null, so its getter never returns null unless a setter
     * has passed null in.
     */
    private ArrayList<BannerUser> arrayBannersUsers = new ArrayList();
    private ArrayList<OfferUser> arrayOffersUsers = new ArrayList();
    private ArrayList<RealEstateOfferUser> arrayRealEstateOffersUsers = new ArrayList();
    private ArrayList<RequestUser> arrayRequestsUsers = new ArrayList();
    /**
     * Holds user IDs as plain strings, not User objects, so membership checks compare IDs.
     */
    private ArrayList<String> arrayVerifiedUsersIDs = new ArrayList();
    private ArrayList<Banner> arrayBanners = new ArrayList();
    private ArrayList<Offer> arrayOffers = new ArrayList();
    private ArrayList<OfferRealEstate> arrayOffersRealEstate = new ArrayList();
    private ArrayList<Request> arrayRequests = new ArrayList();
    private ArrayList<Offer> favoritesOffers = new ArrayList();
    /**
     * Written only by Companion.getInstance, which creates it on first use.
     */
    private static Repository mInstance;
    /**
     * Field initialisers call FirebaseDatabase.getInstance(), so the default Firebase app must be
     * set up before the first getInstance() on this class. limitToLast(12) on dateCreated keeps
     * the newest entries: with 20 banners stored, only the 12 with the highest dateCreated come
     * back, in ascending order.
     */
    private Query refBanners = FirebaseDatabase.getInstance().getReference("/banners/").orderByChild("dateCreated").limitToLast(12);
    /**
     * Building a Query reads nothing; data flows only once a listener is attached to it.
     */
    private Query refOffers = FirebaseDatabase.getInstance().getReference("/offers/").orderByChild("dateCreated").limitToLast(850);
    private Query refRealEstateOffers = FirebaseDatabase.getInstance().getReference("/offers-real-estate/").orderByChild("dateCreated").limitToLast(100);
    private Query refRequests = FirebaseDatabase.getInstance().getReference("/requests/").orderByChild("dateCreated").limitToLast(250);
    private Query refBannersUsers = FirebaseDatabase.getInstance().getReference("/v1/data/banners/banners-users/").orderByChild("dateCreated").limitToLast(12);
    private Query refOffersUsers = FirebaseDatabase.getInstance().getReference("/v1/data/offers/offers-users/").orderByChild("dateCreated").limitToLast(850);
    private Query refRealEstateOffersUsers = FirebaseDatabase.getInstance().getReference("/v1/data/real-estate/offers-real-estate-users/").orderByChild("dateCreated").limitToLast(100);
    private Query refRequestsUsers = FirebaseDatabase.getInstance().getReference("/v1/data/requests/requests-users/").orderByChild("dateCreated").limitToLast(250);
    /**
     * Unlike the listing queries, this one has no ordering or limit, so it covers every child
     * under that path.
     */
    private Query refVerifiedUsers = FirebaseDatabase.getInstance().getReference("/v1/private/verified/users/");
    private Query refUsersBanners = FirebaseDatabase.getInstance().getReference("/v1/data/banners/users-banners/").orderByChild("dateCreated").limitToLast(50);
    /**
     * The per-user indexes allow more entries than the matching public queries, for example 1000
     * here against 850 for offers-users.
     */
    private Query refUsersOffers = FirebaseDatabase.getInstance().getReference("/v1/data/offers/users-offers/").orderByChild("dateCreated").limitToLast(1000);
    private Query refUsersRequests = FirebaseDatabase.getInstance().getReference("/v1/data/requests/users-requests/").orderByChild("dateCreated").limitToLast(500);
    private Query refUsersRealEstateOffers = FirebaseDatabase.getInstance().getReference("/v1/data/real-estate/users-offers-real-estate/").orderByChild("dateCreated").limitToLast(500);
    /**
     * There are two payment paths, one for production and one for development, and the caller
     * chooses between them.
     */
    private Query refPaymentsProd = FirebaseDatabase.getInstance().getReference("/payments/");
    private Query refPaymentsDev = FirebaseDatabase.getInstance().getReference("/payments-dev/");

    /**
     * Private, so the Companion is the only way to obtain an instance.
     */
    private Repository() {
    }

    /**
     * Returns the live list, not a copy, so changes made through it are seen by every other holder
     * of the repository.
     */
    public final ArrayList<BannerUser> getArrayBannersUsers() {
        return this.arrayBannersUsers;
    }

    /**
     * Swaps the reference only; callers that kept the old list go on reading the old list.
     */
    public final void setArrayBannersUsers(ArrayList<BannerUser> arrayBannersUsers) {
        this.arrayBannersUsers = arrayBannersUsers;
    }

    public final ArrayList<OfferUser> getArrayOffersUsers() {
        return this.arrayOffersUsers;
    }

    public final void setArrayOffersUsers(ArrayList<OfferUser> arrayOffersUsers) {
        this.arrayOffersUsers = arrayOffersUsers;
    }

    public final ArrayList<RealEstateOfferUser> getArrayRealEstateOffersUsers() {
        return this.arrayRealEstateOffersUsers;
    }

    public final void setArrayRealEstateOffersUsers(ArrayList<RealEstateOfferUser> arrayRealEstateOffersUsers) {
        this.arrayRealEstateOffersUsers = arrayRealEstateOffersUsers;
    }

    public final ArrayList<RequestUser> getArrayRequestsUsers() {
        return this.arrayRequestsUsers;
    }

    public final void setArrayRequestsUsers(ArrayList<RequestUser> arrayRequestsUsers) {
        this.arrayRequestsUsers = arrayRequestsUsers;
    }

    public final ArrayList<String> getArrayVerifiedUsersIDs() {
        return this.arrayVerifiedUsersIDs;
    }

    public final void setArrayVerifiedUsersIDs(ArrayList<String> arrayVerifiedUsersIDs) {
        this.arrayVerifiedUsersIDs = arrayVerifiedUsersIDs;
    }

    public final ArrayList<Banner> getArrayBanners() {
        return this.arrayBanners;
    }

    public final void setArrayBanners(ArrayList<Banner> arrayBanners) {
        this.arrayBanners = arrayBanners;
    }

    public final ArrayList<Offer> getArrayOffers() {
        return this.arrayOffers;
    }

    public final void setArrayOffers(ArrayList<Offer> arrayOffers) {
        this.arrayOffers = arrayOffers;
    }

    public final ArrayList<OfferRealEstate> getArrayOffersRealEstate() {
        return this.arrayOffersRealEstate;
    }

    public final void setArrayOffersRealEstate(ArrayList<OfferRealEstate> arrayOffersRealEstate) {
        this.arrayOffersRealEstate = arrayOffersRealEstate;
    }

    public final ArrayList<Request> getArrayRequests() {
        return this.arrayRequests;
    }

    public final void setArrayRequests(ArrayList<Request> arrayRequests) {
        this.arrayRequests = arrayRequests;
    }

    public final User getCurrentUser() {
        return this.currentUser;
    }

    public final void setCurrentUser(User currentUser) {
        this.currentUser = currentUser;
    }

    public final Query getRefBannersUsers() {
        return this.refBannersUsers;
    }

    /**
     * A replaced query takes effect only for callers that call the getter afterwards; listeners
     * already attached to the old query stay on it.
     */
    public final void setRefBannersUsers(Query refBannersUsers) {
        this.refBannersUsers = refBannersUsers;
    }

    public final Query getRefOffersUsers() {
        return this.refOffersUsers;
    }

    public final void setRefOffersUsers(Query refOffersUsers) {
        this.refOffersUsers = refOffersUsers;
    }

    public final Query getRefRealEstateOffersUsers() {
        return this.refRealEstateOffersUsers;
    }

    public final void setRefRealEstateOffersUsers(Query refRealEstateOffersUsers) {
        this.refRealEstateOffersUsers = refRealEstateOffersUsers;
    }

    public final Query getRefRequestsUsers() {
        return this.refRequestsUsers;
    }

    public final void setRefRequestsUsers(Query refRequestsUsers) {
        this.refRequestsUsers = refRequestsUsers;
    }

    public final Query getRefVerifiedUsers() {
        return this.refVerifiedUsers;
    }

    public final void setRefVerifiedUsers(Query refVerifiedUsers) {
        this.refVerifiedUsers = refVerifiedUsers;
    }

    /** The shared instance, for callers outside Java's reach of the Companion field (Kotlin). */
    public static Repository getInstance() {
        // Delegates to the Companion, so both entry points share one instance.
        return Companion.getInstance();
    }

    /**
     * A nested holder whose private constructor means only the Companion field creates it.
     */
    public static final class Companion {
        private Companion() {
        }

        // Lazily creates the shared instance on first access.
        public final Repository getInstance() {
            // The first call creates the instance and later calls reuse it, which keeps one
            // Repository and one set of lists for the whole process.
            if (Repository.mInstance == null) {
                Repository.mInstance = new Repository();
            }

            return Repository.mInstance;
        }
    }
}
