/*
 * Presents the ways to add friends and routes each tapped option to the matching LauncherActivity
 * call for user search, contacts or an external invite. After navigating, each routed option logs
 * the same invite event, tagged with a type value that names the option. Closing the screen plays
 * a custom exit animation.
 */
package com.ixvetro.lipp.activity;

import android.os.Bundle;
import android.view.View;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.fragment.CloudUsersFragment;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.utils.StatPropertiesHelper;

/**
 * Activity to choose the way of adding friends.
 */

public class AddFriendsChoiceActivity extends BaseAppbarActivity implements View.OnClickListener {

  /**
   * setContentView must run first, because the BaseAppbarActivity override is what fills in
   * actionBar.
   */
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_add_friends_choice);

    actionBar.setDisplayHomeAsUpEnabled(true);

    // All seven options share one listener, and onClick tells them apart by view id.
    findViewById(R.id.add_friends_search).setOnClickListener(this);
    findViewById(R.id.add_friends_contact).setOnClickListener(this);
    findViewById(R.id.add_friends_snapchat).setOnClickListener(this);
    findViewById(R.id.add_friends_messenger).setOnClickListener(this);
    findViewById(R.id.add_friends_whatsapp).setOnClickListener(this);
    findViewById(R.id.add_friends_facebook).setOnClickListener(this);
    findViewById(R.id.add_friends_instagram).setOnClickListener(this);
  }

  @Override
  public void finish() {
    super.finish();
    // The transition override is applied after finish so that it replaces the default exit
    // animation.
    overridePendingTransition(R.anim.scale_in, R.anim.slide_down_out);
  }

  @Override
  public void onClick(View v) {
    // The current user is loaded on every tap, including the contacts option, which does not pass
    // it on.
    LippUser me = LippUser.load(this);
    switch (v.getId()) {
      case R.id.add_friends_search :
        LauncherActivity.goToUsers(this, CloudUsersFragment.UsersFragmentType.SEARCH, me);
        // Every routed option logs the same invite event name, so only the type parameter
        // separates channels in the stats.
        LippApplication.track(getString(R.string.stat_event_invite),
            new StatPropertiesHelper(this).type(R.string.stat_param_value_type_username).build());
        break;

      case R.id.add_friends_contact :
        LauncherActivity.goToContacts(this);
        LippApplication.track(getString(R.string.stat_event_invite),
            new StatPropertiesHelper(this).type(R.string.stat_param_value_type_contacts).build());
        break;

      case R.id.add_friends_snapchat :
        LauncherActivity.inviteFromSnapchat(this, me);
        LippApplication.track(getString(R.string.stat_event_invite),
            new StatPropertiesHelper(this).type(R.string.stat_param_value_type_snapchat).build());
        break;

      case R.id.add_friends_messenger :
        LauncherActivity.inviteFromMessenger(this, me);
        LippApplication.track(getString(R.string.stat_event_invite),
            new StatPropertiesHelper(this).type(R.string.stat_param_value_type_messenger).build());
        break;

      case R.id.add_friends_whatsapp :
        LauncherActivity.inviteFromWhatsapp(this, me);
        LippApplication.track(getString(R.string.stat_event_invite),
            new StatPropertiesHelper(this).type(R.string.stat_param_value_type_whatsapp).build());
        break;

      case R.id.add_friends_facebook :
        LauncherActivity.goToUsers(this, CloudUsersFragment.UsersFragmentType.FACEBOOK, me);
        LippApplication.track(getString(R.string.stat_event_invite),
            new StatPropertiesHelper(this).type(R.string.stat_param_value_type_facebook).build());
        break;

      case R.id.add_friends_instagram :
        break;

      default:break;
    }
  }
}
