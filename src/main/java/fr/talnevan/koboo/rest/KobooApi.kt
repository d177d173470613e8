/*
 * Declares the REST calls as Retrofit interfaces, each returning an Observable of Result so that
 * HTTP and transport failures arrive as values rather than as stream errors. KobooApi is bound to
 * the plain client, and KobooApiLogged to the one that adds the signed-in user's header. Fragments
 * route answers to a NetworkRequestCallback through startQuery, and ApiHelper writes fetched sites
 * into Realm.
 */
package fr.talnevan.koboo.rest

import fr.talnevan.koboo.model.Site
import fr.talnevan.koboo.rest.model.PostBookableBook
import fr.talnevan.koboo.rest.model.PostLongBookableBook
import fr.talnevan.koboo.rest.model.PostTokenFirebase
import fr.talnevan.koboo.rest.model.PostWaitingUser
import fr.talnevan.koboo.rest.model.ResponseBookableBookNbBikesAvailable
import fr.talnevan.koboo.rest.model.ResponsePostLongBook
import fr.talnevan.koboo.rest.model.ResponseSubscription
import fr.talnevan.koboo.rest.model.ResponseWaitingUser
import io.reactivex.Observable
import io.realm.Realm
import okhttp3.ResponseBody
import retrofit2.adapter.rxjava2.Result
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** Calls that need no signed-in user. */
interface KobooApi {
    /**
     * Paths are relative to the base URL, which Retrofit requires to end with a slash.
     */
    @GET("sites")
    fun getSitesList(): Observable<Result<List<Site>>>

    /**
     * Same list, limited to one renter's sites.
     */
    @GET("renters/{renterId}/sites")
    fun getSitesList(@Path("renterId") renterId: String): Observable<Result<List<Site>>>

    /** Bikes free at the site between two Unix timestamps. */
    @GET("sites/{siteId}/availability")
    fun getNbBikesAvailable(
        @Path("siteId") siteId: String,
        @Query("from") from: Long,
        @Query("to") to: Long
    ): Observable<Result<List<ResponseBookableBookNbBikesAvailable>>>

    /**
     * duration goes into the path as given.
     */
    @POST("sites/{siteId}/durations/{duration}/waiting_users")
    fun postWaitingUser(
        @Path("siteId") siteId: String,
        @Path("duration") duration: String,
        @Body postWaitingUser: PostWaitingUser
    ): Observable<Result<ResponseWaitingUser>>
}

/** Calls made for the signed-in user, whom the client names in its Authorization header. */
interface KobooApiLogged {
    /**
     * The subscription calls all address a site by its id in the path.
     */
    @GET("sites/{siteId}/subscription")
    fun getSubscription(@Path("siteId") siteId: String): Observable<Result<ResponseSubscription>>

    /**
     * Raw ResponseBody answers carry the JSON error that getError reads when the call fails.
     */
    @POST("sites/{siteId}/subscription")
    fun postSubscription(@Path("siteId") siteId: String): Observable<Result<ResponseBody>>

    @DELETE("sites/{siteId}/subscription")
    fun deleteSubscription(@Path("siteId") siteId: String): Observable<Result<ResponseBody>>

    @POST("books")
    fun postBookableBook(@Body postBookableBook: PostBookableBook): Observable<Result<ResponseBody>>

    @POST("push_tokens")
    fun postPushToken(@Body postTokenFirebase: PostTokenFirebase): Observable<Result<ResponseBody>>

    /**
     * A long book returns a parsed ResponsePostLongBook, unlike the raw body of a short book.
     */
    @POST("long_books")
    fun postLongBookableBook(@Body postLongBookableBook: PostLongBookableBook): Observable<Result<ResponsePostLongBook>>
}

/**
 * onError receives the whole Result, so it can tell a transport failure, where error is set, from
 * an HTTP failure, where response is set.
 */
interface NetworkRequestCallback<T> {
    fun onSuccess(result: T)
    fun onError(result: Result<T>)
}

/**
 * insertRentersInfo must run inside a write transaction, as in ActivityChooseRenterInfo. Sites
 * missing from the list stay stored.
 */
object ApiHelper {
    /** Stores the sites, replacing those already stored with the same id. */
    fun insertRentersInfo(realm: Realm, sites: List<Site>) = sites.forEach { realm.copyToRealmOrUpdate(it) }
}
