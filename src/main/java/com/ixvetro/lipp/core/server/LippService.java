/*
 * Declares the Retrofit API the app uses to reach its backend: each annotated method maps to one
 * HTTP endpoint and returns a Call that sends nothing until the caller executes or enqueues it,
 * and a given Call runs only once. Retrofit fills the relative paths from @Path values, appends
 * @Query values to the URL, and sends @Field values form-encoded or @Part values as multipart
 * bodies. The nested enums supply the strings or resource ids that some of the String parameters
 * take. The nested listener interfaces give callback shapes for reporting results. The bare @GET()
 * overloads take a ready-made address and return the same response types as their paged siblings.
 */
package com.ixvetro.lipp.core.server;

import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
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

import java.util.ArrayList;

import okhttp3.MultipartBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

public interface LippService {
	
	/**
	 * The trailing space is part of the value, so a token appended to it directly is already
	 * separated from the prefix.
	 */
	public static final String TOKEN_PREFIX = "JWT ";
	
	/**
	 * Supplies the {scope} path segment for the leaderboard and rank endpoints; MONTH is the only
	 * constant and its getName() gives "month", e.g. v2/leaderboard/month/rank.
	 */
	public enum LeaderboardScope {
		MONTH("month");
		
		private String name;
		
		LeaderboardScope(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Each constant holds an Android string resource id rather than text, and getFromResId returns
	 * that int; the "from" form fields below take a String, so the id has to be resolved through a
	 * Context before it can fill one of them.
	 */
	public enum Source {
		CHANNEL(R.string.stat_param_value_from_channel),
		PREVIEW(R.string.stat_param_value_from_preview),
		ME(R.string.stat_param_value_from_me),
		ME_LIPPS(R.string.stat_param_value_from_me_lipps),
		ME_LIKES(R.string.stat_param_value_from_me_likes),
		PROFILE(R.string.stat_param_value_from_profile),
		PROFILE_LIPPS(R.string.stat_param_value_from_profile_lipps),
		PROFILE_LIKES(R.string.stat_param_value_from_profile_likes),
		COMMUNITY(R.string.stat_param_value_type_community),
		SEARCH(R.string.stat_param_value_from_search),
		FOLLOWERS(R.string.stat_param_value_from_followers),
		FOLLOWING(R.string.stat_param_value_from_following),
		FACEBOOK(R.string.stat_param_value_from_facebook),
		HASHTAG_POPULAR(R.string.stat_param_value_from_hashtag_popular),
		HASHTAG_RECENT(R.string.stat_param_value_from_hashtag_recent);

		private int from;
		
		Source(int from) {
			this.from = from;
		}
		
		public int getFromResId() {
			return from;
		}
	}

	/**
	 * Wire labels for setSocialLink's label field; each getName() equals the constant's own name.
	 */
	public enum SocialLinkType {
		INSTAGRAM("INSTAGRAM"),
		TWITTER("TWITTER"),
		SNAPCHAT("SNAPCHAT");
		
		private String name;
		
		SocialLinkType(String name) {
			this.name = name;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * For LIKE ("LIKES"), LIKE_STAGES ("LIKES_STAGES") and VIEW_STAGES ("VIEWS") getName() differs
	 * from name(), so the two are not interchangeable when filling the String type field of the
	 * notifications POST.
	 */
	public enum NotificationType {
		NEW_FRIEND("NEW_FRIEND"),
		LIKE("LIKES"),
		LIKE_STAGES("LIKES_STAGES"),
		VIEW_STAGES("VIEWS"),
		FB_FRIENDS("FB_FRIENDS");

		private String name;
		
		NotificationType(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}
	}
	
	/**
	 * Each action is a lower-case string shaped for cloudUserFriends' {type} placeholder, e.g.
	 * FOLLOWERS with user id "42" yields v2/user/42/followers.
	 */
	public enum FriendsType {
		FACEBOOK("fb_friends"),
		FOLLOWERS("followers"),
		FOLLOWINGS("followings");
		
		private String action;
		
		FriendsType(String action) {
			this.action = action;
		}
		
		public String getAction() {
			return action;
		}
	}
	
	/**
	 * Most listeners pair a response with an Exception in one method, so a single callback can
	 * carry either outcome; the video up and report listeners carry only a success flag, and
	 * CloudLippVideoListener carries the video model instead of a response wrapper.
	 */
	public interface CloudCategoriesListener {
		void onCloudCategoriesEnd(CloudCategoriesLippServiceResponse response, Exception e);
	}

	public interface CloudCategoryListener {
		void onCloudCategoryEnd(CloudCategoryLippServiceResponse response, Exception e);
	}

	public interface CloudChannelFeedListener {
		void onCloudChannelFeedEnd(CloudChannelFeedLippServiceResponse response, Exception e);
	}

	public interface CloudChannelGroupsListener {
		void onCloudChannelGroupsEnd(CloudChannelGroupsLippServiceResponse response, Exception e);
	}

	public interface CloudHashtagListener {
		void onCloudHashtagEnd(CloudHashtagLippServiceResponse response, Exception e);
	}

	public interface CloudHashtagsListener {
		void onCloudHashtagsEnd(CloudHashtagsLippServiceResponse response, Exception e);
	}

	public interface CloudLippListener {
		void onCloudLippEnd(CloudLippLippServiceResponse response, Exception e);
	}
	
	public interface CloudLippsListener {
		void onCloudLippsEnd(CloudLippsLippServiceResponse response, Exception e);
	}

	public interface CloudLippVideoListener {
		void onCloudLippVideoEnd(CloudLippVideo lippVideo, Exception e);
	}

	public interface CloudLippVideosListener {
		void onCloudLippVideosEnd(CloudLippVideosLippServiceResponse response, Exception e);
	}

	public interface CloudLippVideoUpListener {
		void onCloudLippVideoUpEnd(boolean suceeded);
	}

	public interface CloudLippVideoReportListener {
		void onCloudLippVideoReportEnd(boolean suceeded);
	}

	public interface CloudScoredUsersListener {
		void onCloudScoredUsersEnd(CloudScoredUsersLippServiceResponse cloudUsers, Exception e);
	}

	public interface CloudUserListener {
		void onCloudUserEnd(CloudUserLippServiceResponse user, Exception e);
	}

	public interface CloudUserNotificationsListener {
		void onCloudUserNotificationsEnd(CloudUserNotificationsLippServiceResponse notifications, Exception e);
	}

	public interface CloudUsersListener {
		void onCloudUsersEnd(CloudUsersLippServiceResponse cloudUsers, Exception e);
	}
	
	public interface RankListener {
		void onRankEnd(RankLippServiceResponse response, Exception e);
	}

	public interface LippServiceResponseListener {
		void onLippServiceResponseEnd(LippServiceResponse lippServiceResponse, Exception e);
	}

	public interface SearchPopularListener {
		void onSearchPopularEnd(SearchPopularServiceResponse response, Exception e);
	}
	
	public interface AuthListener {
		void onAuthEnd(AuthLippServiceResponse authResponse, Exception e);
	}
	
	/**
	 * Cloud Channel GET call.
	 */
	@GET("channels")
	Call<CloudChannelGroupsLippServiceResponse> cloudChannelGroups(@Query("lastfetchtime") long lastFetchTime);
	
	@GET()
	Call<CloudChannelFeedLippServiceResponse> cloudChannelFeed(@Url String url);
	
	/**
	 * Retrofit URL-encodes categoryId into the path, so a slash inside it is escaped and does not
	 * add a segment.
	 */
	@GET("v2/list/{categoryId}")
	Call<CloudCategoryLippServiceResponse> cloudCategory(@Path("categoryId") String categoryId);
	
	@GET()
	Call<CloudLippVideosLippServiceResponse> cloudCategoryCloudLippVideos(@Url String url);
	
	@GET("v2/lists")
	Call<CloudCategoriesLippServiceResponse> cloudCategories(@Query("page") int page, @Query("count") int count);
	
	@GET()
	Call<CloudCategoriesLippServiceResponse> cloudCategories(@Url String url);
	
	@Multipart
	@PUT("lipp")
	Call<UploadLippServiceResponse> lippUpload(@Part MultipartBody.Part audio, @Part MultipartBody.Part video, @Query("origin") String origin, @Query("frames[]") ArrayList<JSONObject> frames, @Query("tags[]") ArrayList<String> tags, @Query("hash") String hash);
	
	/**
	 * The response is the lipp list type, not a video list; limit is always sent because an int
	 * cannot be omitted.
	 */
	@GET("video/{videoId}/variations")
	Call<CloudLippsLippServiceResponse> cloudLippVideoVariations(@Path("videoId") String videoId, @Query("limit") int limit);
	
	@GET("video/{videoId}")
	Call<CloudLippVideoLippServiceResponse> cloudLippVideo(@Path("videoId") String videoId);
	
	@FormUrlEncoded
	@POST("video/report")
	Call<CloudLippVideoLippServiceResponse> cloudLippVideoReport(@Field("videoId") String videoId, @Field("reason") String reason, @Field("contact") String contact, @Field("details") String details);
	
	@FormUrlEncoded
	@POST("video/up")
	Call<MessageLippServiceResponse> cloudLippVideoUp(@Field("videoId") String videoId);

	@GET("lipp/{lippId}")
	Call<CloudLippLippServiceResponse> cloudLipp(@Path("lippId") String lippId);
	
	/**
	 * Like, share and view all take the lipp id in the path and a String "from" form field, such
	 * as the resolved text of a Source resource.
	 */
	@FormUrlEncoded
	@POST("lipp/{lippId}/like")
	Call<CloudLippLippServiceResponse> cloudLippLike(@Path("lippId") String lippId, @Field("from") String from);
	
	@FormUrlEncoded
	@POST("lipp/{lippId}/share")
	Call<CloudLippLippServiceResponse> cloudLippShare(@Path("lippId") String lippId, @Field("from") String from);
	
	@FormUrlEncoded
	@POST("lipp/{lippId}/view")
	Call<CloudLippLippServiceResponse> cloudLippView(@Path("lippId") String lippId, @Field("from") String from);
	
	/**
	 * Removes the lipp itself, while cloudLippUnlike below issues DELETE on its /like
	 * sub-resource; only the path separates deleting content from removing a like.
	 */
	@DELETE("lipp/{lippId}")
	Call<CloudLippLippServiceResponse> cloudLippDelete(@Path("lippId") String lippId);
	
	@DELETE("lipp/{lippId}/like")
	Call<CloudLippLippServiceResponse> cloudLippUnlike(@Path("lippId") String lippId);

	@FormUrlEncoded
	@POST("lipp/{lippId}/report")
	Call<CloudLippLippServiceResponse> cloudLippReport(@Path("lippId") String lippId, @Field("reason") String reason, @Field("contact") String contact, @Field("details") String details);

	@GET("user/{userId}")
	Call<CloudUserLippServiceResponse> cloudUser(@Path("userId") String userId);
	
	/**
	 * The search text is sent as the query parameter named query, URL-encoded by Retrofit.
	 */
	@GET("user/search")
	Call<CloudUsersLippServiceResponse> cloudUserSearch(@Query("query") String search);
	
	@GET("v2/user/{userId}/lipps")
	Call<CloudLippsLippServiceResponse> cloudUserCloudLipps(@Path("userId") String userId, @Query("page") int page, @Query("count") int count);
	
	@GET("v2/user/{userId}/likes")
	Call<CloudLippsLippServiceResponse> cloudUserCloudLikes(@Path("userId") String userId, @Query("page") int page, @Query("count") int count);
	
	@GET()
	Call<CloudLippsLippServiceResponse> cloudUserCloudLipps(@Url String url);
	
	/**
	 * The action string fills the segment after the user id, so it alone picks the endpoint; it is
	 * encoded like any path value and cannot span segments.
	 */
	@FormUrlEncoded
	@POST("user/{userId}/{action}")
	Call<CloudUserLippServiceResponse> cloudUserFollow(@Path("userId") String userId, @Path("action") String action, @Field("from") String from);
	
	@GET()
	Call<CloudUsersLippServiceResponse> cloudUsers(@Url String url);
	
	@GET("search/popular")
	Call<SearchPopularServiceResponse> searchPopular();
	
	@GET("search/popular/users")
	Call<SearchPopularServiceResponse> searchPopularUsers();
	
	@GET("community")
	Call<CloudUsersLippServiceResponse> community();

	@GET("v2/user/{userId}/{type}")
	Call<CloudUsersLippServiceResponse> cloudUserFriends(@Path("userId") String userId, @Path("type") String type, @Query("page") int page, @Query("count") int count, @Query("fb_token") String facebookToken);
	
	/**
	 * Credentials go form-encoded in the POST body rather than in the URL.
	 */
	@FormUrlEncoded
	@POST("auth/login")
	Call<AuthLippServiceResponse> loginEmail(@Field("email") String email, @Field("password") String password);
	
	@FormUrlEncoded
	@POST("auth/signup")
	Call<AuthLippServiceResponse> signupEmail(@Field("email") String email, @Field("password") String password, @Field("username") String username, @Field("locale") String locale);
	
	@FormUrlEncoded
	@POST("auth/forgot")
	Call<LippServiceResponse> forgotPassword(@Field("contact") String contact);
	
	@FormUrlEncoded
	@POST("auth/facebook")
	Call<AuthLippServiceResponse> loginFacebook(@Field("access_token") String facebookAccessToken, @Field("username") String username);
	
	@GET("me")
	Call<CloudUserLippServiceResponse> me();
	
	/**
	 * Same path as me() above; only the DELETE verb separates removing the account from reading
	 * it.
	 */
	@DELETE("me")
	Call<CloudUserLippServiceResponse> deleteAccount();
	
	@GET("me/notifications")
	Call<CloudUserNotificationsLippServiceResponse> notifications();
	
	@Multipart
	@POST("me/cover")
	Call<CloudUserLippServiceResponse> updateCover(@Part MultipartBody.Part file);
	
	@FormUrlEncoded
	@POST("me")
	Call<CloudUserLippServiceResponse> updateInfo(@Field("displayname") String displayName, @Field("description") String description);
	
	@Multipart
	@POST("me/picture")
	Call<CloudUserLippServiceResponse> updatePicture(@Part MultipartBody.Part file);
	
	@GET("lippTags")
	Call<CloudHashtagsLippServiceResponse> hashtags(@Query("page") int page, @Query("count") int count);
	
	@GET()
	Call<CloudHashtagsLippServiceResponse> hashtags(@Url String url);
	
	@GET("lippTags/{hashtag}")
	Call<CloudHashtagLippServiceResponse> hashtag(@Path("hashtag") String hashtag);
	
	/**
	 * sort is a free String passed straight into the query, and a null value drops it from the
	 * URL.
	 */
	@GET("lippTags/{hashtag}/content")
	Call<CloudLippsLippServiceResponse> hashtagContent(@Path("hashtag") String hashtag, @Query("page") int page, @Query("count") int count, @Query("sort") String sort);
	
	/**
	 * Register and unregister send the same token and type pair and differ only by path.
	 */
	@FormUrlEncoded
	@POST("device/register")
	Call<LippServiceResponse> deviceRegister(@Field("token") String token, @Field("type") String type);
	
	@FormUrlEncoded
	@POST("device/unregister")
	Call<LippServiceResponse> deviceUnRegister(@Field("token") String token, @Field("type") String type);
	
	/**
	 * Same path as the GET notifications() but POSTs one setting: type takes a NotificationType
	 * getName() value and the boolean is sent as the text true or false.
	 */
	@FormUrlEncoded
	@POST("me/notifications")
	Call<CloudUserNotificationsLippServiceResponse> notifications(@Field("type") String type, @Field("value") boolean value);

	/**
	 * The Java parameter named type is sent as the label field and takes a SocialLinkType name.
	 */
	@FormUrlEncoded
	@POST("me/socialLinks")
	Call<CloudUserLippServiceResponse> setSocialLink(@Field("label") String type, @Field("username") String username);
	
	@GET()
	Call<CloudScoredUsersLippServiceResponse> leaderboard(@Url String url);

	/**
	 * scope takes a LeaderboardScope name; the /overall variant below adds only that suffix, and
	 * rank takes a location query instead of paging.
	 */
	@GET("v2/leaderboard/{scope}")
	Call<CloudScoredUsersLippServiceResponse> leaderboard(@Path("scope") String scope, @Query("page") int page, @Query("count") int count);
	
	@GET("v2/leaderboard/{scope}/overall")
	Call<CloudScoredUsersLippServiceResponse> leaderboardWorld(@Path("scope") String scope, @Query("page") int page, @Query("count") int count);
	
	@GET("v2/leaderboard/{scope}/rank")
	Call<RankLippServiceResponse> rank(@Path("scope") String scope, @Query("location") String location);

	@POST("v2/leaderboard/followstars")
	Call<CloudUsersLippServiceResponse> starFollow();
	
}
