/*
 * Declares the HTTP endpoints of the social API as a Retrofit interface. Each method's annotations
 * give the verb and the path, and each parameter's annotation says whether its value is sent as a
 * query value, form field, header, body, multipart part or path segment. Nothing here runs a
 * request: a Retrofit instance builds the implementation, and a request goes out when its
 * Observable is subscribed to. Most paths hold a {uid} segment that no parameter here binds. Most
 * results are RxJava 2 Observables, but getStaticFile returns a Call and getRelatedStories an
 * RxJava 3 Observable, so the Retrofit instance needs call adapters for both.
 */
package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
import flipboard.model.Ad;
import flipboard.model.AdReportingBodyFlapWrapper;
import flipboard.model.BoardsResponse;
import flipboard.model.CommentaryResult;
import flipboard.model.CommunityListResult;
import flipboard.model.ConfigContentGuide;
import flipboard.model.FeedItem;
import flipboard.model.FeedItemStream;
import flipboard.model.FlapObjectResult;
import flipboard.model.LengthenURLResponse;
import flipboard.model.ListStoryboardsResponse;
import flipboard.model.MagazineListResult;
import flipboard.model.MentionLink;
import flipboard.model.MyListResult;
import flipboard.model.SearchResultStream;
import flipboard.model.UserCommsResponse;
import flipboard.model.UserInfo;
import flipboard.model.UserListResult;
import flipboard.model.UserState;
import flipboard.model.flapresponse.AdReportResponse;
import flipboard.model.flapresponse.AddFavoritesResponse;
import flipboard.model.flapresponse.BlockedUsersResponse;
import flipboard.model.flapresponse.CheckEmailResponse;
import flipboard.model.flapresponse.CheckUsernameResponse;
import flipboard.model.flapresponse.ContentGuideResponse;
import flipboard.model.flapresponse.ContributorsResponse;
import flipboard.model.flapresponse.CustomizeBoardResponse;
import flipboard.model.flapresponse.FavoritesResponse;
import flipboard.model.flapresponse.FlipboardBaseResponse;
import flipboard.model.flapresponse.NearbyLocationResponse;
import flipboard.model.flapresponse.RecommendedBoards;
import flipboard.model.flapresponse.ShortenSectionResponse;
import flipboard.model.flapresponse.ShortenURLResponse;
import flipboard.model.flapresponse.UnreadNotificationsResponse;

import java.util.List;
import java.util.Map;
import java.util.Set;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Endpoints of the social service.
 */
public interface SocialService {

	// LOGIN / LOGOUT

	@POST("v1/flipboard/logout/{uid}")
	Observable<Object> logout();

	/**
	 * All three values are form fields. Retrofit leaves out a field whose value is null, so a null
	 * forgetCurrentAccount sends no such field at all rather than false.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/login/{uid}")
	Observable<UserInfo> login(@Field("username") String username,
			@Field("password") String password,
			@Field("forgetCurrentAccount") Boolean forgetCurrentAccount);

	/**
	 * Signs in with a token from another service rather than a password. The three values are form
	 * fields, and a null tokenType is left out of the form.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/loginWithToken/{uid}")
	Observable<UserInfo> loginWithToken(@Field("service") String service, @Field("access_token") String accessToken, @Field("tokenType") String tokenType);

	/**
	 * Takes the same four fields as connectWithSso below. Only the path differs, and this one
	 * signs in rather than linking the service to the current account.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/loginWithSSOWithToken/{uid}")
	Observable<UserInfo> loginWithSso(@Field("service") String service,
			@Field("access_token") String accessToken,
			@Field("tokenType") String tokenType,
			@Field("api_server_url") String apiServerUrl);

	/**
	 * Links the service to the account already signed in. The fields match loginWithSso.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/connectWithSSOWithToken/{uid}")
	Observable<UserInfo> connectWithSso(@Field("service") String service,
			@Field("access_token") String accessToken,
			@Field("tokenType") String tokenType,
			@Field("api_server_url") String apiServerUrl);

    /**
     * The path ends in a fixed 0 rather than the {uid} slot used by the other calls, and email and
     * token are query values, not form fields.
     */
    @POST("v1/flipboard/loginWithMagicLink/0")
    Observable<UserInfo> loginWithMagicLink(@Query("email") String email, @Query("token") String token);

	/**
	 * Sent as a GET with the id as a query value, so a null registrationId leaves the parameter
	 * out.
	 */
	@GET("v1/social/registerNotification/{uid}")
	Observable<FlapObjectResult> registerNotification(@Query("registrationId") String registrationId);

	/**
	 * Unlike registerNotification, the user id is passed in as a query value as well as the
	 * registration id.
	 */
	@GET("v1/social/unregisterNotification/{uid}")
	Observable<FlapObjectResult> unregisterNotification(@Query("userid") String userid, @Query("registrationId") String registrationId);

	// SIGN UP USER

	@GET("v1/flipboard/checkEmail/{uid}")
	Observable<CheckEmailResponse> checkEmail(@Query("email") String email);

	/**
	 * The first five values are form fields, and slToken goes in an SL-Token header. Retrofit
	 * skips a null header, so passing null sends the request without it.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/connect/{uid}")
	Observable<UserInfo> connectAccount(@Field("email") String email,
			@Field("realName") String realName,
			@Field("password") String password,
			@Field("image") String image,
			@Field("from") String from,
			@Header("SL-Token") String slToken);

	/**
	 * The name to check is sent as the username query value.
	 */
	@GET("v1/flipboard/checkUsername/{uid}")
	Observable<CheckUsernameResponse> checkUsername(@Query("username") String usernameEntry);

	/**
	 * Both values are form fields, and either can be null and left out.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/updateAccount/{uid}")
	Observable<UserInfo> updateAccount(@Field("email") String email, @Field("password") String password);

	/**
	 * Changes only the email, with a string result wrapped in FlapObjectResult.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/updateEmail/{uid}")
	Observable<FlapObjectResult<String>> updateEmail(@Field("email") String email);

	/**
	 * The image goes as the raw request body, with the content type taken from the RequestBody.
	 * width and height are ints, so they are always sent. service travels under the query key
	 * reserved.
	 */
	@POST("v1/social/imageURL/{uid}")
	Observable<FlapObjectResult<String>> uploadImageUrl(@Query("width") int width,
			@Query("height") int height,
			@Query("reserved") String service,
			@Body RequestBody imageJpegContent);

	/**
	 * generateUsername is a primitive boolean, so it is always sent as true or false. The other
	 * fields are left out when null.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/updateAccountProfile/{uid}")
	Observable<UserInfo> updateAccountProfile(@Field("realName") String realName,
			@Field("image") String image,
			@Field("description") String description,
			@Field("username") String username,
			@Field("generateUsername") boolean generateUsername);

	/**
	 * Same path as updateAccountProfile but with one field, so only privateProfile is sent.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/updateAccountProfile/{uid}")
	Observable<UserInfo> setPrivateProfile(@Field("privateProfile") boolean privateProfile);

	/**
	 * The fixed states=user and refreshFlipboard=true come from the path, and revisions is
	 * appended after them.
	 */
	@GET("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
	Observable<UserInfo> getUserInfo(@Query("revisions") int revision);

	// COMMUNITY

	@GET("v1/community/members/{uid}?filter=experts")
	Observable<ContributorsResponse> getExpertMembers(@Query("target") String target, @Query("limit") int limit, @Query("pageKey") String pageKey);

	/**
	 * Lists the magazines owned by ownerid.
	 */
	@GET("v1/curator/magazines/{uid}")
	Observable<MagazineListResult> getMagazines(@Query("ownerid") String ownerid);

	/**
	 * The path holds four fixed key entries. Retrofit appends the four value parameters in the
	 * order they are declared, so each value lines up with the key in the same position.
	 * Reordering the parameters or the keys breaks that match, and a null value is dropped, which
	 * shifts the later ones. The boolean is sent as true or false.
	 */
	@GET("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
	Observable<FlipboardBaseResponse> editMagazine(@Query("target") String target,
			@Query("value") String magazineVisibility,
			@Query("value") String title,
			@Query("value") String description,
			@Query("value") boolean magazineContributorsCanInviteOthers);

	/**
	 * Moves magazineID to sit after magazineInFrontOfID, sending them as the moveId and anchorId
	 * form fields.
	 */
	@FormUrlEncoded
	@POST("v1/curator/moveMagazineAfterMagazine/{uid}")
	Observable<FlapObjectResult> moveMagazineAfter(@Field("moveId") String magazineID, @Field("anchorId") String magazineInFrontOfID);

	/**
	 * Lists the magazines that contributorId contributes to, as opposed to those it owns.
	 */
	@GET("v1/curator/contributorMagazines/{uid}")
	Observable<MagazineListResult> getContributorMagazines(@Query("contributorid") String contributorId);

	/**
	 * Uses the same editMagazine path with the single key magazinePinnedItem. The value is the
	 * item to pin.
	 */
	@GET("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
	Observable<FlipboardBaseResponse> setMagazinePinnedItem(@Query("target") String magazineTarget, @Query("value") String pinnedItem);

	/**
	 * The image is the raw body, and type=Avatar is fixed in the path.
	 */
	@POST("v1/flipboard/uploadImage/{uid}?type=Avatar")
	Observable<FlapObjectResult<String>> uploadAvatar(@Body RequestBody imageJpegContent);

    /**
     * The leading slash makes Retrofit resolve this path from the root of the base URL's host,
     * dropping any path the base URL has. Each vararg id becomes its own edu_id value, and an
     * empty array sends none.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduUsersByIds(@Query("edu_id") String... edu_id);

    /**
     * Same path as getEduUsersByIds with no edu_id values.
     */
    @GET("/v1/users/edu")
    Observable<UserCommsResponse> getEduInfo();

	// FOLLOWERS

	@GET("v1/social/unblock/{uid}")
	Observable<FlapObjectResult> unblockUsers(@Query("serviceUserid") List<String> ids, @Query("service") String service);

	/**
	 * Each id in the list becomes a separate serviceUserid value. The follow, unfollow, block and
	 * unblock calls share this shape.
	 */
	@GET("v1/social/unfollow/{uid}")
	Observable<FlapObjectResult> unfollowUser(@Query("serviceUserid") List<String> ids, @Query("service") String serviceName, @Query("username") String username);

	/**
	 * Blocks every id in the list within the given service.
	 */
	@GET("v1/social/block/{uid}")
	Observable<FlapObjectResult> blockUsers(@Query("serviceUserid") List<String> ids, @Query("service") String service);

	/**
	 * Mirrors unfollowUser on the follow path. An empty list sends no serviceUserid value.
	 */
	@GET("v1/social/follow/{uid}")
	Observable<FlapObjectResult> followUser(@Query("serviceUserid") List<String> ids, @Query("service") String serviceName, @Query("username") String username);

	// Carousel

	@FormUrlEncoded
	@POST("v1/userstate/optoutCarouselFavorite/{uid}")
	Observable<FavoritesResponse> optOutCarouselSections(@Field("addSections") Iterable<String> addSections);

	/**
	 * localTime is a long sent as a query value, next to the client's current favorites version.
	 */
	@GET("v1/userstate/getCarouselFavorites/{uid}")
	Observable<FavoritesResponse> getCarouselFavorites(@Query("version") int currentVersion, @Query("localTime") long localTime);

	/**
	 * Same path as optOutCarouselSections, but the ids go out as repeated removeSections fields
	 * instead of addSections.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/optoutCarouselFavorite/{uid}")
	Observable<FavoritesResponse> optOutCarouselFavorites(@Field("removeSections") Iterable<String> removeSections);

	/**
	 * version is a query value even though this is a form POST. The section id, title and image
	 * URL are form fields.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/addCarouselFavorites/{uid}")
	Observable<AddFavoritesResponse> addCarouselSection(@Query("version") int currentVersion,
			@Field("sectionId") String sectionid,
			@Field("title") String carouselTitle,
			@Field("imageURL") String imageURL);

	/**
	 * Adds several sections at once, one sections field per id.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/addCarouselFavorites/{uid}")
	Observable<AddFavoritesResponse> addCarouselFavorites(@Query("version") int currentVersion, @Field("sections") List<String> sections);

	/**
	 * Mirrors addCarouselFavorites on the remove path, again sending the client's version as a
	 * query value.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/removeCarouselFavorites/{uid}")
	Observable<FlapObjectResult> removeCarouselFavorites(@Query("version") int currentVersion, @Field("sections") List<String> sections);

	/**
	 * Both indexes are ints, so both are always sent, together with the version query value.
	 */
	@FormUrlEncoded
	@POST("v1/userstate/moveCarouselFavorite/{uid}")
	Observable<FlapObjectResult> moveCarouselFavorite(@Query("version") int currentVersion, @Field("fromIndex") int fromIndex, @Field("toIndex") int toIndex);


	// FEED

	@POST("v1/users/updateFeed/{uid}")
	@Streaming
	Observable<ResponseBody> getFeedPage(
			@Query("sections") String sectionIds,
			@Query("limit") int limit,
			@Query(value = "pageKey", encoded = true) String pageKey,
			@Query("ngl") boolean asNGL);

	/**
	 * Same updateFeed path as getFeedPage, plus wasAutoRefresh, coverSections, a map of extra query values
	 * and a body. Section ids travel as one comma-joined string, for example "a,b".
	 */
	@POST("v1/users/updateFeed/{uid}")
	@Streaming
	Observable<ResponseBody> updateFeedWithCover(@Query("sections") String sectionIds,
			@Query("wasAutoRefresh") boolean wasAutoRefresh,
			@Query("limit") int pageSize,
			@Query("coverSections") String coverSectionIds,
			@Query("ngl") boolean asNGL,
			@QueryMap Map<String, Object> params,
			@Body RequestBody body);

	/**
	 * nostream=1 and flushCache=1 are fixed in the path. The reply is converted whole into a
	 * FeedItemStream instead of being returned as a raw body.
	 */
	@POST("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
	Observable<FeedItemStream> updateFeedNoStream(@Query("sections") String sectionIds);

	/**
	 * A GET on the same updateFeed path that the other feed calls POST to. The reply comes back as
	 * a raw body for the caller to parse.
	 */
	@GET("v1/users/updateFeed/{uid}")
	Observable<ResponseBody> getUpdatedFeed(@Query("sections") String sectionIds);

	// MAIL

	@POST("v1/flipboard/requestMagicLink")
	Observable<FlapObjectResult> requestMagicLink(@Query("email") String email);

	// SOCIAL OBJECTS

	@GET("v1/social/activity/{uid}")
	Observable<CommentaryResult<FeedItem>> getSocialActivity(@Query("oid") List<String> oid);

	/**
	 * Each oid in the list is sent as its own oid value, and global is always sent as true or
	 * false.
	 */
	@GET("v1/social/commentary/{uid}")
	Observable<CommentaryResult<FeedItem>> getCommentary(@Query("oid") List<String> oid, @Query("global") boolean global);

	/**
	 * Returns the comments of an item.
	 *
	 * @param oid identifier of the item
	 */
	@GET("v1/social/comments/{uid}")
	Observable<CommentaryResult<FeedItem>> getComments(@Query("oid") String oid);

    /**
     * Takes no parameters and returns a single string in FlapObjectResult.
     */
    @GET("v1/social/reserveURL/{uid}")
    Observable<FlapObjectResult<String>> reserveUrl();

    /**
     * mentionRanges is sent as link.
     */
    @FormUrlEncoded
    @POST("v1/social/compose/{uid}")
    Observable<FlapObjectResult<String>> composePost(@Field("message") String message,
                                                @Field("service") String service,
                                                @Field("url") String url,
                                                @Field("sectionid") String sectionId,
                                                @Field("target") List<String> targets,
                                                @Field("link") List<MentionLink> mentionRanges);


    /**
     * force is a query value while the other four are form fields.
     */
    @FormUrlEncoded
	@POST("v1/social/reply/{uid}")
	Observable<FlapObjectResult<Map<String, Object>>> postReply(
			@Field("oid") String oid,
			@Field("text") String text,
			@Field("link") List<MentionLink> mentionRanges,
			@Field("parent") String parentCommentId,
			@Query("force") boolean force
	);

	/**
	 * The comment to remove is sent as the target field, next to the item's oid.
	 */
	@FormUrlEncoded
	@POST("v1/social/replyRemove/{uid}")
	Observable<FlapObjectResult<Map<String, Object>>> removeReply(@Field("oid") String oid, @Field("target") String commentId);

	/**
	 * The declared Content-Encoding is deflate and nothing here compresses, so stateSyncBuffer
	 * must already be deflated form data. revision is boxed and
	 * may be null.
	 */
	@Headers({
			"Content-Encoding: deflate",
			"Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
	})
	@POST("v1/social/putState/{uid}?type=user")
	Observable<UserState> putUserState(@Query("userid") long userId,
			@Query("revision") Integer revision,
			@Body RequestBody stateSyncBuffer);

	/**
	 * Carries all six values. Any null one is left out of the query, which is how the narrower
	 * flag calls below differ from this one.
	 */
	@GET("v1/social/flagItem/{uid}")
	Observable<FlipboardBaseResponse> flagItem(@Query("oid") String itemID,
			@Query("section") String sectionID,
			@Query("url") String itemURL,
			@Query("type") String flagType,
			@Query("commentid") String commentID,
			@Query("fuid") String userID);

	/**
	 * The flagItem path without the comment and user ids.
	 */
	@GET("v1/social/flagItem/{uid}")
	Observable<FlipboardBaseResponse> flagItemByUrl(@Query("oid") String itemID,
			@Query("section") String sectionID,
			@Query("url") String itemURL,
			@Query("type") String flagType);

	/**
	 * Flags a whole section, with only the section and type sent.
	 */
	@GET("v1/social/flagItem/{uid}")
	Observable<FlipboardBaseResponse> flagItemInSection(@Query("section") String sectionID,
			@Query("type") String flagType);

	/**
	 * The ad data goes as the body, written by whatever converter the Retrofit instance has.
	 * needsSignedUrl is always sent as true or false.
	 */
	@POST("v1/social/flagAd/{uid}")
	Observable<AdReportResponse> flagAd(@Query("queryId") String queryId,
			@Query("section") String sectionID,
			@Query("type") String flagType,
			@Query("needsSignedUrl") boolean needsSignedUrl,
			@Body AdReportingBodyFlapWrapper body);

	/**
	 * The result is an untyped object wrapped in FlapObjectResult.
	 */
	@GET("v1/social/share/{uid}")
	Observable<FlapObjectResult<Object>> getShareInfo(@Query("oid") String oid);

	/**
	 * url replaces the base URL entirely. Each cookie in the set is added as its own Cookie
	 * header. The three bodies go as multipart parts named after the file names. Wrapping the
	 * result in Response lets the caller read the status and headers of any reply, including
	 * non-2xx ones.
	 */
	@Multipart
	@PUT
	Observable<Response<ResponseBody>> uploadAdReport(@Url String url, @Header("Cookie") Set<String> cookies, @Part("screenshot.jpg") RequestBody screenshot, @Part("ad.json") RequestBody adJson, @Part("metadata.json") RequestBody metaData);

	/**
	 * entity is one topic id or url, sectionId is sent as context and timestamp as ts.
	 */
	@GET("v1/flipboard/negativePreferences/{uid}")
	Observable<FlapObjectResult> setNegativePreference(@Query("type") String signalType,
			@Query("entity") String entity,
			@Query("context") String sectionId,
			@Query("ts") long timestamp, @Query("undo") boolean undo);

	/**
	 * service is a form field of a POST, though other social reads use GET.
	 */
	@FormUrlEncoded
	@POST("v1/social/unreadCount/{uid}")
	Observable<UnreadNotificationsResponse> getUnreadCount(@Field("service") String service);

	/**
	 * The flagItem path with type fixed to reportUser. The user goes as fuid and the section as
	 * section.
	 */
	@GET("v1/social/flagItem/{uid}?type=reportUser")
	Observable<FlipboardBaseResponse> reportUser(@Query("fuid") String userID, @Query("section") String sectionID);

	/**
	 * A POST with the oid only as a query value, so the request has no form body.
	 */
	@POST("v1/social/unlike/{uid}")
    Observable<FlapObjectResult> unlike(@Query("oid") String oid);

	/**
	 * The current and new password are both form fields.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/changePassword/{uid}")
	Observable<FlipboardBaseResponse> changePassword(@Field("password") String password,
			@Field("newPassword") String newPassword);

	/**
	 * Returns the raw search reply, with only the query sent.
	 */
	@GET("v1/social/sectionSearch/{uid}")
	Observable<ResponseBody> searchSectionsSimple(@Query("q") String q);

	/**
	 * Lists the users blocked in the given service.
	 */
	@GET("v1/social/blocks/{uid}")
	Observable<BlockedUsersResponse> getBlockedUsers(@Query("service") String service);

	/**
	 * The vote is a free string query value, with no check on its values here.
	 */
	@GET("v1/social/vote/{uid}")
	Observable<FlapObjectResult> voteItem(@Query("oid") String oid,@Query("vote") String vote);

	/**
	 * Mirrors unlike on the like path.
	 */
	@POST("v1/social/like/{uid}")
	Observable<FlapObjectResult> likeItem(@Query("oid") String oid);

	/**
	 * Lists the contributors of a magazine, sent as sectionid.
	 */
	@GET("v1/curator/magazineContributors/{uid}")
	Observable<ContributorsResponse> getMagazineContributors(@Query("sectionid") String sectionId);

	/**
	 * The title, description and visibility are form fields. A null one is left out.
	 */
	@FormUrlEncoded
	@POST("v1/curator/createMagazine/{uid}")
	Observable<CreateMagazineResponse> createMagazine(@Field("title") String magazineTitle,
			@Field("description") String magazineDescription,
			@Field("magazineVisibility") String magazineVisibility);

    /**
     * Returns a Call, which the caller must execute or enqueue itself. etag and
     * ifModifiedSinceHeader are conditional request headers. Passing null for either leaves that
     * header out, so passing null for both makes the request unconditional.
     */
    @GET("v1/static/{fileName}")
    Call<ResponseBody> getStaticFile(@Path("fileName") String fileName,
                                           @Header("If-None-Match") String etag,
                                           @Header("If-Modified-Since") String ifModifiedSinceHeader,
                                           @Query("lang") String language,
                                           @Query("locale") String locale
    );

    /**
     * Same request as getStaticFile, plus a map of extra query values and a different result type.
     */
    @GET("v1/static/{fileName}")
    Observable<Response<ResponseBody>> getStaticFileWithHeaders(@Path("fileName") String fileName,
                                           @Header("If-None-Match") String etag,
                                           @Header("If-Modified-Since") String ifModifiedSinceHeader,
                                           @Query("lang") String language,
                                           @Query("locale") String locale,
                                           @QueryMap Map<String, Object> params
    );

	/**
	 * premium=1 is fixed in the path, and the file is parsed into a ConfigContentGuide.
	 */
	@GET("v1/static/contentGuide.json?premium=1")
	Observable<ConfigContentGuide> getContentGuide();

	/**
	 * Fetches the customization data for one topic.
	 */
	@GET("v1/flipboard/customizeBoard/{uid}")
	Observable<CustomizeBoardResponse> getCustomizeBoard(@Query("topicId") String topicId);

	/**
	 * Sends its values as form fields; createBoardFromTopic below uses the same path with query
	 * values and adds rootTopic.
	 */
	@FormUrlEncoded
	@POST("v1/flipboard/createBoard/{uid}")
	Observable<BoardsResponse> createBoard(@Field("title") String boardTitle,
			@Field("description") String description,
			@Field("addSection") List<String> sectionIds);

	/**
	 * Creates a new board from a root topic.
	 */
	@GET("v1/flipboard/createBoard/{uid}")
	Observable<BoardsResponse> createBoardFromTopic(@Query("title") String boardTitle,
											 @Query("rootTopic") String topicId,
											 @Query("addSection") List<String> sectionIds);

	/**
	 * The updateBoard calls share one path and differ only in which keys they send. Each sends the
	 * version int, and a null single value is left out of the query.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> addBoardExclusion(@Query("boardId") String boardId,
			@Query("addExclusion") String addExclusion,
			@Query("version") int version);

	/**
	 * Adds one section, sent as addSection, together with the version.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> addSectionToBoard(@Query("boardId") String boardId,
			@Query("addSection") String addSection,
			@Query("version") int version);

	/**
	 * Removes sections and adds exclusions in one request, with each list entry repeated under its
	 * key. An empty list adds nothing for that key.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardRemoveSection(@Query("boardId") String boardId,
			@Query("removeSection") List<String> removeSection,
			@Query("addExclusion") List<String> addExclusion,
			@Query("version") int version);

	/**
	 * Each magazine id becomes its own addMagazines value.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> addMagazinesToBoard(@Query("boardId") String boardId,
			@Query("addMagazines") List<String> magazineIds,
			@Query("version") int version);

	/**
	 * The single-value form of removing a section.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> removeSectionFromBoard(@Query("boardId") String boardId,
			@Query("removeSection") String removeSection,
			@Query("version") int version);


	/**
	 * Adds and removes sections in one request.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardSections(@Query("boardId") String boardId,
			@Query("addSection") List<String> addSection,
			@Query("removeSection") List<String> removeSection,
			@Query("version") int version);

	/**
	 * Also sends ranking, which is left out when null.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardExclusions(@Query("boardId") String boardId,
			@Query("addExclusion") List<String> addExclusion,
			@Query("removeExclusion") List<String> removeExclusion,
			@Query("ranking") String ranking,
			@Query("version") int version);

	/**
	 * Changes the title and description. A null one is left out.
	 */
	@GET("v1/flipboard/updateBoard/{uid}")
	Observable<BoardsResponse> updateBoardDetails(@Query("boardId") String boardId,
			@Query("title") String boardTitle,
			@Query("description") String description,
			@Query("version") int version);

	/**
	 * Each board id becomes its own boardId value.
	 */
	@GET("v1/flipboard/deleteBoards/{uid}")
	Observable<FlipboardBaseResponse> deleteBoards(@Query("boardId") List<String> boardIds);

	/**
	 * Lists the user's boards.
	 */
	@GET("v1/flipboard/boards/{uid}")
	Observable<BoardsResponse> getBoards();

	/**
	 * Lists packages, with no parameters beyond the path.
	 */
	@GET("v1/packages/listPackages/{uid}")
	Observable<ListStoryboardsResponse> listPackages();

	/**
	 * Same boards path as getBoards.
	 */
	@GET("v1/flipboard/boards/{uid}")
	Observable<BoardsResponse> getBoardsByIds(@Query("boardIds") String boardIds);

	/**
	 * injectLocal=true is fixed in the path.
	 */
	@GET("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
	Observable<RecommendedBoards> getRecommendedBoards();

	/**
	 * join and unjoin mirror each other and both return the community list.
	 */
	@GET("v1/community/join/{uid}")
	Observable<CommunityListResult> joinCommunity(@Query("target") String target);

	/**
	 * Leaves the community named by target.
	 */
	@GET("v1/community/unjoin/{uid}")
	Observable<CommunityListResult> leaveCommunity(@Query("target") String target);

	/**
	 * Uses the singular member path, keyed by ownerid.
	 */
	@GET("v1/community/member/{uid}")
	Observable<CommunityListResult> getCommunityMembers(@Query("ownerid") String ownerid);

	/**
	 * Same members path as getExpertMembers but without filter=experts. It pages with limit and
	 * pageKey, where a null pageKey is left out.
	 */
	@GET("v1/community/members/{uid}")
	Observable<ContributorsResponse> getCommunityContributors(@Query("target") String targetUrl, @Query("limit") int limit, @Query("pageKey") String pageKey);

	/**
	 * service=flipboard is fixed in the path. Passing the pageKey from a previous page asks for
	 * the next one.
	 */
	@GET("v1/social/followers/{uid}?service=flipboard")
	Observable<UserListResult> getFollowers(@Query("serviceUserid") String serviceUserId, @Query("pageKey") String pageKey);

	/**
	 * Pages with pageKey only.
	 */
	@GET("v1/social/getMyThanksLists/{uid}")
	Observable<MyListResult> getMyThanksLists(@Query("pageKey") String pageKey);

	/**
	 * revision is boxed, so a null one leaves the parameter out.
	 */
	@GET("v1/social/getState/{uid}?type=user")
	Observable<UserState> getUserState(@Query("revision") Integer revision);

	/**
	 * The section goes as the section query value.
	 */
	@GET("v1/flipboard/sectionContentGuide/{uid}")
	Observable<ContentGuideResponse> getSectionContentGuide(@Query("section") String sectionIdentifier);

	/**
	 * The last field's name, event_data.rootTopic, is sent literally as the form key, with the dot
	 * encoded by form encoding.
	 */
	@FormUrlEncoded
	@POST("v1/social/shortenSection/{uid}")
	Observable<ShortenSectionResponse> shortenSection(@Field("sectionid") String sectionIdentifier, @Field("title") String sectionTitle, @Field("imageURL") String sectionImageUrl, @Field("createAction") String createAction, @Field("event_data.rootTopic") String rootTopic);

	/**
	 * The short form to expand is sent under the field name url.
	 */
	@FormUrlEncoded
	@POST("v1/social/lengthenURL/{uid}")
	Observable<LengthenURLResponse> lengthenUrl(@Field("url") String hash);

	/**
	 * Uses the getMyFlipboardLists path with pageKey=local fixed. lat and lon are doubles written
	 * out as decimal text.
	 */
	@GET("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
	Observable<NearbyLocationResponse> getNearbyLists(@Query("lat") double lat, @Query("lon") double lon);

	/**
	 * Both values are form fields of a POST.
	 */
	@FormUrlEncoded
	@POST("v1/social/bookmark/{uid}")
	Observable<FlapObjectResult<Object>> addBookmark(@Field("oid") String oid, @Field("userid") String userID);

	/**
	 * Same bookmark path as addBookmark, but oid and userid are query values here rather than form
	 * fields.
	 */
	@DELETE("v1/social/bookmark/{uid}")
	Observable<FlapObjectResult<Object>> removeBookmark(@Query("oid") String oid, @Query("userid") String userID);

	/**
	 * Sends both the url and the item's oid.
	 */
	@FormUrlEncoded
	@POST("v1/social/shortenURL/{uid}")
	Observable<ShortenURLResponse> shortenUrl(@Field("url") String url, @Field("oid") String oid);

	/**
	 * nostream=true makes the reply arrive whole as a SearchResultStream. count is boxed, and a
	 * null one leaves aggregate_result_count out.
	 */
	@GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
	Observable<SearchResultStream> searchSectionsWithCount(@Query("q") String query, @Query("aggregate_result_count") Integer count);

	/**
	 * Same path and fixed values as searchSectionsWithCount, but sends see_more instead of a
	 * count.
	 */
	@GET("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
	Observable<SearchResultStream> searchSections(@Query("q") String query, @Query("see_more") String seeMore);

	/**
	 * Leaves out nostream, so the reply comes back as a raw body for the caller to parse.
	 */
	@GET("v1/social/sectionSearch/{uid}?categories=medium2")
	Observable<ResponseBody> searchSectionsMedium(@Query("q") String query, @Query("see_more") String seeMore);

	/**
	 * The groups of stories related to a section, as a stream of feed items.
	 */
	@GET("v1/social/relatedStories/{uid}")
	io.reactivex.rxjava3.core.Observable<ResponseBody> getRelatedStories(@Query("section") String sectionId);

	/**
	 * Mixes two forms: the emails are repeated form fields, while service is a query value.
	 */
	@FormUrlEncoded
	@POST("v1/social/findFriendsByEmail/{uid}")
	Observable<Map<String, Object>> findFriendsByEmail(@Field("email") List<String> emails, @Query("service") String service);

	/**
	 * The result is an untyped map rather than a model class.
	 */
	@GET("v1/social/suggestedUsers/{uid}")
	Observable<Map<String, Object>> getSuggestedUsers(@Query("serviceUserid") String userId,
			@Query("type") String listType,
			@Query("service") String service,
			@Query("pageKey") String pageKey);

	/**
	 * Accepts the contributor invite for target, using the token from the invite.
	 */
	@GET("v1/curator/acceptContributorInvite/{uid}")
	Observable<FlipboardBaseResponse> acceptInvite(@Query("target") String target, @Query("token") String token);

	/**
	 * Returns the raw map the server sends back.
	 */
	@GET("v1/curator/removeContributor/{uid}")
	Observable<Map<String, Object>> removeContributor(@Query("target") String target, @Query("contributorid") String contributorId);

	/**
	 * Removes the post oid from the magazine target.
	 */
	@GET("v1/curator/removeItem/{uid}")
	Observable<FlipboardBaseResponse> removeMagazineItem(@Query("target") String target, @Query("oid") String oid);

	/**
	 * The full-page ad the ad server places in the section, as the result; none for most sections.
	 */
	@GET("v1/ads/fullPage/{uid}")
	Observable<FlapObjectResult<Ad>> getFullPageAd(@Query("section") String sectionId);
}
