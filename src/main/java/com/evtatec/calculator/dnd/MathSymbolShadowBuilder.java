/*
 * Builds an animated drag shadow: a bitmap over a background drawable, plus a round positive or
 * negative feedback icon at its top-left corner. setShadowMetrics supplies the lift-size rectangle
 * and touch offset, and onProvideShadowMetrics turns them into a lift rect and a larger drag rect
 * inside one shadow canvas. updateDragShadow starts animators that change the paint alpha,
 * mCurrentRect and the feedback size, and asks the framework to redraw on each frame, which calls
 * onDrawShadow. resetDragShadow returns the builder to its invisible starting state so it can
 * serve another drag.
 */
package com.evtatec.calculator.dnd;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.RectEvaluator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;

import com.evtatec.calculator.R;

public class MathSymbolShadowBuilder extends View.DragShadowBuilder
{
  /**
   * Its alpha is the opacity of the whole shadow layer in onDrawShadow; at 0 nothing is visible
   * until the lift fade runs.
   */
  private final Paint mPaint = new Paint();
  private final int mAnimDuration;
  private final Drawable mPositiveFeedbackDrawable;
  private final Drawable mNegativeFeedbackDrawable;
  private final int mFeedbackSizeMax;
  /**
   * Current icon diameter, scaled from 0 to mFeedbackSizeMax along with the feedback alpha.
   */
  private int mFeedbackSize;
  private final Paint mFeedbackBackgroundPaint;
  /**
   * Set only in onDrawShadow while feedback is not NONE, so it keeps the last icon and that icon
   * can fade out.
   */
  private Drawable mCurrentFeedbackDrawable;
  private Bitmap mDragShadowBitmap;
  private Rect mLiftBitmapRect;
  private Rect mDragBitmapRect;
  /**
   * The rect drawn now: the lift rect, the drag rect, or a frame of the size animation.
   */
  private Rect mCurrentRect;
  private Rect mBitmapRect;
  /**
   * Lift size from setShadowMetrics: left/top is the touch offset inside the shadow, width/height
   * its size.
   */
  private RectF mLiftShadowMetrics;
  private RectF mDragShadowMetrics;
  private final int mDragShadowHeight;
  private ObjectAnimator mAnim;
  private ObjectAnimator mAlphaAnim;
  private ObjectAnimator mFeedBackAnimator;
  private View mBackgroundView;
  private Size mTargetSize;
  private Feedback mFeedbackState;
  private final Drawable mBackgroundDrawable;
  private boolean mOlderAndroidVersion;

  public enum Size
  {
    LIFT,
    DRAG,
  }

  public enum Feedback
  {
    POSITIVE,
    NEGATIVE,
    NONE,
  }

  MathSymbolShadowBuilder(Context context)
  {
    mPaint.setColor(Color.WHITE);
    mPaint.setAntiAlias(true);
    mPaint.setStrokeWidth(1.0f);
    mPaint.setAlpha(0);

    final Resources res = context.getResources();
    Resources.Theme theme = context.getTheme();
    mAnimDuration = res.getInteger(R.integer.dnd_animation_duration);

    mPositiveFeedbackDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_add, theme);
    // SRC_IN keeps the icon's shape and replaces its colour with the tint.
    mPositiveFeedbackDrawable.setTint(ResourcesCompat.getColor(res, R.color.dnd_positive_feedback_color, theme));
    mPositiveFeedbackDrawable.setTintMode(PorterDuff.Mode.SRC_IN);

    mNegativeFeedbackDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_dnd_negative_feedback, theme);
    mNegativeFeedbackDrawable.setTintMode(PorterDuff.Mode.SRC_IN);

    mFeedbackSizeMax = res.getDimensionPixelSize(R.dimen.dnd_feedback_size);
    mFeedbackSize = 0;
    mFeedbackBackgroundPaint = new Paint();
    mFeedbackBackgroundPaint.setColor(Color.WHITE);
    mFeedbackBackgroundPaint.setAntiAlias(true);
    mFeedbackBackgroundPaint.setStrokeWidth(1.0f);

    mLiftBitmapRect = new Rect();
    mDragBitmapRect = new Rect();
    mCurrentRect = new Rect();
    mBitmapRect = new Rect();

    mLiftShadowMetrics = new RectF();
    mDragShadowMetrics = new RectF();
    mDragShadowHeight = res.getDimensionPixelSize(R.dimen.dnd_big_shadow_height);
    // Never attached to a window; it is laid out and drawn by hand in onDrawShadow to paint the
    // background drawable.
    mBackgroundView = new View(context);
    mBackgroundDrawable = ResourcesCompat.getDrawable(res, R.drawable.drag_shadow_background, theme);
    mBackgroundView.setBackground(mBackgroundDrawable);
  }

  public void updateDragShadow(final View view, final Size targetSize, Feedback feedbackState)
  {
    // Only a change to or from NONE fades the icon; a POSITIVE/NEGATIVE swap just changes the icon
    // chosen in onDrawShadow.
    if (feedbackState != mFeedbackState)
    {
      if (mFeedbackState == Feedback.NONE || feedbackState == Feedback.NONE)
      {
        // A fade in progress is reversed toward its previous value instead of starting a second
        // one.
        if (mFeedBackAnimator != null && (mFeedBackAnimator.isRunning() || mFeedBackAnimator.isStarted()))
        {
          mFeedBackAnimator.reverse();
        }
        else
        {
          // With a single value, the animator reads its start from the drawable's current alpha.
          int leaveValue = feedbackState == Feedback.NONE ? 0 : 255;
          PropertyValuesHolder alphaBackgroundValue = PropertyValuesHolder.ofInt("alpha", leaveValue);
          mFeedBackAnimator = ObjectAnimator.ofPropertyValuesHolder(mCurrentFeedbackDrawable,
              alphaBackgroundValue);
          mFeedBackAnimator.setTarget(mCurrentFeedbackDrawable);
          mFeedBackAnimator.setDuration(mAnimDuration);
          mFeedBackAnimator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            mPositiveFeedbackDrawable.setAlpha(value);
            mNegativeFeedbackDrawable.setAlpha(value);
            mFeedbackBackgroundPaint.setAlpha(value);
            // Example: max 48 px and alpha 128 give 48 / 255 * 128 ≈ 24.09, so 24 px.
            mFeedbackSize = (int) (mFeedbackSizeMax / 255.0f * value);
            ViewCompat.updateDragShadow(view, MathSymbolShadowBuilder.this);
          });
          mFeedBackAnimator.start();
        }
      }
    }
    mFeedbackState = feedbackState;

    if (targetSize == Size.LIFT)
    {
      // Lift jumps straight to the lift rect and only fades in.
      mCurrentRect = mLiftBitmapRect;
      if (mAlphaAnim == null || !mAlphaAnim.isRunning() || !mAlphaAnim.isStarted())
      {
        // Fades from the current paint alpha to full; from alpha 0 the whole shadow fades in.
        mAlphaAnim = ObjectAnimator.ofFloat(mBackgroundView, View.ALPHA, mPaint.getAlpha() / 255.0f,
            1.0f);
        mAlphaAnim.addUpdateListener(animation -> {
          float curValue = (float) animation.getAnimatedValue();
          mPaint.setAlpha((int) (curValue * 255.0f));
          ViewCompat.updateDragShadow(view, MathSymbolShadowBuilder.this);
        });
        mAlphaAnim.setDuration(mAnimDuration);
        mAlphaAnim.start();
      }
    }
    else if (mTargetSize != targetSize)
    {
      // Stops a size animation in progress and forces full opacity before the new one starts.
      if (mAnim != null && (mAnim.isStarted() || mAnim.isRunning()))
      {
        cancelAnimator(mAlphaAnim);
        mPaint.setAlpha(255);
        cancelAnimator(mAnim);
      }
      // The update listener assigns each interpolated rect to mCurrentRect; the no-argument
      // RectEvaluator returns a new Rect per frame, so the lift rect it starts from is left
      // unchanged.
      mAnim = ObjectAnimator.ofObject(mCurrentRect, "", new RectEvaluator(), mCurrentRect,
          mDragBitmapRect);

      mAnim.setDuration(mAnimDuration);
      mAnim.addUpdateListener(animation -> {
        mCurrentRect = (Rect) animation.getAnimatedValue();
        ViewCompat.updateDragShadow(view, MathSymbolShadowBuilder.this);
      });
      mAnim.start();
    }
    else
    {
      // Same size as before: just redraw so a feedback change shows.
      ViewCompat.updateDragShadow(view, this);
    }
    mTargetSize = targetSize;
  }

  @Override
  public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint)
  {
    final float left = mLiftShadowMetrics.left;
    final float top = mLiftShadowMetrics.top;
    final float width = mLiftShadowMetrics.width();
    final float height = mLiftShadowMetrics.height();

    // Scales the width to the drag height, keeping the aspect ratio; the max with 1 avoids
    // division by zero for empty metrics.
    final float bigShadowWidth = mDragShadowHeight * width / Math.max(height, 1.0f);

    float shadowBackgroundWidth = Math.max(width, bigShadowWidth);
    float shadowBackgroundHeight = Math.max(height, mDragShadowHeight);

    // Leave room for the feedback icon on both sides
    outShadowSize.set(
        (int) (mFeedbackSizeMax * 2 + shadowBackgroundWidth
            + (shadowBackgroundWidth - left)),
        (int) (mFeedbackSizeMax * 2 + shadowBackgroundHeight
            + (shadowBackgroundHeight - top)));

    // Centres the lift rect: with the example, origin (185, 105) and lift rect (185, 105, 285,
    // 155).
    final float originLeft = outShadowSize.x / 2.0f - width / 2.0f;
    final float originTop = outShadowSize.y / 2.0f - height / 2.0f;

    mLiftBitmapRect.set((int) originLeft, (int) originTop, (int) (originLeft + width),
        (int) (originTop + height));

    // The touch point keeps its offset inside the lift rect; in the example (195, 125).
    outShadowTouchPoint.set((int) (originLeft + left), (int) (originTop + top));

    // Scales the touch offset to drag size; in the example (20, 40).
    float bigShadowOffsetX = left / Math.max(width, 1.0f) * bigShadowWidth;
    float bigShadowOffsetY = top / Math.max(height, 1.0f) * mDragShadowHeight;

    // Stores the scaled offset in left/top and the scaled width and height in right/bottom.
    mDragShadowMetrics.set(bigShadowOffsetX, bigShadowOffsetY, bigShadowWidth, mDragShadowHeight);

    // Anchors the drag rect on the same touch point; in the example (175, 85, 375, 185).
    float bigShadowLeft = outShadowTouchPoint.x - bigShadowOffsetX;
    float bigShadowTop = outShadowTouchPoint.y - bigShadowOffsetY;

    mDragBitmapRect.set((int) bigShadowLeft, (int) bigShadowTop, (int) (bigShadowLeft + bigShadowWidth),
        (int) (bigShadowTop + mDragShadowHeight));

    // Before API 24 the shadow is shown directly at drag size, without feedback
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
    {
      mOlderAndroidVersion = true;
      mCurrentRect = mDragBitmapRect;
      mPaint.setAlpha(255);
    }
  }

  @Override
  public void onDrawShadow(Canvas canvas)
  {
    // Draws everything into a layer at the paint's alpha, so the background, bitmap and icon fade
    // together.
    int layerSaveCount = canvas.saveLayerAlpha(0, 0, canvas.getWidth(), canvas.getHeight(), mPaint.getAlpha(),
        Canvas.ALL_SAVE_FLAG);

    int right = mCurrentRect.right;
    int left = mCurrentRect.left;
    int top = mCurrentRect.top;
    int bottom = mCurrentRect.bottom;

    // The background extends a quarter of the drawable's intrinsic width beyond each side; an
    // intrinsic width of 40 gives 10 px.
    float backgroundMargin = mBackgroundDrawable.getIntrinsicWidth() * 0.25f;
    canvas.save();
    // View.draw paints at the view's own origin, so the canvas is shifted to the background's
    // top-left.
    canvas.translate(left - backgroundMargin, top - backgroundMargin);

    mBackgroundView.layout((int) (left - backgroundMargin), (int) (top - backgroundMargin), (int) (right + backgroundMargin),
        (int) (bottom + backgroundMargin));

    mBackgroundView.draw(canvas);
    canvas.restore();

    if (mDragShadowBitmap != null)
    {
      mBitmapRect.set(left, top, right, bottom);
      // A filled rect behind the bitmap, in the paint's white.
      canvas.drawRect(mBitmapRect, mPaint);
      canvas.drawBitmap(mDragShadowBitmap, null, mBitmapRect, mPaint);
    }

    if (!mOlderAndroidVersion)
    {
      // The icon is centred a third of the margin up and left of the rect's top-left corner.
      float iconShift = backgroundMargin / 3;
      float feedbackLeft = left - iconShift - mFeedbackSize / 2.0f;
      float feedbackRight = feedbackLeft + mFeedbackSize;
      float feedbackTop = top - iconShift - mFeedbackSize / 2.0f;
      float feedbackBottom = feedbackTop + mFeedbackSize;

      // The white disk is inset 10 px on each side, so it sits inside the icon's bounds.
      canvas.drawArc(feedbackLeft + 10.0f, feedbackTop + 10.0f,
          feedbackRight - 10.0f, feedbackBottom - 10.0f, 0.0f, 360.0f, true, mFeedbackBackgroundPaint);

      if (mFeedbackState != Feedback.NONE)
      {
        mCurrentFeedbackDrawable =
            (mFeedbackState == Feedback.POSITIVE)
                ? mPositiveFeedbackDrawable
                : mNegativeFeedbackDrawable;
      }
      mCurrentFeedbackDrawable.setBounds((int) feedbackLeft, (int) feedbackTop,
          (int) feedbackRight, (int) feedbackBottom);
      mCurrentFeedbackDrawable.draw(canvas);
    }
    canvas.restoreToCount(layerSaveCount);
  }

  /**
   * Recycles the bitmap held before, so a caller must not use that bitmap after replacing it.
   */
  public void setDragShadowBitmap(Bitmap dragShadowBitmap)
  {
    if (mDragShadowBitmap != null && !mDragShadowBitmap.isRecycled())
    {
      mDragShadowBitmap.recycle();
    }
    mDragShadowBitmap = dragShadowBitmap;
  }

  /**
   * Accepts null and cancels only an animator that has started or is running; a cancelled animator
   * leaves its fields at their last values.
   */
  private static void cancelAnimator(Animator animator)
  {
    if (animator != null)
    {
      animator.removeAllListeners();
      if (animator.isRunning() || animator.isStarted())
      {
        animator.cancel();
      }
    }
  }

  /**
   * Hides the shadow and stops all animations so the next drag starts invisible with no feedback
   * icon.
   */
  public void resetDragShadow()
  {
    // unlink internal bitmap
    setDragShadowBitmap(null);
    mPaint.setAlpha(0);
    cancelAnimator(mAnim);
    cancelAnimator(mAlphaAnim);
    // Before API 24 the feedback is never drawn, so it needs no reset.
    if (!mOlderAndroidVersion)
    {
      cancelAnimator(mFeedBackAnimator);
      mFeedbackSize = 0;
      if (mCurrentFeedbackDrawable != null)
      {
        mCurrentFeedbackDrawable.setAlpha(0);
        mCurrentFeedbackDrawable.setBounds(0, 0, 0, 0);
      }
    }
    if (mLiftShadowMetrics != null)
    {
      // Empties the caller's RectF, since setShadowMetrics keeps the reference rather than a copy.
      mLiftShadowMetrics.setEmpty();
    }
  }

  /**
   * Must be called before the framework requests metrics; an empty rect gives a zero-size lift
   * rect.
   */
  public void setShadowMetrics(RectF shadowMetrics)
  {
    mLiftShadowMetrics = shadowMetrics;
  }

  public RectF getShadowMetrics(Size size)
  {
    // The drag values exist only after onProvideShadowMetrics has run.
    return size == Size.DRAG ? mDragShadowMetrics : mLiftShadowMetrics;
  }
}
