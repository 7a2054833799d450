/*
 * Shows a toolbar overlay inflated into a given parent and later removes it, passing menu setup,
 * item clicks and the exit to a Callback. Construction asks the callback to fill the menu, and
 * only when that returns true does it wire the navigation and menu listeners, show the overlay
 * (with a circular reveal when the user started it) and notify an activity that implements
 * ActivityCallback. Otherwise the overlay is removed at once. finish fades the overlay out, clears
 * the toolbar and tells both listeners that the mode ended. Afterwards every field is null, so the
 * public methods do nothing or return null.
 */
package com.evtatec.calculator.history;

import android.animation.Animator;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.evtatec.android.util.AnimatableKtxKt;
import com.evtatec.calculator.R;

public class SelectionMode {

  /**
   * These are non-null only between a successful start and destroy; every public method treats a
   * null mToolbar as "no longer active".
   */
  private View mSelectionRootView;
  private Activity mActivity;
  private Toolbar mToolbar;
  private Callback mCallback;

  private SelectionMode(Activity activity, @LayoutRes int layoutRes, @NonNull ViewGroup parent, boolean byUser, Callback callback) {
    mActivity = activity;
    // Inflated without a root, so addView attaches it with the parent's default layout params.
    View selectionRootView = LayoutInflater.from(activity).inflate(layoutRes, null);
    parent.addView(selectionRootView);
    mSelectionRootView = selectionRootView;
    mCallback = callback;

    mToolbar = mSelectionRootView.findViewById(R.id.selection_mode_toolbar);
    Menu menu = mToolbar.getMenu();
    // A missing callback counts as a refusal, so no selection mode can start without one.
    boolean createSelectionModeResult = mCallback != null ? mCallback.onCreateSelectionMode(this, menu) : false;
    if (createSelectionModeResult) {

      mToolbar.setNavigationOnClickListener(v -> finish());

      // Clicks report false once destroy has cleared the callback.
      mToolbar.setOnMenuItemClickListener(item -> mCallback != null && mCallback.onSelectionItemClicked(SelectionMode.this, item));

      if(byUser){
        // A user start gets the animated close-to-back icon; a programmatic start gets the static
        // back arrow.
        AnimatableKtxKt.setNavigationIcon(mToolbar, R.drawable.nav_close_to_back_avd, true);
      }else{
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
      }
      mToolbar.setNavigationContentDescription(android.R.string.cancel);

      if (byUser) {
        // ripple animation for selection mode appearance
        int radius = (int) Math.hypot(parent.getMeasuredWidth(), parent.getMeasuredHeight());
        // The reveal grows from the parent's bottom-left corner; the diagonal as radius covers
        // the whole view from that corner.
        Animator animator = ViewAnimationUtils.createCircularReveal(mSelectionRootView, 0, parent.getBottom(), 0, radius);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(activity.getResources().getInteger(R.integer.selection_mode_ripple_duration));
        // Made visible just before start, so the reveal shows from its first frame.
        mSelectionRootView.setVisibility(View.VISIBLE);
        animator.start();
      }else{
        mSelectionRootView.setVisibility(View.VISIBLE);
      }

      if(mActivity instanceof ActivityCallback){
        ((ActivityCallback)mActivity).onSelectionModeStarted(this);
      }
    } else {
      // A refused start removes the view with no animation and notifies neither listener, because
      // the mode never started.
      destroy(false);
    }
  }

  public static SelectionMode startSelectionMode(Activity activity, @LayoutRes int layoutRes, @NonNull ViewGroup parent, boolean byUser, Callback callback) {
    return new SelectionMode(activity, layoutRes, parent, byUser, callback);
  }

  /**
   * Lets the callback refresh the menu; it does nothing after destroy.
   */
  public void invalidate() {
    if (mCallback != null && mToolbar != null) {
      mCallback.onPrepareSelectionMode(SelectionMode.this, mToolbar.getMenu());
    }
  }

  public void setTitle(String title) {
    if (mToolbar != null) {
      mToolbar.setTitle(title);
    }
  }

  public void setSubtitle(String subtitle) {
    if (mToolbar != null) {
      mToolbar.setSubtitle(subtitle);
    }
  }

  public Menu getMenu() {
    return mToolbar != null ? mToolbar.getMenu() : null;
  }

  public MenuInflater getMenuInflater() {
    return mActivity != null ? mActivity.getMenuInflater() : null;
  }

  /**
   * The public exit always animates and notifies both listeners.
   */
  public void finish() {
    destroy(true);
  }

  private void destroy(boolean animate) {
    // Because mToolbar is nulled below, a second finish call does nothing.
    if (mToolbar != null) {
      mToolbar.setNavigationIcon(R.drawable.nav_back_to_close_avd);

      View selectionRootView = mSelectionRootView;
      // The view and its parent are captured now, because the fade's end listener runs after the
      // fields are cleared.
      ViewGroup viewGroup = (ViewGroup) selectionRootView.getParent();
      if (animate) {
        // fade-out animation

        AnimatableKtxKt.setNavigationIcon(mToolbar, R.drawable.nav_back_to_close_avd, true);

        int alphaDuration = mActivity.getResources().getInteger(R.integer.selection_mode_fade_out_duration);
        AlphaAnimation fadeOut = new AlphaAnimation(1.f, 0.f);
        fadeOut.setDuration(alphaDuration);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Removal from the parent waits until the fade has finished.
            animation.setAnimationListener(null);
            viewGroup.removeView(selectionRootView);
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }
        });

        // The view is marked GONE at once, while its removal still waits for the fade's end
        // callback.
        selectionRootView.setAlpha(1.f);
        selectionRootView.startAnimation(fadeOut);
        selectionRootView.setVisibility(View.GONE);
      } else {
        viewGroup.removeView(selectionRootView);
      }

      mSelectionRootView = null;

      // Clearing the menu and listeners leaves the toolbar without references back to this
      // instance.
      mToolbar.getMenu().clear();
      mToolbar.setNavigationOnClickListener(null);
      mToolbar.setOnMenuItemClickListener(null);
      mToolbar = null;

      // Only the finish path notifies, so a refused start stays silent.
      if (animate) {
        if (mCallback != null) {
          mCallback.onDestroyActionMode(SelectionMode.this);
        }

        if(mActivity instanceof ActivityCallback){
          ((ActivityCallback)mActivity).onSelectionModeExited(this);
        }
      }
      mCallback = null;
      mActivity = null;
    }
  }

  /**
   * onCreateSelectionMode decides whether the mode starts; onSelectionItemClicked's result becomes
   * the toolbar's click result; invalidate ignores the result of onPrepareSelectionMode.
   */
  public interface Callback {
    boolean onCreateSelectionMode(SelectionMode selectionMode, Menu menu);
    void onDestroyActionMode(SelectionMode selectionMode);
    boolean onSelectionItemClicked(SelectionMode selectionMode, MenuItem item);
    boolean onPrepareSelectionMode(SelectionMode selectionMode, Menu menu);
  }

  /**
   * An optional interface the host activity can implement to hear when a mode starts and exits.
   */
  public interface ActivityCallback {
    void onSelectionModeStarted(SelectionMode selectionMode);
    void onSelectionModeExited(SelectionMode selectionMode);
  }
}
