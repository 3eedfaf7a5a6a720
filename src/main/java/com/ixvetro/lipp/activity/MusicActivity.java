/*
 * Lets the user pick a music track for the app's current lipp inside a single MusicFragment. The
 * result is set to canceled at start and becomes OK only when select writes the chosen track onto
 * the shared current lipp. Every finish uses a scale-in and slide-down transition.
 */
package com.ixvetro.lipp.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.adapter.holder.LocalMusicViewHolder;
import com.ixvetro.lipp.activity.fragment.CloudLippVideoSearchFragment;
import com.ixvetro.lipp.activity.fragment.MusicFragment;
import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.core.model.LocalMusic;

public class MusicActivity extends BaseAppbarActivity {
    private Lipp currentLipp;
    private MusicFragment musicFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The lipp is shared at application level, so select's change is visible to the caller
        // without putting anything into the result intent.
        currentLipp = LippApplication.getInstance(this).getCurrentLipp();

        musicFragment = MusicFragment.newInstance();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.fragment_container, musicFragment, CloudLippVideoSearchFragment.class.getSimpleName());
        ft.commit();

        // Leaving any other way than through select reports RESULT_CANCELED.
        setResult(RESULT_CANCELED);

        LippApplication.track(this, R.string.stat_event_music_show);
    }

    public void preview(LocalMusicViewHolder localMusicViewHolder){
        // Delegates to the fragment created in onCreate.
        musicFragment.preview(localMusicViewHolder);
    }

    public void select(LocalMusic localMusic){
        // Writes the track onto the shared lipp before setting OK and finishing.
        currentLipp.localMusic = localMusic;
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void finish() {
        super.finish();
        // Applied on every finish, including the back button, since this overrides finish itself.
        overridePendingTransition(R.anim.scale_in, R.anim.slide_down_out);
    }
}
