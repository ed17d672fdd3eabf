/*
 * Shows a paged list of suggested people to follow, taken either from the API by service or from a
 * lookup of the device's contact emails. loadNextPage is guarded by the loading and hasMore flags.
 * It fetches a page, reading contacts on a background thread first for the email list.
 * onUserListLoaded or onUserListError then apply the result to items, pageKey and the flags on the
 * main thread, and refresh the adapter and the empty state through updateViews. Scrolling to the
 * end requests the next page. User events update follow state, or restart loading after the
 * selected service logs in.
 */
package flipboard.gui.section;

import util.ViewUtils;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import flipboard.R;
import flipboard.activities.FlipboardActivity;
import flipboard.activities.FlipboardFragment;
import flipboard.activities.ServiceLoginActivity;
import flipboard.model.ConfigService;
import flipboard.model.FeedSectionLink;
import flipboard.model.UserListResult;
import flipboard.service.ApiClient;
import flipboard.service.FlipboardManager;
import flipboard.service.FollowingChangedEvent;
import flipboard.service.RemoteConfig;
import flipboard.service.Section;
import flipboard.service.ServiceEvent;
import flipboard.service.ServiceLoginEvent;
import flipboard.service.UserEvents;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.DialogHelper;

import json.JsonSerializer;

import toolbox.Format;
import toolbox.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Lists suggested people to follow, found through a service or the device's email contacts.
 */
public class FindFriendsFragment extends FlipboardFragment implements ApiClient.ResultObserver<Map<String, Object>> {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ViewGroup emptyView;
    private TextView statusText;
    private TextView actionButton;

    String userId;
    String pageKey;
    ApiClient.ListType listType;
    String serviceId;

    /**
     * Set while a request is in flight, so repeated scroll callbacks start no second request.
     */
    boolean loading;
    boolean fetchFailed;
    /**
     * Starts true so the first loadNextPage runs. It is cleared when the contacts cursor runs out,
     * when a non-email list returns no page key, on error, or when an unconnected external service
     * is selected.
     */
    boolean hasMore = true;
    String sourceName;

    private ContentResolver contentResolver;
    /**
     * Kept open across pages so each contacts lookup continues where the previous one stopped; it
     * is closed in onDestroy.
     */
    private Cursor contactsCursor;

    final ArrayList<FeedSectionLink> items = new ArrayList<>();
    UserListAdapter adapter;
    /**
     * Set when the service login screen returns RESULT_OK. The next load result or error then
     * reports usage and clears it.
     */
    private boolean waitingForResult = false;

    private final ActivityResultLauncher<Intent> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> handleContactsResult(result));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            userId = args.getString("uid");
            // The listType argument is required, because valueOf throws on a null or unknown name.
            listType = ApiClient.ListType.valueOf(args.getString("listType"));
            serviceId = args.getString("serviceId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Picks the source name passed to the adapter. Other list types leave it null unless a
        // serviceId below overrides it.
        switch (listType) {
            case SUGGESTED_FOLLOWERS:
                sourceName = "find_friends";
                break;
            case SUGGESTED_FOLLOWERS_FROM_EMAIL:
                sourceName = "find_friends_contacts";
                break;
        }
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.find_friends_fragment, null);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = (ViewGroup) view.findViewById(R.id.empty_container);
        statusText = (TextView) view.findViewById(R.id.empty_text);
        actionButton = (TextView) view.findViewById(R.id.empty_button);

        boolean serviceWasSelected = !StringUtil.isEmpty(serviceId);
        if (listType == ApiClient.ListType.SUGGESTED_FOLLOWERS) {
            boolean isOtherServiceSelected = serviceWasSelected && !"flipboard".equals(serviceId);
            boolean isServiceConnected = FlipboardManager.getInstance().getUser().isLoggedIn(serviceId);
            // An external service the user hasn't connected has nothing to load, so paging stays
            // off until a ServiceLoginEvent for that service turns it back on.
            if (isOtherServiceSelected && !isServiceConnected) {
                hasMore = false;
            }
        }
        if (serviceWasSelected) {
            // A serviceId equal to the email list type's name is treated as the contacts source.
            if (serviceId.equals(ApiClient.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL.name())) {
                sourceName = "find_friends_contacts";
            } else {
                switch (serviceId) {
                    case "flipboard":
                        sourceName = "find_friends_flipboard";
                        break;
                    case "twitter":
                        sourceName = "find_friends_twitter";
                        break;
                    case "weibo":
                        sourceName = "find_friends_weibo";
                        break;
                    default:
                        sourceName = "find_friends";
                        break;
                }
            }
        }
        adapter = new UserListAdapter(this, sourceName);
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView listViewScrollView, int dx, int dy) {
                // Fires when the last visible position equals items.size(), one past the last
                // item's index. For example, with 20 items that is position 20.
                if (layoutManager.findLastVisibleItemPosition() == items.size()) {
                    loadNextPage();
                }
            }
        });
        ViewUtils.bindToLifecycle(UserEvents.eventBus.events(), this).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doOnNext(new io.reactivex.functions.Consumer<ServiceEvent>() {
                    @Override
                    public void accept(ServiceEvent e) {
                        if (e instanceof FollowingChangedEvent) {
                            Section modifiedSection = ((FollowingChangedEvent) e).getSection();
                            for (int i = 0; i < items.size(); i++) {
                                FeedSectionLink sectionLink = items.get(i);
                                // Keeps the follow flag of every listed entry whose remote id
                                // matches the changed section.
                                if (sectionLink.remoteid.equals(modifiedSection.getRemoteId())) {
                                    sectionLink.isFollowingAuthor = modifiedSection.isFollowed();
                                }
                            }
                        } else if (e instanceof ServiceLoginEvent) {
                            // Only a login to this fragment's own service re-enables paging and
                            // fetches again.
                            if (serviceId != null && serviceId.equals(((ServiceLoginEvent) e).getAccount().getService())) {
                                hasMore = true;
                                loadNextPage();
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                })
                .subscribe();
        // loadNextPage sets loading before updateViews runs, so the empty view stays hidden while
        // the first page is pending.
        loadNextPage();
        updateViews();
        return view;
    }

    private void showLoginButton() {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setText(R.string.find_friends_info_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FlipboardActivity activity = getFlipboardActivity();
                if (activity != null) {
                    DialogHelper.showMessage(activity, getString(R.string.find_friends_info_title), getString(R.string.find_friends_info_message), null);
                }
            }
        });
    }

    private void handleContactsResult(ActivityResult result) {
        // Only a successful return from the login screen arms usage reporting for the next
        // response.
        if (result.getResultCode() == Activity.RESULT_OK) {
            waitingForResult = true;
        }
    }

    private void reportFindFriendsUsage(List<FeedSectionLink> resultItems) {
        // Sends success 1 with the item count when a list arrived, or success 0 for null. It then
        // disarms so that one event is sent per login return.
        UsageEvent contactsUsageEvent = UsageEvent.create(UsageEvent.EventAction.connect_find_friends, UsageEvent.EventCategory.social).set(UsageEvent.CommonEventData.target_id, serviceId);
        if (resultItems != null) {
            contactsUsageEvent.set(UsageEvent.CommonEventData.success, 1);
            contactsUsageEvent.set(UsageEvent.CommonEventData.num_items, resultItems.size());
        } else {
            contactsUsageEvent.set(UsageEvent.CommonEventData.success, 0);
        }
        contactsUsageEvent.submit();
        waitingForResult = false;
    }

    /**
     * Walks the shared contacts cursor and queries each contact's email rows, collecting non-empty
     * addresses until maxNumberEmails is reached or the cursor ends, which clears hasMore. All of
     * one contact's addresses are added together, so the result can pass the limit: with a limit
     * of 50 and 49 collected, a contact with three addresses gives 52.
     */
    public ArrayList<String> loadContacts(int maxNumberEmails) {
        ArrayList<String> contactEmails = new ArrayList<>();
        if (contentResolver == null) {
            contentResolver = getActivity().getContentResolver();
        }
        if (contactsCursor == null) {
            contactsCursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        }
        while (contactEmails.size() < maxNumberEmails && hasMore) {
            // A closed cursor is treated the same as reaching its end.
            if (!contactsCursor.isClosed() && contactsCursor.moveToNext()) {
                String contactId = contactsCursor.getString(contactsCursor.getColumnIndex(ContactsContract.Contacts._ID));
                Cursor mCursor = contentResolver.query(
                        ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{contactId}, null);
                while (mCursor.moveToNext()) {
                    String contactEmail = mCursor.getString(mCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                    if (!StringUtil.isEmpty(contactEmail)) {
                        contactEmails.add(contactEmail);
                    }
                }
                mCursor.close();
            } else {
                hasMore = false;
            }
        }
        return contactEmails;
    }

    @Override
    public void onUserListLoaded(Map<String, Object> json) {
        // The raw map is round-tripped through JSON to bind it to UserListResult; if that binding
        // gives null, the page is handled as empty with no next key.
        UserListResult result = JsonSerializer.fromJson(JsonSerializer.toJson(json), UserListResult.class);
        final List<FeedSectionLink> resultItems = result != null ? result.items : null;
        // Usage is reported on the callback thread, before the list changes are posted.
        if (waitingForResult) {
            reportFindFriendsUsage(resultItems);
        }
        final String nextPageKey = result != null ? result.pageKey : null;
        final List<FeedSectionLink> loaded = resultItems;
        // The list, page key and flags are changed only on the main thread, where the scroll
        // listener and event handler also read them.
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                loading = false;
                if (loaded != null) {
                    items.addAll(loaded);
                }
                pageKey = nextPageKey;
                // Email lists stay pageable without a page key, because their paging comes from
                // the contacts cursor, which clears hasMore itself.
                if (pageKey == null && listType != ApiClient.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                    hasMore = false;
                }
                adapter.notifyDataSetChanged();
                updateViews();
            }
        });
    }

    public void loadNextPage() {
        if (!hasMore || loading) {
            return;
        }

        loading = true;
        // Contacts are read on a background thread, then the request is issued back on the main
        // thread. The email lookup sends no page key.
        if (listType == ApiClient.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
            FlipboardManager.getInstance().postOnBackgroundThread(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<String> emails = loadContacts(RemoteConfig.instance().maxNumberEmailsPerLookupRequest);
                    FlipboardManager.getInstance().postOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            ApiClient api = FlipboardManager.getInstance().getApiClient();
                            api.findFriendsByEmail(userId, emails, serviceId, FindFriendsFragment.this);
                        }
                    });
                }
            });
        } else {
            // A null serviceId counts as Flipboard itself.
            boolean isFlipboard = serviceId == null || serviceId.equals("flipboard");
            ApiClient api = FlipboardManager.getInstance().getApiClient();
            api.getUserList(userId, pageKey, listType, isFlipboard, serviceId, this);
        }
    }

    void updateViews() {
        // The empty view is shown only when nothing is listed and no request is pending.
        if (items.isEmpty() && !loading) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        if (fetchFailed) {
            if (FlipboardManager.getInstance().getNetworkManager().isConnected()) {
                statusText.setText(R.string.load_failed_message);
            } else {
                statusText.setText(R.string.no_network_message);
            }
            actionButton.setVisibility(View.GONE);
        } else {
            // Guidance text and buttons are set only for the signed-in user's own lists; for other
            // users statusText is left as it was.
            boolean isMe = FlipboardManager.getInstance().getUser().uid.equals(userId);
            if (listType == ApiClient.ListType.SUGGESTED_FOLLOWERS) {
                if (isMe) {
                    boolean serviceSelected = !StringUtil.isEmpty(serviceId) && !"flipboard".equals(serviceId);
                    boolean serviceConnected = FlipboardManager.getInstance().getUser().isLoggedIn(serviceId);
                    // A selected external service that isn't connected gets a connect prompt
                    // instead of an empty-list message.
                    if (serviceSelected && !serviceConnected) {
                        ConfigService service = FlipboardManager.getInstance().getConfigService(serviceId);
                        statusText.setText(Format.format(getString(R.string.connect_service_format, service.displayName())));
                        actionButton.setVisibility(View.VISIBLE);
                        actionButton.setText(R.string.connect_button);
                        actionButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(getActivity(), ServiceLoginActivity.class);
                                intent.putExtra("service", serviceId);
                                // The login screen's result comes back through
                                // handleContactsResult.
                                permissionLauncher.launch(intent);
                            }
                        });
                    } else if (!serviceSelected) {
                        statusText.setText(R.string.find_friends_empty_message);
                        showLoginButton();
                    } else {
                        ConfigService configService = FlipboardManager.getInstance().getConfigService(serviceId);
                        statusText.setText(Format.format(FlipboardManager.getInstance().getAppContext().getString(R.string.find_friends_service_empty_format), configService.displayName()));
                        showLoginButton();
                    }
                }
            } else if (listType == ApiClient.ListType.SUGGESTED_FOLLOWERS_FROM_EMAIL) {
                if (isMe) {
                    statusText.setText(R.string.find_friends_contacts_empty_message);
                    showLoginButton();
                }
            }
        }
    }

    @Override
    public void onUserListError(String message) {
        // After a login return, an error is also reported, with success 0.
        if (waitingForResult) {
            reportFindFriendsUsage(null);
        }
        FlipboardManager.getInstance().postOnMainThread(new Runnable() {
            @Override
            public void run() {
                fetchFailed = true;
                loading = false;
                // A failure stops paging and clears the page key. If nothing is listed, the empty
                // view then shows a network or load-failure message.
                hasMore = false;
                pageKey = null;
                adapter.notifyDataSetChanged();
                updateViews();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cursor exists only if the contacts list was read at least once.
        if (contactsCursor != null) {
            contactsCursor.close();
        }
    }
}
