package com.ixvetro.lipp.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.activity.BaseAppbarActivity;
import com.ixvetro.lipp.activity.LauncherActivity;
import com.ixvetro.lipp.core.model.CloudHashtag;
import com.ixvetro.lipp.core.model.CloudLipp;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.CloudUser;
import com.ixvetro.lipp.core.model.LippUser;
import com.ixvetro.lipp.core.model.Lippable;
import com.ixvetro.lipp.core.server.LippService;
import com.ixvetro.lipp.core.server.ServicesManager;
import com.ixvetro.lipp.core.server.response.CloudLippLippServiceResponse;
import com.ixvetro.lipp.core.server.response.CloudUserLippServiceResponse;
import com.ixvetro.lipp.ui.CircleTransform;
import com.ixvetro.lipp.ui.FirstUseTapHolder;
import com.ixvetro.lipp.ui.videoview.TextureVideoView;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.cunoraz.tagview.OnTagClickListener;
import com.cunoraz.tagview.Tag;
import com.cunoraz.tagview.TagView;
import com.squareup.picasso.Picasso;

/**
 * Holder helper displaying {@link Lippable}s.
 * Start by calling {@link #initialize(View)}, then use {@link #getCurrentLippable()} and {@link #goToNextLippable()}
 */
public abstract class LippablesAdapterHolder implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        View.OnClickListener, FirstUseTapHolder.FirstUseTapListener, OnTagClickListener {

    /**
     * Source of the lippable
     */
    protected LippService.Source source;

    /**
     * Container view of all the holder elements (must be a parent of them)
     */
    protected View container;

    /**
     * Tells that everything is loaded and the video playing
     */
    private boolean ready = false;
    /**
     * When the holder started its work (for stats)
     */
    private long timeStart;

    /**
     * Allow to switch between video area & loading progressbar
     */
    protected ViewSwitcher viewSwitcher;
    /**
     * Container area of video
     */
    protected View videoArea;
    /**
     * TextureView displaying the video
     */
    protected TextureVideoView textureVideoView;

    /**
     * Container area of hashtags
     */
    protected View tagsArea;
    /**
     * Contains hashtags
     */
    protected TagView tags;

    /**
     * Allow to switch between author area & video actions
     */
    protected ViewSwitcher authorAreaSwitcher;
    /**
     * Display author avatar
     */
    protected ImageView authorPicture;
    /**
     * Display author display name
     */
    protected TextView authorDisplayName;
    /**
     * Button to use the video
     */
    protected Button buttonUseVideo;

    /**
     * Display like button
     */
    protected ImageView like;
    /**
     * Display like count
     */
    protected TextView likes;
    /**
     * Display share button
     */
    protected ImageView share;
    /**
     * Display view count
     */
    protected TextView views;

    /**
     * Display follow button
     */
    protected ImageView buttonFollow;

    /**
     * Re-enables the follow button and rebinds the author once the follow request ends, also after
     * a failure
     */
    private LippService.CloudUserListener followListener = new LippService.CloudUserListener() {
        @Override
        public void onCloudUserEnd(CloudUserLippServiceResponse response, Exception exception) {
            buttonFollow.setEnabled(true);
            if (exception == null) {
                CloudLipp cloudLippNow = getCurrentCloudLipp();
                if (cloudLippNow != null) {
                    bindAuthor(cloudLippNow.author);
                }
            } else {
                // the button shows the follow state again, which the failed request left as it was
                if (getCurrentCloudLipp() != null) {
                    bindAuthor(getCurrentCloudLipp().author);
                }
                ServicesManager.getInstance(getContext()).handleLippServiceError(getActivity(), exception);
            }
        }
    };

    /**
     * Used for {@link #onFirstUseTapEnd()}
     */
    private FirstUseTapHolder firstUseTapHolder;

    public LippablesAdapterHolder() {
    }

    public Context getContext() {
        return container.getContext();
    }

    public BaseAppbarActivity getActivity() {
        return (BaseAppbarActivity) getContext();
    }

    @CallSuper
    public void initialize(View container) {
        timeStart = System.currentTimeMillis();
        this.container = container;

        viewSwitcher = container.findViewById(R.id.tv_view_switcher);
        videoArea = container.findViewById(R.id.tv_video_area);
        textureVideoView = container.findViewById(R.id.tv_video);
        textureVideoView.setOnPreparedListener(this);
        textureVideoView.setOnCompletionListener(this);
        tagsArea = container.findViewById(R.id.tv_tags_area);
        tags = container.findViewById(R.id.tv_tags);
        authorAreaSwitcher = container.findViewById(R.id.tv_author_area);
        authorPicture = container.findViewById(R.id.tv_author_picture);
        authorDisplayName = container.findViewById(R.id.tv_author_display_name);
        buttonUseVideo = container.findViewById(R.id.tv_bt_use_video);
        like = container.findViewById(R.id.tv_bt_like);
        likes = container.findViewById(R.id.tv_likes);
        share = container.findViewById(R.id.tv_bt_share);
        views = container.findViewById(R.id.tv_views);

        tags.setOnTagClickListener(this);
        authorPicture.setOnClickListener(this);
        authorDisplayName.setOnClickListener(this);
        like.setOnClickListener(this);
        share.setOnClickListener(this);

        buttonFollow = container.findViewById(R.id.tv_bt_follow);
        buttonFollow.setOnClickListener(this);

        firstUseTapHolder = new FirstUseTapHolder(container.findViewById(R.id.first_use_tap_container), this, getSource());
    }

    /**
     * Stops the video and marks the first use tap as done.
     * Use it when you wanna stop and close everything.
     */
    @CallSuper
    public void goToNextLippable() {
        textureVideoView.pause();
        textureVideoView.setVideoURI(null);
        firstUseTapHolder.setFirstUseTapDone();
        LippApplication.track(getContext(), R.string.stat_event_tap, new StatPropertiesHelper(getContext()).from(getSource().getFromResId()).build());
    }

    /**
     * Binds the current lippable to the views
     */
    @CallSuper
    public void bindCurrentLippable() {
        refreshMenu();
        CloudLipp cloudLipp = getCurrentCloudLipp();
        if (cloudLipp != null) {
            like.setSelected(LippUser.load(getContext()).hasLiked(cloudLipp));
        }
        LippUser logged = LippUser.load(getContext());
        if (cloudLipp != null && cloudLipp.author != null && logged.id.equals(cloudLipp.author.id)) {
            views.setVisibility(View.VISIBLE);
            likes.setVisibility(View.VISIBLE);
            views.setText(getContext().getResources().getQuantityString(R.plurals.views, cloudLipp.views, cloudLipp.views));
            likes.setText(getContext().getResources().getQuantityString(R.plurals.likes, cloudLipp.likes, cloudLipp.likes));
        } else {
            views.setVisibility(View.INVISIBLE);
            likes.setVisibility(View.INVISIBLE);
        }
        if (cloudLipp != null) {
            tagsArea.setVisibility(cloudLipp.hashtags.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            tags.getTags().clear();
            for (int i = 0; i < cloudLipp.hashtags.size(); i++) {
                CloudHashtag cloudHashtag = cloudLipp.hashtags.get(i);
                int[] colors = getContext().getResources().getIntArray(R.array.rainbow);
                int colorPressed = colors[i % colors.length];
                tags.addTag(createTag(cloudHashtag.label, colorPressed));
            }
        } else {
            tagsArea.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Create a TagView tag for hashtags
     *
     * @param label first text part to display
     * @param color color to display the tag when pressed
     * @return the tag
     */
    private Tag createTag(String label, @ColorInt int color) {
        Tag tag = new Tag("#" + label);
        tag.tagTextSize = 12;
        tag.tagTextColor = Color.WHITE;
        tag.layoutBorderColor = Color.WHITE;
        tag.layoutBorderSize = 2;
        tag.layoutColor = Color.BLACK;
        tag.layoutColorPress = color;
        return tag;
    }

    @CallSuper
    public void bindAuthor(CloudUser author) {
        if (author != null) {
            Picasso.with(getContext()).load(author.picture)
                    .placeholder(R.drawable.placeholder_profile)
                    .transform(new CircleTransform(getContext()))
                    .into(authorPicture);
            authorDisplayName.setText(TextUtils.isEmpty(author.displayName) ? author.username : author.displayName);
            LippUser logged = LippUser.load(getContext());
            buttonFollow.setVisibility(logged.id.equals(author.id) ? View.GONE : View.VISIBLE);
            buttonFollow.setSelected(logged.isFollowing(author));
        } else {
            Picasso.with(getContext()).load(R.drawable.placeholder_profile)
                    .transform(new CircleTransform(getContext()))
                    .into(authorPicture);
            authorDisplayName.setText(R.string.tv_unknown_user);
            buttonFollow.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (!ready) {
            ready = true;
            LippApplication.track(getContext(), R.string.stat_event_tv_ready, new StatPropertiesHelper(getContext()).from(getSource().getFromResId()).time(System.currentTimeMillis() - timeStart).build());
        }
        getActivity().setLoading(false);
        container.findViewById(R.id.tv_bottom_area).setVisibility(View.VISIBLE);
        textureVideoView.start();
        addView();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        final Lippable currentLippable = getCurrentLippable();
        if (currentLippable != null) {
            textureVideoView.seekTo(0);
            textureVideoView.start();
            addView();
            firstUseTapHolder.startFirstUse();
        }
    }

    private void addView() {
        CloudLipp cloudLipp = getCurrentCloudLipp();
        if (cloudLipp != null) {
            cloudLipp.views++;
            views.setText(getContext().getResources().getQuantityString(R.plurals.views, cloudLipp.views, cloudLipp.views));
            ServicesManager.getInstance(getContext()).lippService_CloudLippView(LippUser.load(getContext()), cloudLipp, null);
            LippApplication.track(getContext(), R.string.stat_event_loop, new StatPropertiesHelper(getContext()).from(getSource().getFromResId()).build());
        }
    }

    @Override
    public void onFirstUseTapEnd() {
        container.findViewById(R.id.tv_video_area).performClick();
    }

    public LippService.Source getSource() {
        return source;
    }

    /**
     * Return whether this lippable is done and ready to display
     *
     * @return whether this lippable is done and ready to display
     */
    public abstract boolean isDone();

    /**
     * Return whether the item is reportable or not
     *
     * @param lippable lippable to check
     * @return whether the item is reportable or not
     */
    public abstract boolean isItemReportable(Lippable lippable);

    /**
     * Return whether the item is deletable or not
     *
     * @param lippable lippable to check
     * @return whether the item is deletable or not
     */
    public abstract boolean isItemDeletable(Lippable lippable);

    /**
     * Could be used as a cleaning step before clearing this holder.
     */
    public abstract void prepareForFinish();

    /**
     * @return the current lippable
     */
    public abstract Lippable getCurrentLippable();

    /**
     * Called when a lippable is loaded; rebinds it if it is the current one
     *
     * @param loadedLippable the loaded lippable
     */
    protected void onLippableLoaded(Lippable loadedLippable) {
        Lippable currentLippable = getCurrentLippable();
        if (currentLippable != null && loadedLippable.getId().equals(currentLippable.getId())) {
            bindCurrentLippable();
        }
    }

    /**
     * @return cloud lipp of the current lippable, can be null
     */
    public abstract CloudLipp getCurrentCloudLipp();

    /**
     * @return the previous lippable
     */
    public abstract Lippable getPreviousLippable();

    /**
     * @return the usable cloud lipp video, can be null
     */
    public abstract CloudLippVideo getUsableCloudLippVideo();

    /**
     * Update the action menu items
     */
    public void refreshMenu() {
        MenuItem item = getActivity().getActionMenuItem(R.id.action_video_report);
        if (item != null) {
            item.setVisible(isItemReportable(getCurrentLippable()));
        }
        item = getActivity().getActionMenuItem(R.id.action_delete);
        if (item != null) {
            item.setVisible(isItemDeletable(getCurrentLippable()));
        }
    }

    @Override
    public void onClick(View v) {
        CloudLipp actualCloudLipp = getCurrentCloudLipp();
        switch (v.getId()) {
            case R.id.tv_author_picture:
            case R.id.tv_author_display_name:
                if (actualCloudLipp != null && !LippUser.load(getContext()).equals(actualCloudLipp.author)) {
                    LauncherActivity.goToProfile(getActivity(), actualCloudLipp.author, authorPicture);
                    LippApplication.track(getContext(), R.string.stat_event_profile, new StatPropertiesHelper(getContext()).from(getSource().getFromResId()).build());
                }
                break;
            case R.id.tv_bt_share:
                if (actualCloudLipp != null) {
                    LauncherActivity.goToShareCloudLipp(getActivity(), actualCloudLipp, getSource());
                }
                break;
            case R.id.tv_bt_follow:
                if (actualCloudLipp != null && actualCloudLipp.author != null) {
                    LippUser logged = LippUser.load(getContext());
                    buttonFollow.setEnabled(false);
                    String follow;
                    if (logged.isFollowing(actualCloudLipp.author)) {
                        ServicesManager.getInstance(getContext()).lippService_CloudUserUnFollow(logged, actualCloudLipp.author, followListener);
                        buttonFollow.setSelected(false);
                        follow = "false";
                    } else {
                        ServicesManager.getInstance(getContext()).lippService_CloudUserFollow(logged, actualCloudLipp.author, followListener);
                        buttonFollow.setSelected(true);
                        follow = "true";
                    }
                    LippApplication.track(getContext(), R.string.stat_event_follow, new StatPropertiesHelper(getContext()).value(follow).from(getSource().getFromResId()).build());
                }
                break;
            case R.id.tv_bt_like:
                if (actualCloudLipp != null) {
                    LippService.CloudLippListener likeListener = new LippService.CloudLippListener() {
                        @Override
                        public void onCloudLippEnd(CloudLippLippServiceResponse response, Exception exception) {
                            // a failed request is undone while its lipp is still shown
                            if (exception != null && actualCloudLipp.equals(getCurrentCloudLipp())) {

                                like.setSelected(!like.isSelected());
                                actualCloudLipp.likes += like.isSelected() ? 1 : -1;

                                likes.setText(getContext().getResources().getQuantityString(R.plurals.likes, actualCloudLipp.likes, actualCloudLipp.likes));
                            }
                            like.setEnabled(true);
                        }
                    };
                    String value;
                    if (like.isSelected()) {
                        ServicesManager.getInstance(getContext()).lippService_CloudLippUnlike(LippUser.load(getContext()), actualCloudLipp, likeListener);
                        value = "false";
                    } else {
                        ServicesManager.getInstance(getContext()).lippService_CloudLippLike(LippUser.load(getContext()), actualCloudLipp, likeListener);
                        value = "true";
                    }
                    like.setEnabled(false);
                    like.setSelected(!like.isSelected());
                    actualCloudLipp.likes += like.isSelected() ? 1 : -1;

                    likes.setText(getContext().getResources().getQuantityString(R.plurals.likes, actualCloudLipp.likes, actualCloudLipp.likes));

                    LippApplication.track(getContext(), R.string.stat_event_like, new StatPropertiesHelper(getContext()).value(value).from(getSource().getFromResId()).build());
                }
                break;
        }
    }

    /**
     * @return whether the video start playing and everything is ready
     */
    public boolean isReady() {
        return ready;
    }

    public void triggerNextLippable() {
        videoArea.performClick();
    }

    @Override
    public void onTagClick(Tag tag, int position) {
        CloudLipp cloudLipp = getCurrentCloudLipp();
        if (cloudLipp != null) {
            int[] colors = getContext().getResources().getIntArray(R.array.rainbow);
            int colorPressed = colors[position % colors.length];
            CloudHashtag cloudHashtag = cloudLipp.hashtags.get(position);
            LauncherActivity.goToCloudHashtag(getActivity(), cloudHashtag, colorPressed);
            LippApplication.track(getContext(), R.string.stat_event_select_hashtag, new StatPropertiesHelper(getContext()).hashtagName(cloudHashtag.label).build());
        }
    }
}
