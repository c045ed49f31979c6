/*
 * Controls an action bar with two text buttons, all found in the activity by id. hide drops both
 * click handlers, slides the bar down by its height over 350 ms, then collapses it to zero height
 * through a handler post timed to the end of the animation. show cancels any pending collapse,
 * restores wrap-content height, waits for the next layout to learn the height, and slides the bar
 * up into place. The handler is the state shared between the two: show relies on it to cancel a
 * collapse that hide has posted. shake moves the bar down and back a few times without changing
 * its layout.
 */
package app.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;

import res.IdRes;

public class SlidingActionBar {
    private final AccelerateDecelerateInterpolator interpolator = new AccelerateDecelerateInterpolator();
    private final LinearLayout container;
    private final TextView firstButton;
    private final TextView secondButton;
    /**
     * The handler is bound to the looper of the constructing thread, so the collapse runs there;
     * construct this on the UI thread.
     */
    private final Handler handler = new Handler();

    public SlidingActionBar(Activity activity) {
        this.container = (LinearLayout) activity.findViewById(IdRes.action_bar);
        this.firstButton = (TextView) activity.findViewById(IdRes.action_bar_first_button);
        this.secondButton = (TextView) activity.findViewById(IdRes.action_bar_second_button);
    }

    public void hide() {
        // Taps during and after the slide-out do nothing. setFirstButton and setSecondButton must
        // be called again after show to reattach handlers.
        this.firstButton.setOnClickListener(null);
        this.secondButton.setOnClickListener(null);
        // The animation does not fill after, so the bar would jump back when it ends. The collapse
        // posted for the same 350 ms removes it from view at that moment.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.container.getHeight());
        translateAnimation.setDuration(350L);
        translateAnimation.setInterpolator(this.interpolator);
        this.container.startAnimation(translateAnimation);
        // Collapse the bar once the slide-out animation has finished.
        this.handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SlidingActionBar.this.collapseLayout();
            }
        }, 350L);
    }

    public void setFirstButton(int textResId, View.OnClickListener onClickListener) {
        this.firstButton.setText(textResId);
        this.firstButton.setOnClickListener(onClickListener);
    }

    public void setSecondButton(int textResId, View.OnClickListener onClickListener) {
        this.secondButton.setText(textResId);
        this.secondButton.setOnClickListener(onClickListener);
    }

    public void shake() {
        // Moves down half the height and back. REVERSE repeats backwards, so four 116 ms legs (464
        // ms) end where they started.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, this.container.getHeight() / 2);
        // The height is halved by integer division, so a 101 px bar moves 50 px.
        translateAnimation.setDuration(116L);
        translateAnimation.setInterpolator(this.interpolator);
        translateAnimation.setRepeatMode(Animation.REVERSE);
        translateAnimation.setRepeatCount(3);
        this.container.startAnimation(translateAnimation);
    }

    public void show() {
        // A collapse still pending from a hide() less than 350 ms ago would undo this show.
        this.handler.removeCallbacksAndMessages(null);
        ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
        // This undoes the zero height set by collapseLayout.
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        this.container.setLayoutParams(layoutParams);
        // The height is only known after the next layout pass.
        this.container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Starts one bar height below the laid-out position and ends exactly at it.
                TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, SlidingActionBar.this.container.getHeight(), 0.0f);
                translateAnimation.setDuration(350L);
                translateAnimation.setInterpolator(SlidingActionBar.this.interpolator);
                SlidingActionBar.this.container.startAnimation(translateAnimation);
                // The listener is removed on the first call so the slide runs once per show;
                // otherwise every later layout would restart it. Only the older method name exists
                // before API 16.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    SlidingActionBar.this.container.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    SlidingActionBar.this.container.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        });
    }

    /**
     * Zero height frees the bar's space in its parent until show sets wrap-content again.
     */
    private void collapseLayout() {
        ViewGroup.LayoutParams layoutParams = this.container.getLayoutParams();
        layoutParams.height = 0;
        this.container.setLayoutParams(layoutParams);
    }
}
