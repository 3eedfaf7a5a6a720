package com.ixvetro.lipp.core.server;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

import com.algolia.search.saas.APIClient;
import com.algolia.search.saas.Index;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudCategory;
import com.ixvetro.lipp.core.model.CloudChannel;
import com.ixvetro.lipp.core.model.CloudChannelGroup;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.CloudScoredUser;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.core.model.PendingLipp;
import com.ixvetro.lipp.core.server.response.AuthLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudCategoriesLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudCategoryLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudChannelFeedLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudChannelGroupsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudHashtagLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudHashtagsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudLippLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudLippVideoLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudLippVideosLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudLippsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudScoredUsersLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudUserNotificationsLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudUsersLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.core.server.response.MessageLippServiceResponse;
import com.ixvetro.lipp.core.server.response.RankLippServiceResponse;
import com.ixvetro.lipp.core.server.response.SearchPopularServiceResponse;
import com.ixvetro.lipp.core.server.response.UploadLippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.google.gson.GsonBuilder;
import com.parse.ParseInstallation;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Converter;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.Observer;
import rx.schedulers.Schedulers;

/**
 * Holds the one LippService proxy and the lazily made Algolia client; every public request method
 * goes through lippService, which is set once in the constructor and never replaced, so all
 * requests share one OkHttp client with its interceptors, connection pool and timeouts.
 */
public class ServicesManager {

// LOCAL VARIABLES

    // Application context

    private final Context appContext;

    // Lipp service

    private LippService lippService;

    // Algolia

    private APIClient algoliaClient = null;

    // Singletons instances

    private static ServicesManager instance;

    /**
     * Creates the singleton on the first call and returns that same object afterwards; only the
     * first context matters, because the constructor keeps its application context and the
     * argument of every later call is ignored.
     */
    public static ServicesManager getInstance(Context context) {
        // instance is assigned only after the constructor returns, so it is still null while the
        // service is being built; the interceptors created there dereference it later, when a
        // request actually runs.
        if (instance == null) {
            instance = new ServicesManager(context);
        }
        return instance;
    }

// SERVICES AND API INITIALIZATION

    public static HashMap<Type, Object> getTypeAdapters() {
        // Builds a new map on every call, so a caller may change the returned map without
        // affecting later calls or the Gson factory.
        HashMap<Type, Object> typeAdapters = new HashMap<>();
        // One adapter object is shared by all three entries; it is raw-typed, so the same instance
        // handles CloudUser, CloudLipp and CloudLippVideo decoding.
        CloudPopulatableTypeAdapter cloudPopulatableTypeAdapter = new CloudPopulatableTypeAdapter<>();
        typeAdapters.put(CloudUser.class, cloudPopulatableTypeAdapter);
        typeAdapters.put(CloudLipp.class, cloudPopulatableTypeAdapter);
        typeAdapters.put(CloudLippVideo.class, cloudPopulatableTypeAdapter);
        return typeAdapters;
    }

    /**
     * Registers every entry of getTypeAdapters on a fresh GsonBuilder, so bodies containing those
     * three model types are decoded through the shared adapter while every other type uses Gson's
     * default reflection.
     */
    private static Converter.Factory getCloudObjectPopulatableGsonFactory() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        HashMap<Type, Object> typeAdapters = getTypeAdapters();
        // Iterating the key set and looking each key up again yields the same pairs as iterating
        // the entries; HashMap order is unspecified, which has no effect because each type gets
        // exactly one adapter.
        for (Type type : typeAdapters.keySet()) {
            gsonBuilder.registerTypeAdapter(type, typeAdapters.get(type));
        }
        // Retrofit uses this converter both to encode request bodies and to decode responses for
        // every method of a service created with it.
        return GsonConverterFactory.create(gsonBuilder.create());
    }


    /**
     * Convenience overload that builds a service without the authorization and location
     * interceptors, keeping only logging, Gson and the timeouts.
     */
    private static <S> S createService(Class<S> serviceClass, String url) {
        return createService(serviceClass, url, false);
    }

    /**
     * Each call builds a new OkHttpClient and Retrofit, so services built by separate calls share
     * no connection pool; the constructor builds the one service this class uses. OkHttp runs
     * application interceptors in the order they are added: authorization first, then location and
     * lang, then logging, so the logged line shows the final URL with the added query parameters.
     */
    private static <S> S createService(Class<S> serviceClass, String url, boolean addLippServiceInterceptors) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        Retrofit.Builder builder = new Retrofit.Builder();

        // Only services built with the flag get the token and query-parameter interceptors;
        // without it, requests leave exactly as Retrofit formed them.
        if (addLippServiceInterceptors) {
            // basic authorization interceptor
            httpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request original = chain.request();
                    Request.Builder requestBuilder = original.newBuilder();
                    // The user is loaded from storage on every request rather than cached, so a
                    // token saved after login or cleared at logout takes effect on the next call
                    // without rebuilding the client. The lookup goes through the static instance
                    // because this anonymous class is created inside a static method and has no
                    // enclosing object.
                    LippUser me = LippUser.load(instance.appContext);

                    // With no stored user the request proceeds unchanged and carries no
                    // Authorization header. Otherwise the value is the service's token prefix
                    // followed by the raw token, and header replaces any Authorization header the
                    // request already had; method and body are kept as in the original.
                    if (me != null) {
                        requestBuilder.header("Authorization", LippService.TOKEN_PREFIX + me.lippToken)
                        .method(original.method(), original.body());
                    }

                    Request request = requestBuilder.build();
                    // proceed hands the rebuilt request to the next interceptor, the location one,
                    // so it already carries the Authorization header.
                    return chain.proceed(request);
                }
            });
            // basic location interceptor
            httpClientBuilder.addInterceptor(new Interceptor() {
                @Override
                public Response intercept(Chain chain) throws IOException {
                    Request request = chain.request();
                    HttpUrl.Builder urlBuilder = request.url().newBuilder();
                    // location interceptor
                    Set<String> query = request.url().queryParameterNames();
                    // Adds location only when the caller's URL lacks a parameter of that name, so
                    // an explicit value from an endpoint wins; the value is the device country
                    // code in upper case.
                    if (!query.contains("location")) {
                        urlBuilder.setQueryParameter("location", LippUtils.Device.getCountryCode(instance.appContext).toUpperCase());
                    }
                    // lang follows the same rule, using the default locale's language code in
                    // upper case. For example, with language en and country code us, feed?page=1
                    // leaves as feed?page=1&location=US&lang=EN. The null checks skip the
                    // parameter rather than throw if no language is available.
                    if ((!query.contains("lang")) && (Locale.getDefault() != null && Locale.getDefault().getLanguage() != null)) {
                        urlBuilder.setQueryParameter("lang", Locale.getDefault().getLanguage().toUpperCase());
                    }
                    HttpUrl url = urlBuilder.build();
                    // HttpUrl and Request are immutable, so the rebuilt URL has to go into a new
                    // Request; newBuilder carries over the method, headers and body, and only the
                    // URL changes.
                    request = request.newBuilder().url(url).build();
                    return chain.proceed(request);
                }
            });
        }

        // headers carry the JWT token, so they are not logged
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        // BASIC writes only the request line and the response status, time and size, so request
        // bodies, including multipart file uploads, never reach the log either.
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);
        // Added last so it logs each request after the token and query parameters have been
        // applied.
        httpClientBuilder.addInterceptor(httpLoggingInterceptor);

        // Every service gets the same Gson setup with the populatable adapter for users, lipps and
        // lipp videos.
        Converter.Factory gsonFactory = ServicesManager.getCloudObjectPopulatableGsonFactory();

        // timeouts
        httpClientBuilder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        httpClientBuilder.readTimeout(10000L, TimeUnit.MILLISECONDS);
        // Connect and read each wait at most 10 s; the 30 s write limit applies to each write of
        // the request body, the longest step of the multipart uploads in this class. A timeout
        // surfaces as an IOException, in onFailure for enqueued calls or thrown from execute.
        httpClientBuilder.writeTimeout(30000L, TimeUnit.MILLISECONDS);

        OkHttpClient client = httpClientBuilder.build();
        // Retrofit rejects, with IllegalArgumentException, a base URL whose path does not end in a
        // slash, so the endpoint string must satisfy that or construction fails.
        Retrofit retrofit = builder.baseUrl(url).client(client).addConverterFactory(gsonFactory).build();

        // create returns a dynamic proxy implementing the interface; each method call on it yields
        // a fresh Call that has not been sent yet.
        return retrofit.create(serviceClass);
    }

    /**
     * Wraps a file on disk as one multipart form field: the field name is multipartName and the
     * file name sent is the last path segment, so createPart("/data/clips/out.mp4", "video") sends
     * field video with file name out.mp4.
     */
    @NonNull
    private static MultipartBody.Part createPart(String path, String multipartName) {
        File file = new File(path);
        // The file is not read here; OkHttp streams it when the body is written, so a missing or
        // unreadable file shows up as an IOException during the request rather than at this line.
        // Every part uses the generic multipart/form-data type instead of the file's own media
        // type.
        RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        return MultipartBody.Part.createFormData(multipartName, file.getName(), requestFile);
    }

// CONSTRUCTOR

    private ServicesManager(Context context) {
        // Keeps the application context so the long-lived singleton holds no Activity that a
        // caller passed in; the interceptors and resource lookups use this field.
        this.appContext = context.getApplicationContext();

        // The only service of this class, built with both interceptors and pointed at the endpoint
        // from string resources; building it before instance is assigned works because the
        // interceptors only dereference instance once a request runs.
        this.lippService = createService(LippService.class, context.getString(R.string.service_endpoint), true);
    }

// INTERFACE

    /* Service errors handling */

    public boolean handleLippServiceError(Activity activity, Exception e) {
        // Falls back to the generic network error text for every non-403 error.
        return handleLippServiceError(activity, e, R.string.lipp_network_error);
    }

    /**
     * Returns true only when the exception carries HTTP 403, in which case it opens the login
     * screen; any other error shows the given message in a snackbar and returns false. A null
     * activity does nothing and returns false, even for a 403.
     */
    public boolean handleLippServiceError(Activity activity, Exception e, @StringRes int errorMessage) {
        boolean logout = false;

        // When the activity is not null and the status is not 403 it has to be a BaseActivity,
        // because the cast in the else branch throws ClassCastException otherwise.
        if (activity != null) {
            // isHTTPStatus decides whether e reflects a 403; a true return means the user was sent
            // to login, so a caller can end its own error handling there.
            if (LippServiceResponse.isHTTPStatus(e, HttpURLConnection.HTTP_FORBIDDEN)) {
                logout = true;
                LauncherActivity.goToLogin(activity);
            } else {
                ((BaseActivity) activity).showSnackBar(errorMessage);
            }
        }

        return logout;
    }

    /**
     * Syncs the local user's like and follow state with a batch of lipps from the server: each
     * lipp's liked list, when present, decides like or unlike, and each author goes to
     * checkFollowing. A null list makes the for-each throw NullPointerException, and an empty list
     * changes nothing.
     */
    private static void updateLippUserFromCloudLipps(LippUser me, ArrayList<CloudLipp> cloudLipps) {
        for (CloudLipp cl : cloudLipps) {
            // A missing liked list leaves the stored like state for that lipp as it was, rather
            // than treating it as unliked.
            if (cl.liked != null) {
                // contains matches me against the liked users through equals; a lipp whose liked
                // list holds me is liked locally, and one whose list lacks me is unliked even if
                // it was liked before.
                if (cl.liked.contains(me)) {
                    me.like(cl);
                } else {
                    me.unlike(cl);
                }
            }
            // Runs for every lipp, including those without a liked list, so follow state is
            // checked for each author in the batch.
            me.checkFollowing(cl.author);
        }
    }

    /**
     * Applies checkFollowing to each user in order; a null list throws NullPointerException and an
     * empty one changes nothing.
     */
    private static void updateLippUserFromCloudUsers(LippUser me, ArrayList<CloudUser> cloudUsers) {
        for (CloudUser cu : cloudUsers) {
            me.checkFollowing(cu);
        }
    }

    /* Algolia */

    private APIClient getAlgoliaClient() {
        // The client is created on first use and then reused by both index getters.
        if (algoliaClient == null) {
            algoliaClient = new APIClient("YOUR_ALGOLIA_APP_ID", "YOUR_ALGOLIA_API_KEY");
        }
        return algoliaClient;
    }


    /**
     * Returns an Index handle for the videos index named in resources; the context is only used to
     * read that string.
     */
    public Index algolia_VideosIndex(Context context) {
        return this.getAlgoliaClient().initIndex(context.getString(R.string.algolia_index_videos));
    }

    /**
     * Same as the videos getter but for the hashtags index name; both share the one lazily built
     * client.
     */
    public Index algolia_HashtagsIndex(Context context) {
        return this.getAlgoliaClient().initIndex(context.getString(R.string.algolia_index_hashtags));
    }

    /* LippService */

    public Call<CloudLippVideoLippServiceResponse> lippService_CloudLippVideoReport(String cloudLippVideoId, String reason, String contact, String details, final LippService.CloudLippVideoReportListener listener) {
        // call
        Call<CloudLippVideoLippServiceResponse> call = this.lippService.cloudLippVideoReport(cloudLippVideoId, reason, contact, details);
        // Enqueued calls run on OkHttp's dispatcher, and Retrofit on Android posts onResponse and
        // onFailure to the main thread, so listeners may update views. The report and up-vote
        // calls reduce the outcome to a boolean, true only for a 2xx status with a decoded body.
        call.enqueue(new Callback<CloudLippVideoLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippVideoLippServiceResponse> call, retrofit2.Response<CloudLippVideoLippServiceResponse> response) {
                // A null listener still sends the request; its result is simply dropped.
                if(listener != null) {
                    // A 204 or 205 reply, for which Retrofit returns a null body, counts as
                    // failure here like any non-2xx status.
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippVideoReportEnd(true);
                    } else {
                        listener.onCloudLippVideoReportEnd(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippVideoLippServiceResponse> call, Throwable t) {
                // Canceling the returned Call also ends in onFailure; the isCanceled check keeps a
                // request canceled before it completes from reporting false to the listener.
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippVideoReportEnd(false);
                }
            }
        });
        // Returning the Call lets the caller cancel it, for example when its screen goes away.
        return call;
    }

    public Call<MessageLippServiceResponse> lippService_CloudLippVideoUp(String cloudLippVideoId, final LippService.CloudLippVideoUpListener listener) {
        // call
        Call<MessageLippServiceResponse> call = this.lippService.cloudLippVideoUp(cloudLippVideoId);
        // Up-votes a lipp video with the same boolean reporting as the report call; a non-2xx
        // reply and a network failure both arrive as false, so the listener cannot tell them
        // apart.
        call.enqueue(new Callback<MessageLippServiceResponse>() {
            @Override
            public void onResponse(Call<MessageLippServiceResponse> call, retrofit2.Response<MessageLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippVideoUpEnd(true);
                    } else {
                        listener.onCloudLippVideoUpEnd(false);
                    }
                }
            }

            @Override
            public void onFailure(Call<MessageLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippVideoUpEnd(false);
                }
            }
        });
        return call;
    }

    /**
     * Delivers the full response body. A non-2xx reply arrives as a LippServiceException built
     * from the response and a transport failure as a plain Exception wrapping the cause, so the
     * error's class tells a server refusal from a network fault.
     */
    public Call<SearchPopularServiceResponse> lippService_SearchPopular(final LippService.SearchPopularListener listener) {
        // call
        Call<SearchPopularServiceResponse> call = this.lippService.searchPopular();
        call.enqueue(new Callback<SearchPopularServiceResponse>() {
            @Override
            public void onResponse(Call<SearchPopularServiceResponse> call, retrofit2.Response<SearchPopularServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onSearchPopularEnd(response.body(), null);
                    } else {
                        listener.onSearchPopularEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchPopularServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onSearchPopularEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Same flow as the popular search but against the users variant of the endpoint; both report
     * through the same listener type, so a listener shared by both cannot tell from the callback
     * which request answered.
     */
    public Call<SearchPopularServiceResponse> lippService_SearchPopularUsers(final LippService.SearchPopularListener listener) {
        // call
        Call<SearchPopularServiceResponse> call = this.lippService.searchPopularUsers();
        call.enqueue(new Callback<SearchPopularServiceResponse>() {
            @Override
            public void onResponse(Call<SearchPopularServiceResponse> call, retrofit2.Response<SearchPopularServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onSearchPopularEnd(response.body(), null);
                    } else {
                        listener.onSearchPopularEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<SearchPopularServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onSearchPopularEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Blocking variant for callers already off the main thread, where Android throws
     * NetworkOnMainThreadException. Returns the body only for a 2xx reply with a body and throws
     * LippServiceException otherwise, while transport errors surface as IOException from execute.
     */
    public SearchPopularServiceResponse lippService_SearchPopular() throws Exception {
        // call
        Call<SearchPopularServiceResponse> call = this.lippService.searchPopular();
        // execute sends the request on the calling thread and waits, bounded by the client's
        // timeouts; the interceptors still apply.
        retrofit2.Response<SearchPopularServiceResponse> response = call.execute();

        if (response.isSuccessful() && response.body() != null) {
            return response.body();
        } else {
            throw new LippServiceException(response);
        }
    }

    /**
     * Unwraps the single video from result before notifying, so the listener gets the model rather
     * than the response wrapper; result is null if the body lacks that field.
     */
    public Call<CloudLippVideoLippServiceResponse> lippService_CloudLippVideo(String videoId, final LippService.CloudLippVideoListener listener) {
        // call
        Call<CloudLippVideoLippServiceResponse> call = this.lippService.cloudLippVideo(videoId);

        call.enqueue(new Callback<CloudLippVideoLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippVideoLippServiceResponse> call, retrofit2.Response<CloudLippVideoLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippVideoEnd(response.body().result, null);
                    } else {
                        listener.onCloudLippVideoEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippVideoLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippVideoEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Blocking fetch of the lipps made from one video, passing limit through, that updates me's
     * like and follow state from the results before returning; a null results field makes that
     * update throw NullPointerException.
     */
    public CloudLippsLippServiceResponse lippService_CloudLippVideoVariations(LippUser me, String videoId, int limit) throws Exception {
        Call<CloudLippsLippServiceResponse> call = this.lippService.cloudLippVideoVariations(videoId, limit);
        retrofit2.Response<CloudLippsLippServiceResponse> response = call.execute();

        if (response.isSuccessful() && response.body() != null) {
            // me is updated before the body is returned, so the caller sees the new like and
            // follow state as soon as it gets the results.
            updateLippUserFromCloudLipps(me, response.body().results);
            return response.body();
        } else {
            throw new LippServiceException(response);
        }
    }

    /**
     * Sends the given token and username and hands the auth response body to the listener; nothing
     * here stores a user, so saving whatever the body carries is up to the caller.
     */
    public Call<AuthLippServiceResponse> lippService_LoginFacebook(String token, final String username, final LippService.AuthListener listener) {
        // call
        Call<AuthLippServiceResponse> call = this.lippService.loginFacebook(token, username);

        call.enqueue(new Callback<AuthLippServiceResponse>() {
            @Override
            public void onResponse(Call<AuthLippServiceResponse> call, retrofit2.Response<AuthLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onAuthEnd(response.body(), null);
                    } else {
                        listener.onAuthEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onAuthEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Email login follows the same contract as the token login; if a user from an earlier session
     * is still stored, the authorization interceptor attaches its token to this request too.
     */
    public Call<AuthLippServiceResponse> lippService_LoginEmail(String email, String password, final LippService.AuthListener listener) {
        // call
        Call<AuthLippServiceResponse> call = lippService.loginEmail(email, password);

        call.enqueue(new Callback<AuthLippServiceResponse>() {
            @Override
            public void onResponse(Call<AuthLippServiceResponse> call, retrofit2.Response<AuthLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onAuthEnd(response.body(), null);
                    } else {
                        listener.onAuthEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onAuthEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * language is an explicit argument; the interceptor still adds its own lang query parameter
     * unless the request URL already carries one with that name.
     */
    public Call<AuthLippServiceResponse> lippService_SignupEmail(String email, String password, String username, String language, final LippService.AuthListener listener) {
        // call
        Call<AuthLippServiceResponse> call = lippService.signupEmail(email, password, username, language);

        call.enqueue(new Callback<AuthLippServiceResponse>() {
            @Override
            public void onResponse(Call<AuthLippServiceResponse> call, retrofit2.Response<AuthLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onAuthEnd(response.body(), null);
                    } else {
                        listener.onAuthEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<AuthLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onAuthEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Reports the generic response body for a password-reset request by email; no local state
     * changes.
     */
    public Call<LippServiceResponse> lippService_ForgotPassword(String email, final LippService.LippServiceResponseListener listener) {
        // call
        Call<LippServiceResponse> call = lippService.forgotPassword(email);

        call.enqueue(new Callback<LippServiceResponse>() {
            @Override
            public void onResponse(Call<LippServiceResponse> call, retrofit2.Response<LippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onLippServiceResponseEnd(response.body(), null);
                    } else {
                        listener.onLippServiceResponseEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<LippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onLippServiceResponseEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Blocking multipart upload of a recorded lipp: the mixed video is always sent, the mixed
     * voices audio only when the lipp has a voice, plus timeframes, hashtags and hash. Throws
     * LippServiceException on a non-2xx or empty reply and IOException when a file cannot be read
     * or the network fails.
     */
    public UploadLippServiceResponse lippService_LippUpload(PendingLipp pendingLipp) throws Exception {
        ArrayList<JSONObject> timeframes = new ArrayList<>();
        // The music frame is added before the text frames, so it is first in the list sent to the
        // server.
        pendingLipp.addMusicFrame(timeframes);
        pendingLipp.addTextFrames(timeframes);

        // The audio part is null without a voice, and the video id is null when it equals
        // LocalLippVideo.ID, so that constant is never sent while any other id passes through
        // unchanged.
        retrofit2.Response<UploadLippServiceResponse> response = this.lippService.lippUpload(
                pendingLipp.hasVoice() ? createPart(pendingLipp.getMixedVoicesPath(), "audio") : null,
                createPart(pendingLipp.videoMixedPath, "video"),
                !LocalLippVideo.ID.equals(pendingLipp.lippVideoId) ? pendingLipp.lippVideoId : null,
                timeframes,
                pendingLipp.hashtags,
                pendingLipp.hash).execute();

        if (response.isSuccessful() && response.body() != null) {
            return response.body();
        } else {
            throw new LippServiceException(response);
        }
    }

    /**
     * Loads one user by the id of the given object and, before notifying, lets me re-check whether
     * it follows the returned user; the passed cloudUser is only read for its id and is not
     * updated.
     */
    public Call<CloudUserLippServiceResponse> lippService_CloudUser(final LippUser me, final CloudUser cloudUser, final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.cloudUser(cloudUser.id);

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        // This update sits inside the listener check, so with a null listener the
                        // response is discarded and me is not touched; the same holds for every
                        // callback below that updates me or saved data.
                        me.checkFollowing(response.body().result);
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Fetches a page of a user's lipps by page and count; results update me's like and follow
     * state before the listener runs, so views built in the callback already reflect them.
     */
    public Call<CloudLippsLippServiceResponse> lippService_CloudUserCloudLipps(final LippUser me, String userId, int page, int count, final LippService.CloudLippsListener listener) {
        // call
        Call<CloudLippsLippServiceResponse> call = this.lippService.cloudUserCloudLipps(userId, page, count);

        call.enqueue(new Callback<CloudLippsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippsLippServiceResponse> call, retrofit2.Response<CloudLippsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudLipps(me, response.body().results);
                        listener.onCloudLippsEnd(response.body(), null);
                    } else {
                        listener.onCloudLippsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippsLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippsEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Same as the paged version but takes a complete URL, so paging is whatever that URL encodes;
     * the interceptors still add location and lang when it lacks them.
     */
    public Call<CloudLippsLippServiceResponse> lippService_CloudUserCloudLipps(final LippUser me, String url, final LippService.CloudLippsListener listener) {
        // call
        Call<CloudLippsLippServiceResponse> call = this.lippService.cloudUserCloudLipps(url);

        call.enqueue(new Callback<CloudLippsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippsLippServiceResponse> call, retrofit2.Response<CloudLippsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudLipps(me, response.body().results);
                        listener.onCloudLippsEnd(response.body(), null);
                    } else {
                        listener.onCloudLippsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippsLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippsEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Fetches the lipps a user liked, by page and count, with the same like and follow sync on me;
     * userId need not be me's id, and each lipp's like state on me comes from its own liked list,
     * not from appearing in this list.
     */
    public Call<CloudLippsLippServiceResponse> lippService_CloudUserCloudLikes(final LippUser me, final String userId, int page, int count, final LippService.CloudLippsListener listener) {
        // call
        Call<CloudLippsLippServiceResponse> call = this.lippService.cloudUserCloudLikes(userId, page, count);

        call.enqueue(new Callback<CloudLippsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippsLippServiceResponse> call, retrofit2.Response<CloudLippsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudLipps(me, response.body().results);
                        listener.onCloudLippsEnd(response.body(), null);
                    } else {
                        listener.onCloudLippsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippsLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippsEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Follow and unfollow share one endpoint taking an action string, "follow" here, plus me.id;
     * on success the passed cloudUser, not the response body, is added to me's following.
     */
    public Call<CloudUserLippServiceResponse> lippService_CloudUserFollow(final LippUser me, final CloudUser cloudUser, final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.cloudUserFollow(cloudUser.id, "follow", me.id);

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        // Runs only after a 2xx reply with a body, so a failed follow leaves me's
                        // following unchanged.
                        me.addFollowing(cloudUser);
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Mirror of follow with the "unfollow" action; on success the passed cloudUser is removed from
     * me's following.
     */
    public Call<CloudUserLippServiceResponse> lippService_CloudUserUnFollow(final LippUser me, final CloudUser cloudUser, final LippService.CloudUserListener listener) {
        Call<CloudUserLippServiceResponse> call = this.lippService.cloudUserFollow(cloudUser.id, "unfollow", me.id);

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        me.removeFollowing(cloudUser);
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Pages through a user's friend list of the given type; type.getAction() picks the endpoint
     * action, and the results refresh lippUser's follow flags before the listener runs.
     */
    public Call<CloudUsersLippServiceResponse> lippService_CloudUserFriends(final LippUser lippUser, final CloudUser cloudUser, final LippService.FriendsType type, final int page, final int count, final LippService.CloudUsersListener listener) {
        // A token from lippUser is sent only for the FACEBOOK type; every other type sends null in
        // its place.
        Call<CloudUsersLippServiceResponse> call = this.lippService.cloudUserFriends(cloudUser.id, type.getAction(), page, count, type == LippService.FriendsType.FACEBOOK ? lippUser.getFacebookToken() : null);

        call.enqueue(new Callback<CloudUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUsersLippServiceResponse> call, retrofit2.Response<CloudUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudUsers(lippUser, response.body().results);
                        listener.onCloudUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUsersLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUsersEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Blocking twin of the friends call above with the same arguments and follow updates; it
     * throws LippServiceException on non-2xx or empty replies instead of notifying.
     */
    public CloudUsersLippServiceResponse lippService_CloudUserFriends(LippUser lippUser, CloudUser cloudUser, LippService.FriendsType type, int page, int count) throws Exception {
        Call<CloudUsersLippServiceResponse> call = this.lippService.cloudUserFriends(cloudUser.id, type.getAction(), page, count, type == LippService.FriendsType.FACEBOOK ? lippUser.getFacebookToken() : null);
        retrofit2.Response<CloudUsersLippServiceResponse> response = call.execute();

        if (response.isSuccessful() && response.body() != null) {
            updateLippUserFromCloudUsers(lippUser, response.body().results);
            return response.body();
        } else {
            throw new LippServiceException(response);
        }
    }

    /**
     * Fetches a user list from a complete URL and syncs lippUser's follow flags from it before
     * notifying.
     */
    public Call<CloudUsersLippServiceResponse> lippService_CloudUsers(final LippUser lippUser, String url, final LippService.CloudUsersListener listener) {
        // call
        Call<CloudUsersLippServiceResponse> call = this.lippService.cloudUsers(url);

        call.enqueue(new Callback<CloudUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUsersLippServiceResponse> call, retrofit2.Response<CloudUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudUsers(lippUser, response.body().results);
                        listener.onCloudUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUsersLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUsersEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Requests the current user with whatever token the interceptor attaches; the result is passed
     * on without touching any LippUser.
     */
    public Call<CloudUserLippServiceResponse> lippService_Me(final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.me();

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Uploads the image at path as form field picture; the file is read while the request body is
     * written, so it has to stay in place until the call ends.
     */
    public Call<CloudUserLippServiceResponse> lippService_UpdatePicture(String path, final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.updatePicture(createPart(path, "picture"));

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Same as the picture upload but with form field cover; the 30 s per-write timeout applies to
     * the image body.
     */
    public Call<CloudUserLippServiceResponse> lippService_UpdateCover(String path, final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.updateCover(createPart(path, "cover"));

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Sends the lipp id with me.id, then on success records the like on me using the passed lipp
     * object rather than the response.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLippLike(final LippUser me, final CloudLipp cloudLipp, final LippService.CloudLippListener listener) {
        Call<CloudLippLippServiceResponse> call = this.lippService.cloudLippLike(cloudLipp.getId(), me.id);

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        me.like(cloudLipp);
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Sends only the lipp id, unlike the like call which also sends me.id; on success me.unlike is
     * applied to the passed lipp.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLippUnlike(final LippUser me, final CloudLipp cloudLipp, final LippService.CloudLippListener listener) {
        // call
        Call<CloudLippLippServiceResponse> call = this.lippService.cloudLippUnlike(cloudLipp.getId());

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        me.unlike(cloudLipp);
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Records a view with the lipp id and me.id; the body is passed on and no local state changes.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLippView(LippUser me, final CloudLipp cloudLipp, final LippService.CloudLippListener listener) {
        Call<CloudLippLippServiceResponse> call = lippService.cloudLippView(cloudLipp.getId(), me.id);

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Records a share the same way as a view, with the lipp id and me.id and no local state
     * change.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLippShare(LippUser me, final CloudLipp cloudLipp, final LippService.CloudLippListener listener) {
        Call<CloudLippLippServiceResponse> call = lippService.cloudLippShare(cloudLipp.getId(), me.id);

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Reads the notification settings; the overload below changes one setting and answers with the
     * same response type.
     */
    public Call<CloudUserNotificationsLippServiceResponse> lippService_Notifications(final LippService.CloudUserNotificationsListener listener) {
        // call
        Call<CloudUserNotificationsLippServiceResponse> call = this.lippService.notifications();

        call.enqueue(new Callback<CloudUserNotificationsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserNotificationsLippServiceResponse> call, retrofit2.Response<CloudUserNotificationsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserNotificationsEnd(response.body(), null);
                    } else {
                        listener.onCloudUserNotificationsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserNotificationsLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserNotificationsEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Sets one notification setting, named by type.getName(), to value; the listener receives a
     * body of the same type as the read call.
     */
    public Call<CloudUserNotificationsLippServiceResponse> lippService_Notifications(LippService.NotificationType type, boolean value, final LippService.CloudUserNotificationsListener listener) {
        // call
        Call<CloudUserNotificationsLippServiceResponse> call = this.lippService.notifications(type.getName(), value);

        call.enqueue(new Callback<CloudUserNotificationsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserNotificationsLippServiceResponse> call, retrofit2.Response<CloudUserNotificationsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserNotificationsEnd(response.body(), null);
                    } else {
                        listener.onCloudUserNotificationsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserNotificationsLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserNotificationsEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Sends display name and description together; nothing local is updated, so applying the
     * returned user is up to the caller.
     */
    public Call<CloudUserLippServiceResponse> lippService_UpdateInfo(final String displayName, final String description, final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.updateInfo(displayName, description);

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Deletes a lipp by id and reports the response; no saved lists or like state are touched
     * here.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLippDelete(final String cloudLippId, final LippService.CloudLippListener listener) {
        // call
        Call<CloudLippLippServiceResponse> call = this.lippService.cloudLippDelete(cloudLippId);

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Deletes the current account; stored user data is not cleared here.
     */
    public Call<CloudUserLippServiceResponse> lippService_DeleteAccount(final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.deleteAccount();

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Registers the current Parse installation's deviceToken value with the platform string
     * "ANDROID"; the value is read when this method runs, not when the request is sent.
     */
    public Call<LippServiceResponse> lippService_DeviceRegister(final LippService.LippServiceResponseListener listener) {
        // call
        Call<LippServiceResponse> call = this.lippService.deviceRegister(ParseInstallation.getCurrentInstallation().getString("deviceToken"), "ANDROID");

        call.enqueue(new Callback<LippServiceResponse>() {
            @Override
            public void onResponse(Call<LippServiceResponse> call, retrofit2.Response<LippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onLippServiceResponseEnd(response.body(), null);
                    } else {
                        listener.onLippServiceResponseEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<LippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onLippServiceResponseEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Unregisters using the same token lookup and platform string as registration.
     */
    public Call<LippServiceResponse> lippService_DeviceUnRegister(final LippService.LippServiceResponseListener listener) {
        // call
        Call<LippServiceResponse> call = this.lippService.deviceUnRegister(ParseInstallation.getCurrentInstallation().getString("deviceToken"), "ANDROID");

        call.enqueue(new Callback<LippServiceResponse>() {
            @Override
            public void onResponse(Call<LippServiceResponse> call, retrofit2.Response<LippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onLippServiceResponseEnd(response.body(), null);
                    } else {
                        listener.onLippServiceResponseEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<LippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onLippServiceResponseEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Loads one lipp by id; unlike the lipp list calls, it does not sync me's like or follow state
     * from the result.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLipp(String lippId, final LippService.CloudLippListener listener) {
        // call
        Call<CloudLippLippServiceResponse> call = this.lippService.cloudLipp(lippId);

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Reports a lipp with reason, contact and details; unlike the video report, it passes the full
     * body and errors to the listener instead of a boolean.
     */
    public Call<CloudLippLippServiceResponse> lippService_CloudLippReport(final String cloudLippId, final String reason, final String contact, final String details, final LippService.CloudLippListener listener) {
        // call
        Call<CloudLippLippServiceResponse> call = this.lippService.cloudLippReport(cloudLippId, reason, contact, details);

        call.enqueue(new Callback<CloudLippLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippLippServiceResponse> call, retrofit2.Response<CloudLippLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippEnd(response.body(), null);
                    } else {
                        listener.onCloudLippEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Searches users by the given text and updates me's follow flags from the matches before
     * notifying.
     */
    public Call<CloudUsersLippServiceResponse> lippService_CloudUserSearch(final LippUser me, final String search, final LippService.CloudUsersListener listener) {
        // call
        Call<CloudUsersLippServiceResponse> call = this.lippService.cloudUserSearch(search);

        call.enqueue(new Callback<CloudUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUsersLippServiceResponse> call, retrofit2.Response<CloudUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudUsers(me, response.body().results);
                        listener.onCloudUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUsersLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUsersEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Sets one social link, named by socialLink.getName(), to value and reports the returned user
     * response.
     */
    public Call<CloudUserLippServiceResponse> lippService_setSocialLink(LippService.SocialLinkType socialLink, String value, final LippService.CloudUserListener listener) {
        // call
        Call<CloudUserLippServiceResponse> call = this.lippService.setSocialLink(socialLink.getName(), value);

        call.enqueue(new Callback<CloudUserLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUserLippServiceResponse> call, retrofit2.Response<CloudUserLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudUserEnd(response.body(), null);
                    } else {
                        listener.onCloudUserEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUserLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUserEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Fetches channel groups, passing lastFetchTime, and replaces the locally saved groups with
     * the returned ones on a new background thread.
     */
    public Call<CloudChannelGroupsLippServiceResponse> lippService_CloudChannelGroups(final long lastFetchTime, final LippService.CloudChannelGroupsListener listener) {
        Call<CloudChannelGroupsLippServiceResponse> call = lippService.cloudChannelGroups(lastFetchTime);

        call.enqueue(new Callback<CloudChannelGroupsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudChannelGroupsLippServiceResponse> call, retrofit2.Response<CloudChannelGroupsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        // subscribeOn(Schedulers.newThread()) makes subscribe return at once and
                        // runs the delete and saves on a fresh thread, so the listener below can
                        // be called before or while the local copy is rewritten.
                        Observable.from(response.body().results)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(new Observer<CloudChannelGroup>() {
                            // Per-subscription flag so that deleteAll runs once, just before the
                            // first group is saved.
                            private boolean first = true;

                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                // A failing delete or save lands here and is only printed; the
                                // listener is not told, having already received the body as a
                                // success.
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(CloudChannelGroup cloudChannelGroup) {
                                // Clearing on the first item rather than before any item means an
                                // empty results list deletes nothing and the old saved groups
                                // stay; three returned groups replace all old rows with those
                                // three.
                                if (first) {
                                    first = false;
                                    CloudChannelGroup.deleteAll();
                                }
                                cloudChannelGroup.save();
                            }
                        });
                        // Called right after subscribe returns, with the full body, however the
                        // background save later ends.
                        listener.onCloudChannelGroupsEnd(response.body(), null);
                    } else {
                        listener.onCloudChannelGroupsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudChannelGroupsLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudChannelGroupsEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Loads a channel's feed from cloudChannel.getLink() and syncs me's like and follow state only
     * when both result and its list are present.
     */
    public Call<CloudChannelFeedLippServiceResponse> lippService_CloudChannelFeed(final LippUser me, final CloudChannel cloudChannel, final LippService.CloudChannelFeedListener listener) {
        // call
        Call<CloudChannelFeedLippServiceResponse> call = this.lippService.cloudChannelFeed(cloudChannel.getLink());

        call.enqueue(new Callback<CloudChannelFeedLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudChannelFeedLippServiceResponse> call, retrofit2.Response<CloudChannelFeedLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        // These checks let a feed without a result or list reach the listener
                        // instead of throwing inside updateLippUserFromCloudLipps.
                        if (response.body().result != null && response.body().result.list != null) {
                            updateLippUserFromCloudLipps(me, response.body().result.list);
                        }
                        listener.onCloudChannelFeedEnd(response.body(), null);
                    } else {
                        listener.onCloudChannelFeedEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudChannelFeedLippServiceResponse> call, Throwable throwable) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudChannelFeedEnd(null, new Exception(throwable));
                }
            }
        });
        return call;
    }

    /**
     * Fetches a page of categories and, like the channel-group call, replaces all saved categories
     * with that page in the background.
     */
    public Call<CloudCategoriesLippServiceResponse> lippService_CloudCategories(final int page, final int count, final LippService.CloudCategoriesListener listener) {
        Call<CloudCategoriesLippServiceResponse> call = lippService.cloudCategories(page, count);

        call.enqueue(new Callback<CloudCategoriesLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudCategoriesLippServiceResponse> call, retrofit2.Response<CloudCategoriesLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        Observable.from(response.body().results)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(new Observer<CloudCategory>() {
                            private boolean first = true;

                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(CloudCategory cloudCategory) {
                                if (first) {
                                    first = false;
                                    // The clear runs whenever at least one category arrives,
                                    // whatever the page number; fetching page 2 through this
                                    // overload wipes the categories saved from page 1 and keeps
                                    // only page 2's items.
                                    CloudCategory.deleteAll();
                                }
                                cloudCategory.save();
                            }
                        });
                        listener.onCloudCategoriesEnd(response.body(), null);
                    } else {
                        listener.onCloudCategoriesEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudCategoriesLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudCategoriesEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * URL-based variant that saves the returned categories without deleting first, so they add to
     * what the paged call stored.
     */
    public Call<CloudCategoriesLippServiceResponse> lippService_CloudCategories(String url, final LippService.CloudCategoriesListener listener) {
        Call<CloudCategoriesLippServiceResponse> call = lippService.cloudCategories(url);

        call.enqueue(new Callback<CloudCategoriesLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudCategoriesLippServiceResponse> call, retrofit2.Response<CloudCategoriesLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        Observable.from(response.body().results)
                        .subscribeOn(Schedulers.newThread())
                        .subscribe(new Observer<CloudCategory>() {
                            @Override
                            public void onCompleted() {}

                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                            }

                            @Override
                            public void onNext(CloudCategory cloudCategory) {
                                cloudCategory.save();
                            }
                        });
                        listener.onCloudCategoriesEnd(response.body(), null);
                    } else {
                        listener.onCloudCategoriesEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudCategoriesLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudCategoriesEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Loads one category by id and reports the body; nothing is saved locally, unlike the category
     * list calls.
     */
    public Call<CloudCategoryLippServiceResponse> lippService_CloudCategory(String cloudCategoryId, final LippService.CloudCategoryListener listener) {
        // call
        Call<CloudCategoryLippServiceResponse> call = this.lippService.cloudCategory(cloudCategoryId);

        call.enqueue(new Callback<CloudCategoryLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudCategoryLippServiceResponse> call, retrofit2.Response<CloudCategoryLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudCategoryEnd(response.body(), null);
                    } else {
                        listener.onCloudCategoryEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudCategoryLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudCategoryEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Builds the page URL from the category link, choosing ? or & by whether the link already has
     * a query: with page 2 and count 20, link videos becomes videos?page=2&count=20 and
     * videos?cat=7 becomes videos?cat=7&page=2&count=20. No like or follow sync happens for
     * videos.
     */
    public Call<CloudLippVideosLippServiceResponse> lippService_CloudCategoryCloudLippVideos(CloudCategory cloudCategory, int page, int count, final LippService.CloudLippVideosListener listener) {
        // complete url
        String url = cloudCategory.getLink() +
        (cloudCategory.getLink().contains("?") ? "&" : "?") +
        "page=" + page +
        "&count=" + count;
        // call
        Call<CloudLippVideosLippServiceResponse> call = this.lippService.cloudCategoryCloudLippVideos(url);

        call.enqueue(new Callback<CloudLippVideosLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippVideosLippServiceResponse> call, retrofit2.Response<CloudLippVideosLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippVideosEnd(response.body(), null);
                    } else {
                        listener.onCloudLippVideosEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippVideosLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippVideosEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Reuses the category-videos endpoint with a URL the caller supplies, so no page or count is
     * appended here.
     */
    public Call<CloudLippVideosLippServiceResponse> lippService_CloudLippVideos(final String url, final LippService.CloudLippVideosListener listener) {
        // call
        Call<CloudLippVideosLippServiceResponse> call = this.lippService.cloudCategoryCloudLippVideos(url);

        call.enqueue(new Callback<CloudLippVideosLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippVideosLippServiceResponse> call, retrofit2.Response<CloudLippVideosLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippVideosEnd(response.body(), null);
                    } else {
                        listener.onCloudLippVideosEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippVideosLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippVideosEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Fetches the community user list and updates me's follow flags from it before the listener
     * runs.
     */
    public Call<CloudUsersLippServiceResponse> lippService_Community(final LippUser me, final LippService.CloudUsersListener listener) {
        // call
        Call<CloudUsersLippServiceResponse> call = this.lippService.community();

        call.enqueue(new Callback<CloudUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUsersLippServiceResponse> call, retrofit2.Response<CloudUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudUsers(me, response.body().results);
                        listener.onCloudUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUsersLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUsersEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Requests a page of the MONTH-scoped leaderboard; follow flags are refreshed from the user
     * inside each scored entry.
     */
    public Call<CloudScoredUsersLippServiceResponse> lippService_Leaderboard(final LippUser me, int page, int count, final LippService.CloudScoredUsersListener listener) {
        // call
        Call<CloudScoredUsersLippServiceResponse> call = this.lippService.leaderboard(LippService.LeaderboardScope.MONTH.getName(), page, count);

        call.enqueue(new Callback<CloudScoredUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudScoredUsersLippServiceResponse> call, retrofit2.Response<CloudScoredUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        // checkFollowing takes CloudUser objects, so each entry's user is copied
                        // into a new list first; the listener still receives the original body.
                        ArrayList<CloudUser> cloudUsers = new ArrayList<>();
                        for (CloudScoredUser cloudScoredUser : response.body().results) {
                            cloudUsers.add(cloudScoredUser.user);
                        }
                        updateLippUserFromCloudUsers(me, cloudUsers);
                        listener.onCloudScoredUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudScoredUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudScoredUsersLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudScoredUsersEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Same as the leaderboard call but against the world endpoint, also fixed to the MONTH scope,
     * with the same follow refresh.
     */
    public Call<CloudScoredUsersLippServiceResponse> lippService_LeaderboardWorld(final LippUser me, int page, int count, final LippService.CloudScoredUsersListener listener) {
        // call
        Call<CloudScoredUsersLippServiceResponse> call = this.lippService.leaderboardWorld(LippService.LeaderboardScope.MONTH.getName(), page, count);

        call.enqueue(new Callback<CloudScoredUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudScoredUsersLippServiceResponse> call, retrofit2.Response<CloudScoredUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        ArrayList<CloudUser> cloudUsers = new ArrayList<>();
                        for (CloudScoredUser cloudScoredUser : response.body().results) {
                            cloudUsers.add(cloudScoredUser.user);
                        }
                        updateLippUserFromCloudUsers(me, cloudUsers);
                        listener.onCloudScoredUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudScoredUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudScoredUsersLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudScoredUsersEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * URL-based leaderboard paging; scope, page and count are whatever the URL carries, since none
     * are added here.
     */
    public Call<CloudScoredUsersLippServiceResponse> lippService_Leaderboard(final LippUser me, String url, final LippService.CloudScoredUsersListener listener) {
        // call
        Call<CloudScoredUsersLippServiceResponse> call = this.lippService.leaderboard(url);

        call.enqueue(new Callback<CloudScoredUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudScoredUsersLippServiceResponse> call, retrofit2.Response<CloudScoredUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        ArrayList<CloudUser> cloudUsers = new ArrayList<>();
                        for (CloudScoredUser cloudScoredUser : response.body().results) {
                            cloudUsers.add(cloudScoredUser.user);
                        }
                        updateLippUserFromCloudUsers(me, cloudUsers);
                        listener.onCloudScoredUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudScoredUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudScoredUsersLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudScoredUsersEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Requests the rank for the MONTH scope and the given location; the interceptor adds its
     * device-based location query parameter only when the URL does not already carry one with that
     * name.
     */
    public Call<RankLippServiceResponse> lippService_Rank(String location, final LippService.RankListener listener) {
        // call
        Call<RankLippServiceResponse> call = this.lippService.rank(LippService.LeaderboardScope.MONTH.getName(), location);

        call.enqueue(new Callback<RankLippServiceResponse>() {
            @Override
            public void onResponse(Call<RankLippServiceResponse> call, retrofit2.Response<RankLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onRankEnd(response.body(), null);
                    } else {
                        listener.onRankEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<RankLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onRankEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Pages through hashtags by page and count and passes the body on unchanged; no local state is
     * involved.
     */
    public Call<CloudHashtagsLippServiceResponse> lippService_Hashtags(int page, int count, final LippService.CloudHashtagsListener listener) {
        // call
        Call<CloudHashtagsLippServiceResponse> call = this.lippService.hashtags(page, count);

        call.enqueue(new Callback<CloudHashtagsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudHashtagsLippServiceResponse> call, retrofit2.Response<CloudHashtagsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudHashtagsEnd(response.body(), null);
                    } else {
                        listener.onCloudHashtagsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudHashtagsLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudHashtagsEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * URL-based hashtag paging with the same plain pass-through of the body.
     */
    public Call<CloudHashtagsLippServiceResponse> lippService_Hashtags(String url, final LippService.CloudHashtagsListener listener) {
        // call
        Call<CloudHashtagsLippServiceResponse> call = this.lippService.hashtags(url);

        call.enqueue(new Callback<CloudHashtagsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudHashtagsLippServiceResponse> call, retrofit2.Response<CloudHashtagsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudHashtagsEnd(response.body(), null);
                    } else {
                        listener.onCloudHashtagsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudHashtagsLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudHashtagsEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Loads one hashtag's details by its text and passes the body on.
     */
    public Call<CloudHashtagLippServiceResponse> lippService_Hashtag(String hashtag, final LippService.CloudHashtagListener listener) {
        // call
        Call<CloudHashtagLippServiceResponse> call = this.lippService.hashtag(hashtag);

        call.enqueue(new Callback<CloudHashtagLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudHashtagLippServiceResponse> call, retrofit2.Response<CloudHashtagLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudHashtagEnd(response.body(), null);
                    } else {
                        listener.onCloudHashtagEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudHashtagLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudHashtagEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Fetches lipps for a hashtag with page, count and sort passed through as given; unlike the
     * user lipp lists, it does not sync me's like or follow state.
     */
    public Call<CloudLippsLippServiceResponse> lippService_HashtagContent(String hashtag, int page, int count, String sort, final LippService.CloudLippsListener listener) {
        // call
        Call<CloudLippsLippServiceResponse> call = this.lippService.hashtagContent(hashtag, page, count, sort);

        call.enqueue(new Callback<CloudLippsLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudLippsLippServiceResponse> call, retrofit2.Response<CloudLippsLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        listener.onCloudLippsEnd(response.body(), null);
                    } else {
                        listener.onCloudLippsEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudLippsLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudLippsEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

    /**
     * Fetches the star follow list and refreshes me's follow flags from it before notifying.
     */
    public Call<CloudUsersLippServiceResponse> lippService_StarFollow(final LippUser me, final LippService.CloudUsersListener listener) {
        // call
        Call<CloudUsersLippServiceResponse> call = this.lippService.starFollow();

        call.enqueue(new Callback<CloudUsersLippServiceResponse>() {
            @Override
            public void onResponse(Call<CloudUsersLippServiceResponse> call, retrofit2.Response<CloudUsersLippServiceResponse> response) {
                if(listener != null) {
                    if (response.isSuccessful() && response.body() != null) {
                        updateLippUserFromCloudUsers(me, response.body().results);
                        listener.onCloudUsersEnd(response.body(), null);
                    } else {
                        listener.onCloudUsersEnd(null, new LippServiceException(response));
                    }
                }
            }

            @Override
            public void onFailure(Call<CloudUsersLippServiceResponse> call, Throwable t) {
                if(listener != null && !call.isCanceled()) {
                    listener.onCloudUsersEnd(null, new Exception(t));
                }
            }
        });
        return call;
    }

}
