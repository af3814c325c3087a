package meldarix.solutions.xobo.utils;

import androidx.annotation.Keep;

import com.google.firebase.database.g_2;
import com.google.firebase.database.m_2;

import java.util.ArrayList;

import k.y.b.d_2;
import kotlin.jvm.internal.Intrinsics;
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
     * Built with a null marker; Repository.Companion.getInstance() is the way the shared
     * Repository is reached.
     */
    public static final Repository.Companion Companion = new Repository.Companion((d_2) null);
    private User currentUser;
    /**
     * Every list starts empty, not null, so getters return an empty list until a setter replaces
     * it.
     */
    private ArrayList<BannerUser> arrayBannersUsers = new ArrayList();
    private ArrayList<OfferUser> arrayOffersUsers = new ArrayList();
    private ArrayList<RealEstateOfferUser> arrayRealEstateOffersUsers = new ArrayList();
    private ArrayList<RequestUser> arrayRequestsUsers = new ArrayList();
    private ArrayList<String> arrayVerifiedUsersIDs = new ArrayList();
    private ArrayList<Banner> arrayBanners = new ArrayList();
    private ArrayList<Offer> arrayOffers = new ArrayList();
    private ArrayList<OfferRealEstate> arrayOffersRealEstate = new ArrayList();
    private ArrayList<Request> arrayRequests = new ArrayList();
    private ArrayList<Offer> favoritesOffers = new ArrayList();
    private static Repository mInstance;
    /**
     * Each reference pairs a path with the "dateCreated" key and a count. The four legacy paths
     * and their /v1/data/ "-users" counterparts use the same counts (12, 850, 100, 250), so keep
     * each pair in step when changing one.
     */
    private m_2 refBanners = g_2.c().f("/banners/").h("dateCreated").g(12);
    private m_2 refOffers = g_2.c().f("/offers/").h("dateCreated").g(850);
    private m_2 refRealEstateOffers = g_2.c().f("/offers-real-estate/").h("dateCreated").g(100);
    private m_2 refRequests = g_2.c().f("/requests/").h("dateCreated").g(250);
    private m_2 refBannersUsers = g_2.c().f("/v1/data/banners/banners-users/").h("dateCreated").g(12);
    private m_2 refOffersUsers = g_2.c().f("/v1/data/offers/offers-users/").h("dateCreated").g(850);
    private m_2 refRealEstateOffersUsers = g_2.c().f("/v1/data/real-estate/offers-real-estate-users/").h("dateCreated").g(100);
    private m_2 refRequestsUsers = g_2.c().f("/v1/data/requests/requests-users/").h("dateCreated").g(250);
    /**
     * No "dateCreated" key or count here, unlike the listing references above.
     */
    private m_2 refVerifiedUsers = g_2.c().f("/v1/private/verified/users/");
    /**
     * The per-user paths use their own counts (50, 1000, 500, 500), not those of the listings.
     */
    private m_2 refUsersBanners = g_2.c().f("/v1/data/banners/users-banners/").h("dateCreated").g(50);
    private m_2 refUsersOffers = g_2.c().f("/v1/data/offers/users-offers/").h("dateCreated").g(1000);
    private m_2 refUsersRequests = g_2.c().f("/v1/data/requests/users-requests/").h("dateCreated").g(500);
    private m_2 refUsersRealEstateOffers = g_2.c().f("/v1/data/real-estate/users-offers-real-estate/").h("dateCreated").g(500);
    private m_2 refPaymentsProd = g_2.c().f("/payments/");
    private m_2 refPaymentsDev = g_2.c().f("/payments-dev/");

    private Repository() {
    }

    /**
     * The marker argument is ignored; this constructor only delegates to the private one.
     */
    public Repository(d_2 marker) {
        this();
    }

    /**
     * Returns the stored list itself, so changes a caller makes to it are seen by every other
     * holder of the repository.
     */
    public final ArrayList<BannerUser> getArrayBannersUsers() {
        return this.arrayBannersUsers;
    }

    /**
     * Replaces the reference without copying or null checks; a list fetched earlier keeps the old
     * contents, and passing null makes the getter return null.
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

    public final m_2 getRefBannersUsers() {
        return this.refBannersUsers;
    }

    public final void setRefBannersUsers(m_2 refBannersUsers) {
        this.refBannersUsers = refBannersUsers;
    }

    public final m_2 getRefOffersUsers() {
        return this.refOffersUsers;
    }

    public final void setRefOffersUsers(m_2 refOffersUsers) {
        this.refOffersUsers = refOffersUsers;
    }

    public final m_2 getRefRealEstateOffersUsers() {
        return this.refRealEstateOffersUsers;
    }

    public final void setRefRealEstateOffersUsers(m_2 refRealEstateOffersUsers) {
        this.refRealEstateOffersUsers = refRealEstateOffersUsers;
    }

    public final m_2 getRefRequestsUsers() {
        return this.refRequestsUsers;
    }

    public final void setRefRequestsUsers(m_2 refRequestsUsers) {
        this.refRequestsUsers = refRequestsUsers;
    }

    public final m_2 getRefVerifiedUsers() {
        return this.refVerifiedUsers;
    }

    public final void setRefVerifiedUsers(m_2 refVerifiedUsers) {
        this.refVerifiedUsers = refVerifiedUsers;
    }

    /** The shared instance, for callers outside Java's reach of the Companion field (Kotlin). */
    public static Repository getInstance() {
        return Companion.getInstance();
    }

    public static final class Companion {
        private Companion() {
        }

        // Lazily creates the shared instance on first access.
        public final Repository getInstance() {
            // The first call creates the instance; later calls return that same object.
            if (Repository.mInstance == null) {
                Repository.mInstance = new Repository((d_2) null);
            }

            Repository repository = Repository.mInstance;
            Intrinsics.checkNotNull(repository);
            return repository;
        }

        public Companion(d_2 marker) {
            this();
        }
    }
}
