/*
 * Turns touches on one view into taps and swipe-to-dismiss gestures. A down records the raw start
 * point and, when a swipe callback exists, starts a velocity tracker. Moves past the touch slop
 * mark a swipe: they drag and fade the view, keep the parent and the view itself from handling the
 * gesture, and post onMove once. An up dismisses by distance or fling, animating the view out and
 * collapsing its height before posting onDismiss; otherwise it springs the view back and posts
 * onCancel, or reports a tap inside the slop-grown bounds. Gesture state lives in fields and is
 * cleared on up and cancel.
 */
package com.elvovia.ad;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

class TouchHandler implements View.OnTouchListener {
    /**
     * Called synchronously from onTouch on an up event, with coordinates local to the view.
     */
    interface TapCallback {
        void onTap(float x, float y);
    }

    /**
     * Each method is posted to the main looper rather than called directly: onMove once per swipe,
     * onCancel after the view springs back, and onDismiss after the collapse animation.
     */
    interface SwipeCallback {
        void onMove();
        void onCancel();
        void onDismiss();
    }

    private static final String TAG = TouchHandler.class.getName();

    final View view;
    Object token;
    @Nullable
    private final TapCallback tapCallback;
    @Nullable
    final SwipeCallback swipeCallback;
    /**
     * Bound to the main looper, so swipe callbacks run on the main thread in a later message.
     */
    final Handler handler;

    private final int touchSlop;
    private final int minFlingVelocity;
    private final int maxFlingVelocity;
    private final long animationDuration;
    private float downX;
    private float downY;
    private VelocityTracker velocityTracker;
    /**
     * Last drag displacement; onTouch adds it to each incoming event's local coordinates to offset
     * the view's own movement.
     */
    private float deltaX;
    private float deltaY;
    private boolean swiping;
    /**
     * Starts at 1 so the first event reads the real size; any value below 2 is read again, which
     * covers a view not yet laid out.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Drag distance clamped to plus or minus touchSlop and subtracted from the translation, so the
     * view does not jump by the slop when a swipe starts.
     */
    private int offsetX;
    private int offsetY;

    public TouchHandler(View view, TapCallback tapCallback, SwipeCallback swipeCallback) {
        this.viewWidth = 1;
        this.viewHeight = 1;
        ViewConfiguration viewConfiguration = ViewConfiguration.get(view.getContext());
        Resources resources = view.getContext().getResources();
        this.touchSlop = viewConfiguration.getScaledTouchSlop();
        // Sixteen times the system minimum, so only a fast flick counts as a fling dismiss.
        this.minFlingVelocity = viewConfiguration.getScaledMinimumFlingVelocity()* 16;
        this.maxFlingVelocity = viewConfiguration.getScaledMaximumFlingVelocity();
        // Duration in milliseconds used for every animation in this class.
        this.animationDuration = resources.getInteger(android.R.integer.config_shortAnimTime);

        this.view = view;
        this.token = null;
        this.tapCallback = tapCallback;
        this.swipeCallback = swipeCallback;
        this.handler = new Handler(Looper.getMainLooper());
    }

    // returns consumed or not.
    @Override
    public boolean onTouch(final View v, MotionEvent e) {
            // Applied before anything reads the event, so the tap bounds test on up uses the
            // shifted coordinates.
            e.offsetLocation(this.deltaX, this.deltaY);
            if (this.viewWidth < 2) {
                this.viewWidth = this.view.getWidth();
            }

            if (this.viewHeight < 2) {
                this.viewHeight = this.view.getHeight();
            }

            boolean consumed = false;
            // Masked actions 0 to 3 are ACTION_DOWN, ACTION_UP, ACTION_MOVE and ACTION_CANCEL;
            // other actions, such as pointer down or up, return false.
            switch (e.getActionMasked()) {
                case 0:
                    this.downX = e.getRawX();
                    this.downY = e.getRawY();
                    // The tracker exists only when swiping is possible; up, move and cancel check
                    // for it before any swipe work.
                    if (this.swipeCallback != null) {
                        this.velocityTracker = VelocityTracker.obtain();
                        this.velocityTracker.addMovement(e);
                    }
                    break;
                case 1:
                    float x = e.getX();
                    float y = e.getY();
                    if (this.swipeCallback != null && this.velocityTracker != null) {

                        // Raw screen deltas, unaffected by the view's translation, measure the
                        // whole drag since down.
                        float dX = e.getRawX() - this.downX;
                        float dY = e.getRawY() - this.downY;
                        this.velocityTracker.addMovement(e);
                        // The 1000 unit gives pixels per second, the unit of the fling limits.
                        this.velocityTracker.computeCurrentVelocity(1000);
                        float xVelocity = this.velocityTracker.getXVelocity();
                        float yVelocity = this.velocityTracker.getYVelocity();
                        float absVelocityX = Math.abs(xVelocity);
                        float absVelocityY = Math.abs(yVelocity);
                        boolean dismiss = false;
                        // Distance rule: moving more than half the size on either axis dismisses.
                        // With width 300 the limit is 150 after integer division, so dX of -160
                        // dismisses.
                        if (Math.abs(dX) > (float)(this.viewWidth/ 2) && this.swiping) {
                            dismiss = true;
                        }

                        if (Math.abs(dY) > (float)(this.viewHeight / 2) && this.swiping) {
                            dismiss = true;
                        }

                        // The fling rule needs both axis speeds inside the min and max limits. It
                        // then dismisses if the horizontal speed points the same way as dX, or the
                        // vertical speed the same way as dY; dX of -40 with xVelocity of -3000
                        // qualifies.
                        if (!dismiss && (float)this.minFlingVelocity <= absVelocityX && absVelocityX <= (float)this.maxFlingVelocity && (float)this.minFlingVelocity <= absVelocityY && absVelocityY <= (float)this.maxFlingVelocity && this.swiping) {
                            // == binds looser than <, so each line compares two sign tests.
                            dismiss = xVelocity < 0.0F == dX < 0.0F;
                            dismiss = dismiss || yVelocity < 0.0F == dY < 0.0F;
                        }

                        if (dismiss) {
                            // Slides the view to twice its drag and fades it out; the end listener
                            // then collapses its height.
                            this.view.animate().translationX(dX * 2).translationY(dY * 2).alpha(0.0F).setDuration(this.animationDuration).setListener(new AnimatorListenerAdapter() {
                                public final void onAnimationEnd(Animator animator) {
                                    if (swipeCallback != null) {
                                        final ViewGroup.LayoutParams lp = view.getLayoutParams();
                                        final int finalHeight = view.getHeight();
                                        // Shrinks the layout height from its current value to 1
                                        // pixel over the same duration; the update listener writes
                                        // each value into the layout params.
                                        ValueAnimator valueAnimator = ValueAnimator.ofInt(finalHeight, 1).setDuration(animationDuration);
                                        valueAnimator.addListener(new AnimatorListenerAdapter() {
                                            public final void onAnimationEnd(Animator animator) {
                                                // Alpha, translation and height are restored before
                                                // onDismiss is posted, so the view is back in its
                                                // resting state when the callback runs.
                                                view.setAlpha(1.0F);
                                                view.setTranslationX(0.0F);
                                                view.setTranslationY(0.0F);
                                                lp.height = finalHeight;
                                                view.setLayoutParams(lp);
                                                handler.post(new Runnable() {
                                                    public final void run() {
                                                        swipeCallback.onDismiss();
                                                    }
                                                });
                                            }
                                        });
                                        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                            public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                                                lp.height = ((Integer)valueAnimator.getAnimatedValue()).intValue();
                                                view.setLayoutParams(lp);
                                            }
                                        });
                                        valueAnimator.start();
                                    }

                                }
                            });
                            // Setting consumed here keeps the tap check below from firing.
                            consumed = true;
                        } else if (this.swiping) {
                            // A swipe that met neither rule springs back to rest and posts
                            // onCancel once the animation ends.
                            this.view.animate().translationX(0.0F).translationY(0.0F).alpha(1.0F).setDuration(this.animationDuration).setListener(new AnimatorListenerAdapter() {
                                public final void onAnimationEnd(Animator animator) {
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            swipeCallback.onCancel();
                                        }
                                    });
                                }
                            });
                            consumed = true;
                        }

                        // Released on every up that had a tracker, whether or not a swipe
                        // happened.
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                    }

                    // A tap needs an unconsumed up inside the view's bounds grown by touchSlop on
                    // each side; with slop 16 and width 300, x from -16 to 316 passes. A drag that
                    // never crossed the slop still counts as a tap.
                    if (!consumed && this.tapCallback != null && (float)(-this.touchSlop) <= x && x <= (float)(this.viewWidth + this.touchSlop) && (float)(-this.touchSlop) <= y && y <= (float)(this.viewHeight + this.touchSlop)) {
                        this.tapCallback.onTap(x, y);
                        consumed = true;
                    }

                    // Clearing delta stops the next gesture's events from being shifted.
                    this.deltaX = 0.0F;
                    this.deltaY = 0.0F;
                    this.downX = 0.0F;
                    this.downY = 0.0F;
                    this.swiping = false;
                    break;
                case 2:
                    if (this.swipeCallback != null && this.velocityTracker != null) {
                        // Saved so onMove is posted only on the move where swiping first turns on.
                        boolean hasSwipedPreviously = this.swiping;
                        this.velocityTracker.addMovement(e);
                        float dX = e.getRawX() - this.downX;
                        float dY = e.getRawY() - this.downY;
                        // Either axis past touchSlop starts the swipe, and this branch runs again
                        // on every later move that is past the slop.
                        if (Math.abs(dX) > (float)this.touchSlop || Math.abs(dY) > (float)this.touchSlop) {
                            this.swiping = true;
                            // Example: slop 16, dX 40 and dY 5 give offsets 16 and 5, so the
                            // translation is 24 and 0.
                            this.offsetX = (int) Math.max((float)(-this.touchSlop), Math.min((float)this.touchSlop, dX));
                            this.offsetY = (int) Math.max((float)(-this.touchSlop), Math.min((float)this.touchSlop, dY));
                            // Keeps the parent, such as a scrolling container, from taking the
                            // rest of the gesture.
                            this.view.getParent().requestDisallowInterceptTouchEvent(true);
                            // cancel the view's own touch handling once a swipe starts
                            MotionEvent cancelEvent = MotionEvent.obtain(e);
                            // ACTION_CANCEL, with the pointer index placed in the pointer-index
                            // bits at shift 8.
                            cancelEvent.setAction(MotionEvent.ACTION_CANCEL | e.getActionIndex() << 8);
                            this.view.onTouchEvent(cancelEvent);
                            // The copy comes from MotionEvent's pool, so it is returned right
                            // after use.
                            cancelEvent.recycle();
                        }

                        if (this.swiping) {
                            // Stored so the next event's offsetLocation accounts for the drag.
                            this.deltaX = dX;
                            this.deltaY = dY;
                            this.view.setTranslationX(dX - (float)this.offsetX);
                            this.view.setTranslationY(dY - (float)this.offsetY);
                            // Each axis fades to half opacity at one full view size and to zero at
                            // twice that; width 200 and dX 100 give alphaX 0.75. The view's alpha
                            // is the product of both axes.
                            float alphaX = Math.max(0.0F, Math.min(1.0F, 1.0F - 0.5F * Math.abs(dX) / (float)this.viewWidth));
                            float alphaY = Math.max(0.0F, Math.min(1.0F, 1.0F - 0.5F * Math.abs(dY) / (float)this.viewHeight));
                            this.view.setAlpha(alphaX * alphaY);
                            if (!hasSwipedPreviously) {
                                this.handler.post(new Runnable() {
                                    public final void run() {
                                        swipeCallback.onMove();
                                    }
                                });
                            }

                            consumed = true;
                        }
                    }
                    break;
                case 3:
                    // Cancel springs the view back and posts onCancel whether or not a swipe had
                    // started, then clears all gesture state. The event is never consumed.
                    if (this.swipeCallback != null && this.velocityTracker != null) {
                        this.view.animate().translationX(0.0F).translationY(0.0F).alpha(1.0F).setDuration(this.animationDuration).setListener(new AnimatorListenerAdapter() {
                            public final void onAnimationEnd(Animator animator) {
                                handler.post(new Runnable() {
                                    public final void run() {
                                        swipeCallback.onCancel();
                                    }
                                });
                            }
                        });
                        this.velocityTracker.recycle();
                        this.velocityTracker = null;
                        this.deltaX = 0.0F;
                        this.deltaY = 0.0F;
                        this.downX = 0.0F;
                        this.downY = 0.0F;
                        this.swiping = false;
                        consumed = false;
                    }
            }

            return consumed;
    }
}
