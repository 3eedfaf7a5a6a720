/*
 * Shows one list of users tied to a given user (Facebook friends, followers or followings) with
 * pull-to-refresh and paging, on top of the list, adapter and alternative view it inherits.
 * newInstance packs the list kind and the user into the arguments, onCreate unpacks them, and
 * onViewCreated starts the first load through onRefresh, whose reply lands in onCloudUsersEnd.
 * Further pages go through onLoadMore using the links field, which setLinks keeps after each
 * reply. For the Facebook list without a stored token, the fragment instead shows a connect panel
 * and runs the Facebook login flow: onClick, then onActivityResult, then onSuccess, onCancel or
 * onError.
 */
package com.ixvetro.lipp.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseActivity;
import com.ixvetro.lipp.activity.adapter.LoadMoreRecyclerAdapter;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudUsersLippServiceResponse;
import com.ixvetro.lipp.core.server.response.LippServiceResponse;
import com.ixvetro.lipp.utils.LippUtils;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class CloudUsersSpecificFragment extends CloudUsersFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, LoadMoreRecyclerAdapter.OnLoadMoreListener, LippService.CloudUsersListener,  FacebookCallback<LoginResult> {

    public static final String FRIENDS_TYPE = "friendsType";
    /**
     * The argument key for the user is the simple class name of CloudUser.
     */
    public static final String CLOUD_USER = CloudUser.class.getSimpleName();

    private LippService.FriendsType friendsType;
    private CloudUser cloudUser;
    /**
     * Paging links from the last good reply, or null when no further page exists; onLoadMore reads
     * them.
     */
    private LippServiceResponse.Links links;
    /**
     * Created only in onViewCreated, for the Facebook list when no Facebook token is stored.
     */
    private CallbackManager callbackManager;
    private LoginManager loginManager;

    /**
     * Maps the FriendsType to the matching inherited UsersFragmentType, stored under KEY_TYPE. The
     * FriendsType and the user are stored too, so FOLLOWERS puts the ordinal of each enum's
     * FOLLOWERS under its own key.
     */
    public static CloudUsersSpecificFragment newInstance(LippService.FriendsType friendsType, CloudUser cloudUser) {
        CloudUsersSpecificFragment instance = new CloudUsersSpecificFragment();

        UsersFragmentType type = null;
        switch (friendsType) {
            case FACEBOOK:
                type = UsersFragmentType.FACEBOOK;
                break;

            case FOLLOWERS:
                type = UsersFragmentType.FOLLOWERS;
                break;

            case FOLLOWINGS: type = UsersFragmentType.FOLLOWINGS;
                break;
        }

        Bundle arguments = new Bundle();
        if (friendsType != null)
            arguments.putInt(KEY_TYPE, type.ordinal());

        arguments.putInt(FRIENDS_TYPE, friendsType.ordinal());
        arguments.putSerializable(CLOUD_USER, cloudUser);

        instance.setArguments(arguments);

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The enum is rebuilt by indexing values() with the stored ordinal, so the FriendsType
        // constants must keep their order between writing and reading the arguments.
        if (getArguments().containsKey(FRIENDS_TYPE))
            friendsType = LippService.FriendsType.values()[getArguments().getInt(FRIENDS_TYPE)];

        if (getArguments().containsKey(CLOUD_USER))
            cloudUser = (CloudUser) getArguments().getSerializable(CLOUD_USER);

        // The adapter starts out expecting more, so reaching the end calls onLoadMore; setLinks
        // corrects this after each reply.
        usersAdapter.setHasMoreToLoad(true);
        usersAdapter.setOnLoadMoreListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View base = super.onCreateView(inflater, container, savedInstanceState);

        // type is the inherited value read from KEY_TYPE; only FACEBOOK adds the connect panel to
        // the alternative view.
        switch (type) {
            case FACEBOOK:
                inflater.inflate(R.layout.alternative_facebook_connect, alternativeView, true);

                // If we don't have login token: propose to connect
                if (!LippUser.load(getContext()).hasFacebookToken()) {
                    ((TextView) alternativeView.findViewById(R.id.alternative_facebook_connect_emoji)).setText("\ud83d\ude14");
                    ((TextView) alternativeView.findViewById(R.id.alternative_facebook_connect_text)).setText(R.string.facebook_connect_account);

                    alternativeView.findViewById(R.id.alternative_facebook_connect_bt_connect).setVisibility(View.VISIBLE);
                    // Tapping the button starts the Facebook login in onClick.
                    alternativeView.findViewById(R.id.alternative_facebook_connect_bt_connect).setOnClickListener(this);
                } else { // Otherwise: no result
                    ((TextView) alternativeView.findViewById(R.id.alternative_facebook_connect_emoji)).setText("\ud83d\ude14");
                    ((TextView) alternativeView.findViewById(R.id.alternative_facebook_connect_text)).setText(R.string.facebook_no_result);

                    // INVISIBLE hides the button but keeps its space in the layout.
                    alternativeView.findViewById(R.id.alternative_facebook_connect_bt_connect).setVisibility(View.INVISIBLE);
                }
                break;
        }

        return base;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout.setOnRefreshListener(this);

        // The automatic first load is skipped only for the Facebook list without a token; that
        // list waits for onSuccess, which calls onRefresh.
        if (friendsType != LippService.FriendsType.FACEBOOK || LippUser.load(getContext()).hasFacebookToken())
            setRefreshingDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable runs later, so the fragment may be detached by then and the
                    // request is dropped.
                    if (!isDetached() && getActivity() != null)
                        onRefresh();
                }
            });

        switch(friendsType) {
            case FACEBOOK:
                // Prepare the Facebook login (if necessary)
                if (!LippUser.load(getContext()).hasFacebookToken()) {
                    // The callback manager must exist before the button is tapped, since
                    // onActivityResult forwards to it and the login reports back through it.
                    callbackManager = CallbackManager.Factory.create();
                    loginManager = LoginManager.getInstance();

                    loginManager.registerCallback(callbackManager, this);

                    switchToAlternativeView();
                }

                // The search-friends event is tracked each time the Facebook list's view is
                // created, with or without a token.
                LippApplication.track(getContext().getString(R.string.stat_event_searchfriend_fb));

                break;
        }
    }

    @Override
    public void onRefresh() {
        if (LippUtils.Device.isConnected(getContext())) {
            // Always asks for page 1 with 30 entries; later pages come from onLoadMore through
            // links.next.
            ServicesManager.getInstance(getContext()).lippService_CloudUserFriends(LippUser.load(getContext()), cloudUser, friendsType, 1, 30, this);
        } else {
            // When offline no request is made: the indicator stops and a snackbar reports the
            // network error.
            swipeRefreshLayout.setRefreshing(false);
            ((BaseActivity) getActivity()).showSnackBar(R.string.lipp_network_error);
        }
    }

    @Override
    public void onCloudUsersEnd(CloudUsersLippServiceResponse response, Exception exception) {
        // Read before the indicator is turned off at the end. True means this reply answers
        // onRefresh and replaces the list; false means a load-more page, which is appended.
        boolean refreshing = swipeRefreshLayout.isRefreshing();

        if (exception == null && response.results != null) {
            if (refreshing)
                usersAdapter.setUsers(response.results);
            else
                usersAdapter.addUsers(response.results);

            setLinks(response);
        } else {
            // On failure the adapter ends its loading state, the links stay as they were, and the
            // error goes to ServicesManager.
            usersAdapter.doneLoading();
            ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), exception);
        }

        switch (friendsType) {
            case FACEBOOK:
                // counted without the header row, which the first reply has not got yet
                usersAdapter.setHeader(null, R.color.blue_messenger);
                // For example, with 12 users the header text is formatted with 12, and with 0
                // users no header is set and the alternative view is shown.
                usersAdapter.setHeader(usersAdapter.getPagingItemCount() > 0 ? getString(R.string.users_header_facebook, usersAdapter.getPagingItemCount()) : null, R.color.blue_messenger);

                // View mode
                if (usersAdapter.getPagingItemCount() > 0)
                    switchToRecyclerView();
                else
                    switchToAlternativeView();
                break;
        }

        // Turned off last so the isRefreshing read at the top saw the state the reply came in
        // under.
        swipeRefreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadMore() {
        // With no links or no next link, paging stops instead of sending a request.
        if (LippServiceResponse.Links.hasNext(links))
            ServicesManager.getInstance(getContext()).lippService_CloudUsers(LippUser.load(getContext()), links.next, this);
        else
            usersAdapter.setHasMoreToLoad(false);
    }

    public void setLinks(CloudUsersLippServiceResponse response) {
        // Links.hasNext over the results and links decides; the links are kept only when another
        // page exists.
        if (LippServiceResponse.Links.hasNext(response.results, response.links)) {
            this.links = response.links;
            usersAdapter.setHasMoreToLoad(true);
        } else {
            this.links = null;
            usersAdapter.setHasMoreToLoad(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.alternative_facebook_connect_bt_connect:
                ((BaseActivity) getActivity()).setLoading(true);

                // Asks for the email and user_friends read permissions; the outcome arrives
                // through onActivityResult.
                loginManager.logInWithReadPermissions(this, Arrays.asList("email", "user_friends"));
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Hands the login activity result to the Facebook SDK, which then calls onSuccess,
        // onCancel or onError on this fragment.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        ((BaseActivity) getActivity()).setLoading(false);

        // Save the new token
        LippUser user = LippUser.load(getContext());
        // Stores the new Facebook access token next to the unchanged lippToken.
        user.save(getContext(), user.lippToken, loginResult.getAccessToken().getToken());

        // No result
        ((TextView) alternativeView.findViewById(R.id.alternative_facebook_connect_emoji)).setText("\ud83d\ude14");
        ((TextView) alternativeView.findViewById(R.id.alternative_facebook_connect_text)).setText(R.string.facebook_no_result);

        // The alternative view is switched to its no-result state, so if the coming refresh finds
        // no friends the empty message is shown instead of the connect prompt.
        alternativeView.findViewById(R.id.alternative_facebook_connect_bt_connect).setVisibility(View.INVISIBLE);

        switchToRecyclerView();

        // Now that a token exists, the friend list is fetched.
        onRefresh();
    }

    /**
     * The login spinner is cleared and a message shown; the connect panel stays in place for
     * another try.
     */
    @Override
    public void onCancel() {
        ((BaseActivity) getActivity()).setLoading(false);

        ((BaseActivity) getActivity()).showSnackBar(R.string.login_facebook_cancel);
    }

    /**
     * Same handling as onCancel, with the error message instead.
     */
    @Override
    public void onError(FacebookException error) {
        ((BaseActivity) getActivity()).setLoading(false);

        ((BaseActivity) getActivity()).showSnackBar(R.string.login_facebook_error);
    }
}
