/*
 * Shared base for the app's activities. It wraps the context for Calligraphy fonts and reports
 * Facebook app activation on resume and deactivation on pause. It keeps the status bar icon style
 * matched to the status bar color. Its loading overlay is added to the content frame: showing it
 * saves the current status bar color and swaps in the loading color, and hiding it restores the
 * saved color, so show and hide must be paired. It also offers snackbar helpers and reads the
 * pending result through reflection. Results of the LauncherActivity requests are routed
 * centrally, chaining picked or recorded video to trim, trim to recorder, and errors to snackbars.
 */
package com.ixvetro.lipp.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.transition.Slide;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvetro.lipp.LippApplication;
import com.ixvetro.lipp.R;
import com.ixvetro.lipp.core.model.CloudLippVideo;
import com.ixvetro.lipp.core.model.LocalLippVideo;
import com.ixvetro.lipp.utils.StatPropertiesHelper;
import com.facebook.appevents.AppEventsLogger;

import java.lang.reflect.Field;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class BaseActivity extends AppCompatActivity {
  /**
   * Replaced on every setLoading call; the one-argument overload passes null, so hiding through it
   * also clears the listener.
   */
  private LoadingListener loadingListener;
  // Keep in memory old status bar color for restore it after loading process
  private int oldStatusBarColor;
  /**
   * Lets isFinishing report true while an exit transition is still running, before the framework
   * has actually finished the activity.
   */
  private boolean isFinishingWithTransition = false;
  /**
   * True from a startActivityForResult call until the next onResume.
   */
  private boolean isIntenting = false;

  /**
   * Inflated lazily once by getLoadingView, then reused for every show and hide cycle.
   */
  protected View loadingView = null;

  /**
   * Installed on the content frame only while loading, so a child added later cannot cover the
   * overlay.
   */
  private ViewGroup.OnHierarchyChangeListener hierarchyChangeListener = new ViewGroup.OnHierarchyChangeListener() {
    @Override
    public void onChildViewAdded(View parent, View child) {
      // Loading view is always shown on top
      if(isLoading()) {
        loadingView.bringToFront();
      }
    }

    @Override
    public void onChildViewRemoved(View parent, View child) {
    }
  };

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
  }

  public interface LoadingListener {
    void onLoadingCancelled();
  }

  @Override
  public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
    isIntenting = true;
    super.startActivityForResult(intent, requestCode, options);
  }

  public boolean isIntenting() {
    return isIntenting;
  }

  @Override
  protected void onResume() {
    super.onResume();
    isIntenting = false;
    // Paired with deactivateApp in onPause, so each resume and pause reports one activation
    // change.
    AppEventsLogger.activateApp(this);
    // The status bar color may have changed while paused, so the icon style is recomputed on each
    // resume.
    setStatusBarLightness();
  }
  @Override
  protected void onPause() {
    super.onPause();
    AppEventsLogger.deactivateApp(this);
  }

  @Override
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void finishAfterTransition() {
    isFinishingWithTransition = true;
    super.finishAfterTransition();
  }

  @Override
  public boolean isFinishing() {
    return isFinishingWithTransition || super.isFinishing();
  }

  @Override
  public void onBackPressed() {
    // While the overlay is up and no listener is set, back presses are swallowed. With a listener,
    // it is told about the cancel and back then proceeds. When not loading, back behaves normally.
    if(loadingListener != null || !isLoading()) {
      if(loadingListener != null) {
        loadingListener.onLoadingCancelled();
      }
      super.onBackPressed();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      // Respond to the action bar's Up/Home button
      case android.R.id.home:
        // Using the transition-aware finish lets shared-element exit transitions play when Up is
        // pressed.
        supportFinishAfterTransition();
        handled = true;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  public boolean isColorLight(@ColorInt int color) {
    // Darkness is one minus the weighted brightness. White (255,255,255) gives 0 and black gives
    // 1; mid-gray 128 gives 1-128/255 ≈ 0.498, which counts as light. A color value of 0
    // (transparent black) is also forced to count as light.
    double darkness = 1-(0.299* Color.red(color) + 0.587*Color.green(color) + 0.114* Color.blue(color))/255;
    return darkness < 0.5 || color == 0;
  }

  protected void setStatusBarLightness() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      View view = findViewById(android.R.id.content);
      // A light status bar gets the flag for dark icons; otherwise the flag is cleared so the
      // icons stay light.
      if(isColorLight(getStatusBarColor())) {
        // Invert apparence
        view.setSystemUiVisibility(view.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      } else {
        // Reset view
        view.setSystemUiVisibility(view.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void setStatusBarColorWithBase(@ColorInt int base) {
    float[] hsv = new float[3];
    Color.colorToHSV(base, hsv);
    // Only the HSV value is scaled, to 70%, while hue and saturation are kept: a value of 1.0
    // becomes 0.7.
    hsv[2] *= 0.7f;
    int darker = Color.HSVToColor(hsv);

    setStatusBarColor(darker);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public void setStatusBarColor(@ColorInt int color) {
    // Below Lollipop the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(color);
      setStatusBarLightness();
    }
  }

  @ColorInt
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected int getStatusBarColor() {
    // Below Lollipop the result is white.
    int statusBarColor = Color.WHITE;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      statusBarColor = getWindow().getStatusBarColor();
    }
    return statusBarColor;
  }

  public void setLoading(boolean isLoading) {
    setLoading(isLoading, null);
  }

  public void setLoading(boolean isLoading, LoadingListener loadingListener) {
    this.loadingListener = loadingListener;
    if(isLoading) {
      showLoading();
    } else {
      hideLoading();
    }
  }

  public boolean isLoading() {
    // Loading state comes from whether a view with the loading id is attached, not from a flag, so
    // the loading layout's root must carry the id that getLoadingViewId returns.
    return findViewById(getLoadingViewId()) != null;
  }

  private void showLoading() {
    // The guard keeps a second show from saving the loading color as the color to restore later.
    if(!isLoading()) {
      FrameLayout parent = getLoadingViewParent();
      parent.addView(getLoadingView());
      parent.setOnHierarchyChangeListener(hierarchyChangeListener);
      // Keep in memory old status bar color for restore it after loading process
      oldStatusBarColor = getStatusBarColor();
      setStatusBarColor(ContextCompat.getColor(this, getLoadingStatusBarColor()));
      onLoadingShown();
    }
  }

  private void hideLoading() {
    if(isLoading()) {
      // The animation is stopped before the overlay is detached.
      onLoadingHidden();
      FrameLayout parent = getLoadingViewParent();
      // Detach the change listener before removing the loadingView
      parent.setOnHierarchyChangeListener(null);
      parent.removeView(loadingView);
      // Restores the color saved by showLoading.
      setStatusBarColor(oldStatusBarColor);
    }
  }

  private View getLoadingView() {
    if(loadingView == null) {
      loadingView = getLayoutInflater().inflate(getLoadingLayoutId(), null, false);
      // An empty click handler makes the overlay consume taps, so views underneath stay
      // unreachable while loading.
      loadingView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
      });
    }
    return loadingView;
  }

  @ColorRes
  protected int getLoadingStatusBarColor() {
    return R.color.blue_lipp;
  }

  @IdRes
  protected int getLoadingViewId() {
    return R.id.loading_layout;
  }

  @LayoutRes
  protected int getLoadingLayoutId() {
    return R.layout.layout_loading;
  }

  private FrameLayout getLoadingViewParent() {
    return findViewById(android.R.id.content);
  }

  protected void onLoadingShown() {
    // Runs only after the overlay has been added, so loadingView is already inflated here.
    ImageView logoImage = loadingView.findViewById(R.id.logo_anim);
    if (logoImage != null) {
      // The logo's drawable is expected to be an AnimationDrawable; the cast relies on the loading
      // layout providing one.
      AnimationDrawable logoAnim = (AnimationDrawable) logoImage.getDrawable();
      logoAnim.start();
    }
  }

  protected void onLoadingHidden() {
    ImageView logoImage = loadingView.findViewById(R.id.logo_anim);
    if (logoImage != null) {
      AnimationDrawable logoAnim = (AnimationDrawable) logoImage.getDrawable();
      logoAnim.stop();
    }
  }

  public void showSnackBar(@StringRes int message) {
    showSnackBar(getString(message), null, null);
  }

  public void showSnackBar(@NonNull String message) {
    showSnackBar(message, null, null);
  }

  public void showSnackBar(@StringRes int message, @StringRes int actionTitle, @Nullable View.OnClickListener listener) {
    showSnackBar(getString(message), getString(actionTitle), listener);
  }

  public void showSnackBar(@NonNull String message, @Nullable String actionTitle, @Nullable View.OnClickListener listener) {
    // If no container with that id exists, nothing is shown.
    View view = findViewById(getSnackBarContainerId());
    if(view != null) {
      Snackbar snackbar = Snackbar.make(view, message, Snackbar.LENGTH_LONG);
      ((TextView)snackbar.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.WHITE);
      // The action is added only for a non-empty title; the listener may be null.
      if(!TextUtils.isEmpty(actionTitle)) {
        snackbar.setAction(actionTitle, listener);
      }
      snackbar.show();
    }
  }

  @IdRes
  protected int getSnackBarContainerId() {
    return android.R.id.content;
  }

  protected int getResultCode(){
    int result = RESULT_CANCELED;
    try {
      // Reads the code last passed to setResult from Activity's private field. Any reflection
      // failure falls back to RESULT_CANCELED.
      Field f = android.app.Activity.class.getDeclaredField("mResultCode");
      f.setAccessible(true);
      result = (int) f.get(this);
    }
    catch (Exception e) {}
    return result;
  }

  protected Intent getResultData(){
    Intent result = null;
    try {
      // Same approach for the result Intent; any failure yields null.
      Field f = android.app.Activity.class.getDeclaredField("mResultData");
      f.setAccessible(true);
      result = (Intent) f.get(this);
    }
    catch (Exception e) {}
    return result;
  }

  @Override
  @CallSuper
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode){

      case LauncherActivity.REQUEST_PICK_VIDEO:
        switch (resultCode){
          case Activity.RESULT_OK :
            if (data!=null && data.getData()!=null) {
              // The flag is true for a video picked from the gallery and false for a freshly
              // recorded one in the next branch.
              LauncherActivity.goToTrim(this, data.getData(), true);
            }
            break;
        }
        break;

      case LauncherActivity.REQUEST_RECORD_VIDEO:
        switch (resultCode){
          case Activity.RESULT_OK :
            if (data!=null && data.getData()!=null) {
              LauncherActivity.goToTrim(this, data.getData(), false);
            }
            break;
        }
        break;

      case LauncherActivity.REQUEST_TRIM:
        switch (resultCode){
          case Activity.RESULT_OK :
            LocalLippVideo localLippVideo = (LocalLippVideo)data.getSerializableExtra(TrimActivity.RESULT_EXTRA_LOCAL_LIPP_VIDEO);
            LauncherActivity.goToRecorder(this, localLippVideo);

            // The from parameter follows the trim result's gallery extra; when the extra is absent
            // it defaults to false, which logs the record value.
            LippApplication.track(this
            , R.string.stat_event_select_video
            , new StatPropertiesHelper(this)
                .from(data.getBooleanExtra(TrimActivity.RESULT_EXTRA_IS_FROM_GALLERY, false)
                    ?R.string.stat_param_value_from_local
                    : R.string.stat_param_value_from_record)
                .build());
            break;
          case TrimActivity.RESULT_ERROR:
            showSnackBar(R.string.trim_error_retrieving_video);
            break;
          case TrimActivity.RESULT_INCOMPATIBLE_FORMAT:
            showSnackBar(R.string.trim_error_incompatible_format);
            break;
          case TrimActivity.RESULT_INCOMPATIBLE_LENGTH:
            showSnackBar(R.string.trim_error_incompatible_length);
            break;
        }
        break;

      case LauncherActivity.REQUEST_RECORD:
        switch (resultCode) {
          case RecordActivity.RESULT_LIPP_VIDEO_ERROR:
            showSnackBar(R.string.lipp_video_error);
            break;
          case RecordActivity.RESULT_VIDEO_ERROR:
            showSnackBar(R.string.video_error);
            break;
          case RecordActivity.RESULT_VIDEO_DURATION_ERROR:
            showSnackBar(R.string.video_duration_error);
            break;
          default:break;
        }
        break;

      // These four request codes share one handling path: a chosen cloud video goes to the
      // recorder, and an error shows a snackbar.
      case LauncherActivity.REQUEST_TV:
      case LauncherActivity.REQUEST_MY_LIPPS:
      case LauncherActivity.REQUEST_PREVIEW:
      case LauncherActivity.REQUEST_PROFILE_LIPPS:
        switch (resultCode) {
          case TVActivity.RESULT_USE_VIDEO:
            CloudLippVideo cloudLippVideo = (CloudLippVideo) data.getSerializableExtra(TVActivity.RESULT_EXTRA_CLOUDLIPPVIDEO);
              LauncherActivity.goToRecorder(this, cloudLippVideo);
            break;
          case TVActivity.RESULT_ERROR:
            showSnackBar(R.string.video_error);
            break;
          default:break;
        }
        break;

      default:break;
    }
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  protected void makeTransitionSlideContent(int edge, View excludeChild) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      // Create new slide transition
      Slide slide = new Slide(edge);
      slide.setInterpolator(AnimationUtils.loadInterpolator(this,
          android.R.interpolator.linear_out_slow_in));

      // Exclude excluded view from animation
      slide.excludeChildren(excludeChild, true);

      // Set transition for current window
      getWindow().setEnterTransition(slide);
    }
  }
}
