package flipboard.service;

import flipboard.createMagazine.CreateMagazineResponse;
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

import jk.l_2;

import qn.c_2;
import qn.e_2;
import qn.f_2;
import qn.o_2;
import qn.p_2;
import qn.q_2;

/**
 * Endpoints of the social service.
 */
public interface SocialService {

	// LOGIN / LOGOUT

	@o_2("v1/flipboard/logout/{uid}")
	l_2<Object> logout();

	/**
	 * forgetCurrentAccount is a boxed Boolean, so callers can pass null, unlike the primitive
	 * flags elsewhere in this interface.
	 */
	@e_2
	@o_2("v1/flipboard/login/{uid}")
	l_2<UserInfo> login(@c_2("username") String username,
			@c_2("password") String password,
			@c_2("forgetCurrentAccount") Boolean forgetCurrentAccount);

	@e_2
	@o_2("v1/flipboard/loginWithToken/{uid}")
	l_2<UserInfo> loginWithToken(@c_2("service") String service, @c_2("access_token") String accessToken, @c_2("tokenType") String tokenType);

	@e_2
	@o_2("v1/flipboard/loginWithSSOWithToken/{uid}")
	l_2<UserInfo> loginWithSso(@c_2("service") String service,
			@c_2("access_token") String accessToken,
			@c_2("tokenType") String tokenType,
			@c_2("api_server_url") String apiServerUrl);

	@e_2
	@o_2("v1/flipboard/connectWithSSOWithToken/{uid}")
	l_2<UserInfo> connectWithSso(@c_2("service") String service,
			@c_2("access_token") String accessToken,
			@c_2("tokenType") String tokenType,
			@c_2("api_server_url") String apiServerUrl);

    /**
     * The path ends in a fixed 0 rather than the {uid} slot used by the other calls, and email and
     * token are t_2 values, not form fields.
     */
    @o_2("v1/flipboard/loginWithMagicLink/0")
    l_2<UserInfo> loginWithMagicLink(@qn.t_2("email") String email, @qn.t_2("token") String token);

	@f_2("v1/social/registerNotification/{uid}")
	l_2<FlapObjectResult> registerNotification(@qn.t_2("registrationId") String registrationId);

	/**
	 * Besides the {uid} path slot, this call names the user again as userid alongside the
	 * registrationId being dropped.
	 */
	@f_2("v1/social/unregisterNotification/{uid}")
	l_2<FlapObjectResult> unregisterNotification(@qn.t_2("userid") String userid, @qn.t_2("registrationId") String registrationId);

	// SIGN UP USER

	@f_2("v1/flipboard/checkEmail/{uid}")
	l_2<CheckEmailResponse> checkEmail(@qn.t_2("email") String email);

	/**
	 * slToken goes out as the SL-Token header, not as a form field like the other five values.
	 */
	@e_2
	@o_2("v1/flipboard/connect/{uid}")
	l_2<UserInfo> connectAccount(@c_2("email") String email,
			@c_2("realName") String realName,
			@c_2("password") String password,
			@c_2("image") String image,
			@c_2("from") String from,
			@qn.i_2("SL-Token") String slToken);

	@f_2("v1/flipboard/checkUsername/{uid}")
	l_2<CheckUsernameResponse> checkUsername(@qn.t_2("username") String usernameEntry);

	@e_2
	@o_2("v1/flipboard/updateAccount/{uid}")
	l_2<UserInfo> updateAccount(@c_2("email") String email, @c_2("password") String password);

	@e_2
	@o_2("v1/flipboard/updateEmail/{uid}")
	l_2<FlapObjectResult<String>> updateEmail(@c_2("email") String email);

	/**
	 * The Java parameter service is sent under the name reserved; width and height accompany the
	 * image bytes in imageJpegContent.
	 */
	@o_2("v1/social/imageURL/{uid}")
	l_2<FlapObjectResult<String>> uploadImageUrl(@qn.t_2("width") int width,
			@qn.t_2("height") int height,
			@qn.t_2("reserved") String service,
			@qn.a_2 wm.c0_2 imageJpegContent);

	@e_2
	@o_2("v1/flipboard/updateAccountProfile/{uid}")
	l_2<UserInfo> updateAccountProfile(@c_2("realName") String realName,
			@c_2("image") String image,
			@c_2("description") String description,
			@c_2("username") String username,
			@c_2("generateUsername") boolean generateUsername);

	/**
	 * Shares the updateAccountProfile path with the call above but sends only the privateProfile
	 * field.
	 */
	@e_2
	@o_2("v1/flipboard/updateAccountProfile/{uid}")
	l_2<UserInfo> setPrivateProfile(@c_2("privateProfile") boolean privateProfile);

	/**
	 * states=user and refreshFlipboard=true are fixed in the path. revision is a primitive int
	 * here, unlike the nullable Integer of getUserState.
	 */
	@qn.f_2("v1/flipboard/userInfo/{uid}?states=user&refreshFlipboard=true")
	l_2<UserInfo> getUserInfo(@qn.t_2("revisions") int revision);

	// COMMUNITY

	@f_2("v1/community/members/{uid}?filter=experts")
	l_2<ContributorsResponse> getExpertMembers(@qn.t_2("target") String target, @qn.t_2("limit") int limit, @qn.t_2("pageKey") String pageKey);

	@f_2("v1/curator/magazines/{uid}")
	l_2<MagazineListResult> getMagazines(@qn.t_2("ownerid") String ownerid);

	/**
	 * The four value parameters pair with the four key entries in the path by position:
	 * visibility, title, description, then the invite flag. Reordering either list sends a value
	 * under the wrong key, and every call resends all four.
	 */
	@f_2("v1/curator/editMagazine/{uid}?key=magazineVisibility&key=title&key=description&key=magazineContributorsCanInviteOthers")
	l_2<FlipboardBaseResponse> editMagazine(@qn.t_2("target") String target,
			@qn.t_2("value") String magazineVisibility,
			@qn.t_2("value") String title,
			@qn.t_2("value") String description,
			@qn.t_2("value") boolean magazineContributorsCanInviteOthers);

	@e_2
	@o_2("v1/curator/moveMagazineAfterMagazine/{uid}")
	l_2<FlapObjectResult> moveMagazineAfter(@c_2("moveId") String magazineID, @c_2("anchorId") String magazineInFrontOfID);

	@f_2("v1/curator/contributorMagazines/{uid}")
	l_2<MagazineListResult> getContributorMagazines(@qn.t_2("contributorid") String serviceUserId);

	/**
	 * Same editMagazine path, but the only key named is magazinePinnedItem, so the single value is
	 * the pinned item.
	 */
	@f_2("v1/curator/editMagazine/{uid}?key=magazinePinnedItem")
	l_2<FlipboardBaseResponse> setMagazinePinnedItem(@qn.t_2("target") String feedId, @qn.t_2("value") String pinnedItem);

	@o_2("v1/flipboard/uploadImage/{uid}?type=Avatar")
	l_2<FlapObjectResult<String>> uploadAvatar(@qn.a_2 wm.c0_2 imageJpegContent);

    /**
     * Each element of the edu_id varargs is sent as an edu_id value. These two paths start with a
     * slash, unlike every other path here.
     */
    @f_2("/v1/users/edu")
    l_2<UserCommsResponse> getEduUsersByIds(@qn.t_2("edu_id") String... edu_id);

    @f_2("/v1/users/edu")
    l_2<UserCommsResponse> getEduInfo();

	// FOLLOWERS

	@f_2("v1/social/unblock/{uid}")
	l_2<FlapObjectResult> unblockUsers(@qn.t_2("serviceUserid") List<String> ids, @qn.t_2("service") String service);

	/**
	 * The follow, unfollow, block and unblock calls all take a list of ids sent as serviceUserid;
	 * only follow and unfollow also send a username.
	 */
	@f_2("v1/social/unfollow/{uid}")
	l_2<FlapObjectResult> unfollowUser(@qn.t_2("serviceUserid") List<String> ids, @qn.t_2("service") String serviceName, @qn.t_2("username") String username);

	@f_2("v1/social/block/{uid}")
	l_2<FlapObjectResult> blockUsers(@qn.t_2("serviceUserid") List<String> ids, @qn.t_2("service") String service);

	@f_2("v1/social/follow/{uid}")
	l_2<FlapObjectResult> followUser(@qn.t_2("serviceUserid") List<String> ids, @qn.t_2("service") String serviceName, @qn.t_2("username") String username);

	// Carousel

	@e_2
	@o_2("v1/userstate/optoutCarouselFavorite/{uid}")
	l_2<FavoritesResponse> optOutCarouselSections(@c_2("addSections") Iterable<String> addSections);

	@qn.f_2("v1/userstate/getCarouselFavorites/{uid}")
	l_2<FavoritesResponse> getCarouselFavorites(@qn.t_2("version") int currentVersion, @qn.t_2("localTime") long localTime);

	/**
	 * Same optoutCarouselFavorite path as optOutCarouselSections; that call sends addSections,
	 * this one removeSections.
	 */
	@e_2
	@o_2("v1/userstate/optoutCarouselFavorite/{uid}")
	l_2<FavoritesResponse> optOutCarouselFavorites(@c_2("removeSections") Iterable<String> removeSections);

	/**
	 * Shares the addCarouselFavorites path with the call below: this form adds one section with
	 * its title and image, the other a list of section ids. Both send the caller's current
	 * carousel version.
	 */
	@e_2
	@o_2("v1/userstate/addCarouselFavorites/{uid}")
	l_2<AddFavoritesResponse> addCarouselSection(@qn.t_2("version") int currentVersion,
			@c_2("sectionId") String sectionid,
			@c_2("title") String carouselTitle,
			@c_2("imageURL") String imageURL);

	@e_2
	@o_2("v1/userstate/addCarouselFavorites/{uid}")
	l_2<AddFavoritesResponse> addCarouselFavorites(@qn.t_2("version") int currentVersion, @c_2("sections") List<String> sections);

	@e_2
	@o_2("v1/userstate/removeCarouselFavorites/{uid}")
	l_2<FlapObjectResult> removeCarouselFavorites(@qn.t_2("version") int currentVersion, @c_2("sections") List<String> sections);

	/**
	 * fromIndex and toIndex are positions in the favorites list as of currentVersion.
	 */
	@e_2
	@o_2("v1/userstate/moveCarouselFavorite/{uid}")
	l_2<FlapObjectResult> moveCarouselFavorite(@qn.t_2("version") int currentVersion, @c_2("fromIndex") int fromIndex, @c_2("toIndex") int toIndex);


	// FEED

	@o_2("v1/users/updateFeed/{uid}")
	@qn.w_2
	l_2<wm.e0_2> getFeedPage(
			@qn.t_2("sections") String sectionIds,
			@qn.t_2("limit") int limit,
			@qn.t_2(value = "pageKey", encoded = true) String pageKey,
			@qn.t_2("ngl") boolean asNGL);

	/**
	 * Same updateFeed path as getFeedPage, plus wasAutoRefresh, coverSections, an extra header map
	 * and a body. Section ids travel as one comma-joined string, for example "a,b".
	 */
	@o_2("v1/users/updateFeed/{uid}")
	@qn.w_2
	l_2<wm.e0_2> updateFeedWithCover(@qn.t_2("sections") String fromSectionIdsCSV,
			@qn.t_2("wasAutoRefresh") boolean wasAutoRefresh,
			@qn.t_2("limit") int pageSize,
			@qn.t_2("coverSections") String fromSectionIdsCSV2,
			@qn.t_2("ngl") boolean asNGL,
			@qn.u_2 Map<String, Object> headers,
			@qn.a_2 wm.c0_2 body);

	/**
	 * nostream=1 and flushCache=1 are fixed in the path; this is the only updateFeed call whose
	 * result is a FeedItemStream.
	 */
	@o_2("v1/users/updateFeed/{uid}?nostream=1&flushCache=1")
	l_2<FeedItemStream> updateFeedNoStream(@qn.t_2("sections") String sectionIds);

	@qn.f_2("v1/users/updateFeed/{uid}")
	l_2<wm.e0_2> getUpdatedFeed(@qn.t_2("sections") String sectionIds);

	// MAIL

	@o_2("v1/flipboard/requestMagicLink")
	l_2<FlapObjectResult> requestMagicLink(@qn.t_2("email") String email);

	// SOCIAL OBJECTS

	@qn.f_2("v1/social/activity/{uid}")
	l_2<CommentaryResult<FeedItem>> getSocialActivity(@qn.t_2("oid") List<String> oid);

	/**
	 * oid is a list, so several items go in one request; global is the only value this call adds.
	 */
	@qn.f_2("v1/social/commentary/{uid}")
	l_2<CommentaryResult<FeedItem>> getCommentary(@qn.t_2("oid") List<String> oid, @qn.t_2("global") boolean global);

	/**
	 * Returns the comments of an item.
	 *
	 * @param oid identifier of the item
	 */
	@qn.f_2("v1/social/comments/{uid}")
	l_2<CommentaryResult<FeedItem>> getComments(@qn.t_2("oid") String oid);

    @f_2("v1/social/reserveURL/{uid}")
    l_2<FlapObjectResult<String>> reserveUrl();

    /**
     * The sent names differ from the Java names: reservedURL goes as url, comments_feed as
     * sectionid, commentOffset as target and mentionRanges as link.
     */
    @e_2
    @o_2("v1/social/compose/{uid}")
    l_2<FlapObjectResult<String>> composePost(@c_2("message") String message,
                                                @c_2("service") String service,
                                                @c_2("url") String reservedURL,
                                                @c_2("sectionid") String comments_feed,
                                                @c_2("target") List<String> commentOffset,
                                                @c_2("link") List<MentionLink> mentionRanges);


    /**
     * force is a t_2 value while the other four are c_2 fields.
     */
    @e_2
	@o_2("v1/social/reply/{uid}")
	l_2<FlapObjectResult<Map<String, Object>>> postReply(
			@c_2("oid") String oid,
			@c_2("text") String text,
			@c_2("link") List<MentionLink> mentionRanges,
			@c_2("parent") String parentUrl,
			@qn.t_2("force") boolean force
	);

	/**
	 * parentUrl is sent as oid and commentOffset as target.
	 */
	@e_2
	@o_2("v1/social/replyRemove/{uid}")
	l_2<FlapObjectResult<Map<String, Object>>> removeReply(@c_2("oid") String parentUrl, @c_2("target") String commentOffset);

	/**
	 * The declared Content-Encoding is deflate and nothing here compresses, so stateSyncBuffer
	 * must already be deflated form data. magazineItem is sent as userid; revision is boxed and
	 * may be null.
	 */
	@qn.k_2({
			"Content-Encoding: deflate",
			"Content-Type: application/x-www-form-urlencoded;charset=UTF-8"
	})
	@o_2("v1/social/putState/{uid}?type=user")
	l_2<UserState> putUserState(@qn.t_2("userid") long magazineItem,
			@qn.t_2("revision") Integer revision,
			@qn.a_2 wm.c0_2 stateSyncBuffer);

	/**
	 * Four calls share the flagItem path and differ in which values they send; reportUser fixes
	 * type=reportUser in the path.
	 */
	@qn.f_2("v1/social/flagItem/{uid}")
	l_2<FlipboardBaseResponse> flagItem(@qn.t_2("oid") String itemID,
			@qn.t_2("section") String sectionID,
			@qn.t_2("url") String itemURL,
			@qn.t_2("type") String flagType,
			@qn.t_2("commentid") String commentID,
			@qn.t_2("fuid") String userID);

	@qn.f_2("v1/social/flagItem/{uid}")
	l_2<FlipboardBaseResponse> flagItemByUrl(@qn.t_2("oid") String itemID,
			@qn.t_2("section") String sectionID,
			@qn.t_2("url") String itemURL,
			@qn.t_2("type") String flagType);

	@qn.f_2("v1/social/flagItem/{uid}")
	l_2<FlipboardBaseResponse> flagItemInSection(@qn.t_2("section") String sectionID,
			@qn.t_2("type") String flagType);

	@o_2("v1/social/flagAd/{uid}")
	l_2<AdReportResponse> flagAd(@qn.t_2("queryId") String queryId,
			@qn.t_2("section") String sectionID,
			@qn.t_2("type") String flagType,
			@qn.t_2("needsSignedUrl") boolean needsSignedUrl,
			@qn.a_2 AdReportingBodyFlapWrapper body);

	@qn.f_2("v1/social/share/{uid}")
	l_2<FlapObjectResult<Object>> getShareInfo(@qn.t_2("oid") String oid);

	/**
	 * No path string is given, so url is the only address. The three parts go out named
	 * screenshot.jpg, ad.json and metadata.json, and cookies fills the Cookie header.
	 */
	@qn.l_2
	@p_2
	l_2<nn.a0_2<wm.e0_2>> uploadAdReport(@qn.y_2 String url, @qn.i_2("Cookie") Set<String> cookies, @q_2("screenshot.jpg") wm.c0_2 screenshot, @q_2("ad.json") wm.c0_2 adJson, @q_2("metadata.json") wm.c0_2 metaData);

	/**
	 * sections is sent as entity, sectionId as context and timestamp as ts.
	 */
	@f_2("v1/flipboard/negativePreferences/{uid}")
	l_2<FlapObjectResult> setNegativePreference(@qn.t_2("type") String signalType,
			@qn.t_2("entity") String sections,
			@qn.t_2("context") String sectionId,
			@qn.t_2("ts") long timestamp, @qn.t_2("undo") boolean undo);

	/**
	 * The parameter named flipboard holds the service name sent as service.
	 */
	@e_2
	@o_2("v1/social/unreadCount/{uid}")
	l_2<UnreadNotificationsResponse> getUnreadCount(@c_2("service") String flipboard);

	@qn.f_2("v1/social/flagItem/{uid}?type=reportUser")
	l_2<FlipboardBaseResponse> reportUser(@qn.t_2("fuid") String userID, @qn.t_2("section") String sectionID);

	@o_2("v1/social/unlike/{uid}")
    l_2<FlapObjectResult> unlike(@qn.t_2("oid") String oid);

	@e_2
	@o_2("v1/flipboard/changePassword/{uid}")
	l_2<FlipboardBaseResponse> changePassword(@c_2("password") String password,
			@c_2("newPassword") String newPassword);

	@qn.f_2("v1/social/sectionSearch/{uid}")
	l_2<wm.e0_2> searchSectionsSimple(@qn.t_2("q") String q);

	@qn.f_2("v1/social/blocks/{uid}")
	l_2<BlockedUsersResponse> getBlockedUsers(@qn.t_2("service") String flipboardService);

	@qn.f_2("v1/social/vote/{uid}")
	l_2<FlapObjectResult> voteItem(@qn.t_2("oid") String oid,@qn.t_2("vote") String vote);

	@o_2("v1/social/like/{uid}")
	l_2<FlapObjectResult> likeItem(@qn.t_2("oid") String oid);

	@qn.f_2("v1/curator/magazineContributors/{uid}")
	l_2<ContributorsResponse> getMagazineContributors(@qn.t_2("sectionid") String sectionId);

	@e_2
	@o_2("v1/curator/createMagazine/{uid}")
	l_2<CreateMagazineResponse> createMagazine(@c_2("title") String magazineTitle,
			@c_2("description") String magazineDescription,
			@c_2("magazineVisibility") String magazineVisibility);

    /**
     * fileName fills the {fileName} slot; etag and ifModifiedSinceHeader go as If-None-Match and
     * If-Modified-Since, so the server can answer that the file is unchanged.
     */
    @qn.f_2("v1/static/{fileName}")
    nn.b_2<wm.e0_2> getStaticFile(@qn.s_2("fileName") String fileName,
                                           @qn.i_2("If-None-Match") String etag,
                                           @qn.i_2("If-Modified-Since") String ifModifiedSinceHeader,
                                           @qn.t_2("lang") String languanges,
                                           @qn.t_2("locale") String locale
    );

    /**
     * Same request as getStaticFile, plus an extra header map and a different result type.
     */
    @qn.f_2("v1/static/{fileName}")
    l_2<nn.a0_2<wm.e0_2>> getStaticFileWithHeaders(@qn.s_2("fileName") String fileName,
                                           @qn.i_2("If-None-Match") String etag,
                                           @qn.i_2("If-Modified-Since") String ifModifiedSinceHeader,
                                           @qn.t_2("lang") String languanges,
                                           @qn.t_2("locale") String locale,
                                           @qn.u_2 Map<String, Object> headers
    );

	/**
	 * premium=1 is fixed in the path.
	 */
	@qn.f_2("v1/static/contentGuide.json?premium=1")
	l_2<ConfigContentGuide> getContentGuide();

	@qn.f_2("v1/flipboard/customizeBoard/{uid}")
	l_2<CustomizeBoardResponse> getCustomizeBoard(@qn.t_2("topicId") String topicId);

	/**
	 * Sends its values as form fields; createBoardFromTopic below uses the same path with t_2
	 * values and adds rootTopic.
	 */
	@e_2
	@o_2("v1/flipboard/createBoard/{uid}")
	l_2<BoardsResponse> createBoard(@c_2("title") String boardTitle,
			@c_2("description") String description,
			@c_2("addSection") List<String> sectionIds);

	/**
	 * Creates a new board from a root topic.
	 */
	@qn.f_2("v1/flipboard/createBoard/{uid}")
	l_2<BoardsResponse> createBoardFromTopic(@qn.t_2("title") String boardTitle,
											 @qn.t_2("rootTopic") String topicId,
											 @qn.t_2("addSection") List<String> addMagazine);

	/**
	 * Every updateBoard call carries the board version. The variants differ only in which of
	 * addSection, removeSection, addExclusion, removeExclusion, addMagazines, title, description
	 * and ranking they send.
	 */
	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> addBoardExclusion(@qn.t_2("boardId") String boardId,
			@qn.t_2("addExclusion") String addExclusion,
			@qn.t_2("version") int version);

	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> addSectionToBoard(@qn.t_2("boardId") String boardId,
			@qn.t_2("addSection") String addSection,
			@qn.t_2("version") int version);

	/**
	 * Removing sections and adding exclusions go in the same request here.
	 */
	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> updateBoardRemoveSection(@qn.t_2("boardId") String boardId,
			@qn.t_2("removeSection") List<String> removeSection,
			@qn.t_2("addExclusion") List<String> addExclusion,
			@qn.t_2("version") int version);

	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> addMagazinesToBoard(@qn.t_2("boardId") String boardId,
			@qn.t_2("addMagazines") List<String> addMagazine,
			@qn.t_2("version") int version);

	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> removeSectionFromBoard(@qn.t_2("boardId") String boardId,
			@qn.t_2("removeSection") String removeSection,
			@qn.t_2("version") int version);


	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> updateBoardSections(@qn.t_2("boardId") String boardId,
			@qn.t_2("addSection") List<String> addSection,
			@qn.t_2("removeSection") List<String> removeSection,
			@qn.t_2("version") int version);

	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> updateBoardExclusions(@qn.t_2("boardId") String boardId,
			@qn.t_2("addExclusion") List<String> addExclusion,
			@qn.t_2("removeExclusion") List<String> removeExclusion,
			@qn.t_2("ranking") String ranking,
			@qn.t_2("version") int version);

	@qn.f_2("v1/flipboard/updateBoard/{uid}")
	l_2<BoardsResponse> updateBoardDetails(@qn.t_2("boardId") String boardId,
			@qn.t_2("title") String boardTitle,
			@qn.t_2("description") String description,
			@qn.t_2("version") int version);

	@qn.f_2("v1/flipboard/deleteBoards/{uid}")
	l_2<FlipboardBaseResponse> deleteBoards(@qn.t_2("boardId") List<String> boardIds);

	@qn.f_2("v1/flipboard/boards/{uid}")
	l_2<BoardsResponse> getBoards();

	@qn.f_2("v1/packages/listPackages/{uid}")
	l_2<ListStoryboardsResponse> listPackages();

	/**
	 * Same boards path as getBoards; packageId is sent as boardIds.
	 */
	@qn.f_2("v1/flipboard/boards/{uid}")
	l_2<BoardsResponse> getBoardsByIds(@qn.t_2("boardIds") String packageId);

	@qn.f_2("v1/flipboard/recommendBoards/{uid}?injectLocal=true")
	l_2<RecommendedBoards> getRecommendedBoards();

	@qn.f_2("v1/community/join/{uid}")
	l_2<CommunityListResult> joinCommunity(@qn.t_2("target") String target);

	@qn.f_2("v1/community/unjoin/{uid}")
	l_2<CommunityListResult> leaveCommunity(@qn.t_2("target") String target);

	@qn.f_2("v1/community/member/{uid}")
	l_2<CommunityListResult> getCommunityMembers(@qn.t_2("ownerid") String ownerid);

	@qn.f_2("v1/community/members/{uid}")
	l_2<ContributorsResponse> getCommunityContributors(@qn.t_2("target") String targetUrl, @qn.t_2("limit") int limit, @qn.t_2("pageKey") String pageKey);

	@qn.f_2("v1/social/followers/{uid}?service=flipboard")
	l_2<UserListResult> getFollowers(@qn.t_2("serviceUserid") String serviceUserId, @qn.t_2("pageKey") String pageKey);

	@qn.f_2("v1/social/getMyThanksLists/{uid}")
	l_2<MyListResult> getMyThanksLists(@qn.t_2("pageKey") String pageKey);

	@qn.f_2("v1/social/getState/{uid}?type=user")
	l_2<UserState> getUserState(@qn.t_2("revision") Integer revision);

	@qn.f_2("v1/flipboard/sectionContentGuide/{uid}")
	l_2<ContentGuideResponse> getSectionContentGuide(@qn.t_2("section") String sectionIdentifier);

	@e_2
	@o_2("v1/social/shortenSection/{uid}")
	l_2<ShortenSectionResponse> shortenSection(@c_2("sectionid") String sectionIdentifier, @c_2("title") String sectionTitle, @c_2("imageURL") String sectionImageUrl, @c_2("createAction") String createAction, @c_2("event_data.rootTopic") String rootTopic);

	@e_2
	@o_2("v1/social/lengthenURL/{uid}")
	l_2<LengthenURLResponse> lengthenUrl(@c_2("url") String hash);

	/**
	 * pageKey=local is fixed in the path; lat and lon give the position.
	 */
	@qn.f_2("v1/social/getMyFlipboardLists/{uid}?pageKey=local")
	l_2<NearbyLocationResponse> getNearbyLists(@qn.t_2("lat") double lat, @qn.t_2("lon") double lon);

	@e_2
	@o_2("v1/social/bookmark/{uid}")
	l_2<FlapObjectResult<Object>> addBookmark(@c_2("oid") String oid, @c_2("userid") String userID);

	/**
	 * Same bookmark path as addBookmark, but oid and userid are t_2 values here rather than form
	 * fields.
	 */
	@qn.b_2("v1/social/bookmark/{uid}")
	l_2<FlapObjectResult<Object>> removeBookmark(@qn.t_2("oid") String oid, @qn.t_2("userid") String userID);

	@e_2
	@o_2("v1/social/shortenURL/{uid}")
	l_2<ShortenURLResponse> shortenUrl(@c_2("url") String hash, @c_2("oid") String oid);

	/**
	 * The three medium2 searches differ in nostream=true and in sending aggregate_result_count or
	 * see_more; searchSectionsSimple sends only q.
	 */
	@qn.f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
	l_2<SearchResultStream> searchSectionsWithCount(@qn.t_2("q") String query, @qn.t_2("aggregate_result_count") Integer count);

	@qn.f_2("v1/social/sectionSearch/{uid}?categories=medium2&nostream=true")
	l_2<SearchResultStream> searchSections(@qn.t_2("q") String query, @qn.t_2("see_more") String seeMore);

	@qn.f_2("v1/social/sectionSearch/{uid}?categories=medium2")
	l_2<wm.e0_2> searchSectionsMedium(@qn.t_2("q") String query, @qn.t_2("see_more") String seeMore);
}
