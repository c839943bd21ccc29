/*
 * Shows a loading dialog that cannot be cancelled and has a transparent window, with a moving car,
 * a pulsing location pin and rings, road lines that slide across, blinking dots and two lines of
 * text. The constructor builds the dialog, looks up its views and prepares four animator sets
 * once. show() starts the sets and fades the view in; dismiss() cancels them and fades the view
 * out before closing the dialog. The isShowing flag is the shared state: it blocks a second show
 * or dismiss, and the pulse ring listeners restart only while it is true. destroy() closes the
 * dialog at once and drops it.
 */
package com.example.eltaxi_driver;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

public class LoadingDialog {
    
    private Context context;
    private Dialog dialog;
    private View dialogView;
    /**
     * Set true at the start of show() and false at the start of dismiss() and destroy(), so it
     * turns false while the fade-out is still on screen.
     */
    private boolean isShowing = false;
    
    // UI Components
    private ImageView carIcon;
    private ImageView locationPin;
    private View roadLine1, roadLine2, roadLine3, roadLine4;
    private View pulseCycle1, pulseCycle2, pulseCycle3;
    private View dot1, dot2, dot3;
    private TextView loadingText;
    private TextView subText;
    
    // Animators
    private AnimatorSet carAnimationSet;
    private AnimatorSet pulseAnimationSet;
    private AnimatorSet dotsAnimationSet;
    private AnimatorSet roadAnimationSet;
    
    /**
     * The dialog, its views and all animators are built here, once; show() and dismiss() only
     * reuse them.
     */
    public LoadingDialog(Context context) {
        this.context = context;
        createDialog();
    }
    
    private void createDialog() {
        dialog = new Dialog(context);
        // Must run before setContentView, because Android rejects window features requested after
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Inflate the custom layout
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
        // The layout is inflated without a parent, so the root's layout_width and layout_height
        // are ignored; the WRAP_CONTENT window size set below is what sizes the dialog around its
        // content.
        dialog.setContentView(dialogView);
        
        // Configure dialog
        dialog.setCancelable(false);
        // Back presses and outside taps can't close it, so it only closes through dismiss() or
        // destroy(). That keeps the isShowing flag in step with what is on screen.
        dialog.setCanceledOnTouchOutside(false);
        
        Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background leaves only the layout's own drawing visible, so
            // the scale and fade in show() aren't framed by the default dialog background.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        
        // Initialize views
        initViews();
        
        // Setup animations
        setupAnimations();
    }
    
    /**
     * findViewById returns null for an id missing from the layout. Only updateText checks for
     * that; the animator setup and show() use these views directly.
     */
    private void initViews() {
        carIcon = dialogView.findViewById(R.id.carIcon);
        locationPin = dialogView.findViewById(R.id.locationPin);
        roadLine1 = dialogView.findViewById(R.id.roadLine1);
        roadLine2 = dialogView.findViewById(R.id.roadLine2);
        roadLine3 = dialogView.findViewById(R.id.roadLine3);
        roadLine4 = dialogView.findViewById(R.id.roadLine4);
        pulseCycle1 = dialogView.findViewById(R.id.pulseCycle1);
        pulseCycle2 = dialogView.findViewById(R.id.pulseCycle2);
        pulseCycle3 = dialogView.findViewById(R.id.pulseCycle3);
        dot1 = dialogView.findViewById(R.id.dot1);
        dot2 = dialogView.findViewById(R.id.dot2);
        dot3 = dialogView.findViewById(R.id.dot3);
        loadingText = dialogView.findViewById(R.id.loadingText);
        subText = dialogView.findViewById(R.id.subText);
    }
    
    /**
     * Only builds the four sets; nothing runs until show() calls startAnimations.
     */
    private void setupAnimations() {
        setupCarAnimation();
        setupPulseAnimation();
        setupDotsAnimation();
        setupRoadAnimation();
    }
    
    /**
     * The car bounces 8 px up and back every 1000 ms while drifting 10 px right and back every
     * 2000 ms, so the combined motion repeats every 2000 ms. Offsets are in pixels, not dp.
     */
    private void setupCarAnimation() {
        // Car bounce animation
        ObjectAnimator carBounce = ObjectAnimator.ofFloat(carIcon, "translationY", 0f, -8f, 0f);
        carBounce.setDuration(1000);
        carBounce.setRepeatCount(ValueAnimator.INFINITE);
        carBounce.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Car horizontal movement
        ObjectAnimator carMove = ObjectAnimator.ofFloat(carIcon, "translationX", 0f, 10f, 0f);
        carMove.setDuration(2000);
        carMove.setRepeatCount(ValueAnimator.INFINITE);
        carMove.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Both children repeat forever, so this set never ends on its own and only stopAnimations
        // ends it.
        carAnimationSet = new AnimatorSet();
        carAnimationSet.playTogether(carBounce, carMove);
    }
    
    private void setupPulseAnimation() {
        // Location pin pulse
        ObjectAnimator pinPulse = ObjectAnimator.ofFloat(locationPin, "scaleY", 1f, 1.1f, 1f);
        pinPulse.setDuration(800);
        pinPulse.setRepeatCount(ValueAnimator.INFINITE);
        
        // Pulse cycle animations
        ObjectAnimator pulse1ScaleX = ObjectAnimator.ofFloat(pulseCycle1, "scaleX", 1f, 1.8f);
        ObjectAnimator pulse1ScaleY = ObjectAnimator.ofFloat(pulseCycle1, "scaleY", 1f, 1.8f);
        ObjectAnimator pulse1Alpha = ObjectAnimator.ofFloat(pulseCycle1, "alpha", 0.6f, 0f);
        
        ObjectAnimator pulse2ScaleX = ObjectAnimator.ofFloat(pulseCycle2, "scaleX", 1f, 1.6f);
        ObjectAnimator pulse2ScaleY = ObjectAnimator.ofFloat(pulseCycle2, "scaleY", 1f, 1.6f);
        ObjectAnimator pulse2Alpha = ObjectAnimator.ofFloat(pulseCycle2, "alpha", 0.4f, 0f);
        
        ObjectAnimator pulse3ScaleX = ObjectAnimator.ofFloat(pulseCycle3, "scaleX", 1f, 1.4f);
        ObjectAnimator pulse3ScaleY = ObjectAnimator.ofFloat(pulseCycle3, "scaleY", 1f, 1.4f);
        ObjectAnimator pulse3Alpha = ObjectAnimator.ofFloat(pulseCycle3, "alpha", 0.2f, 0f);
        
        AnimatorSet pulse1Set = new AnimatorSet();
        pulse1Set.playTogether(pulse1ScaleX, pulse1ScaleY, pulse1Alpha);
        // AnimatorSet.setDuration overrides its children's durations, so all three ring animators
        // run for 1500 ms.
        pulse1Set.setDuration(1500);
        pulse1Set.setStartDelay(0);
        // The ring animators have no repeat count, so without this listener each ring would grow
        // once and stop.
        setRepeatingAnimator(pulse1Set);
        
        AnimatorSet pulse2Set = new AnimatorSet();
        pulse2Set.playTogether(pulse2ScaleX, pulse2ScaleY, pulse2Alpha);
        pulse2Set.setDuration(1500);
        // The 300 ms steps make the rings start one after another on the first cycle instead of
        // all at once.
        pulse2Set.setStartDelay(300);
        setRepeatingAnimator(pulse2Set);
        
        AnimatorSet pulse3Set = new AnimatorSet();
        pulse3Set.playTogether(pulse3ScaleX, pulse3ScaleY, pulse3Alpha);
        pulse3Set.setDuration(1500);
        pulse3Set.setStartDelay(600);
        setRepeatingAnimator(pulse3Set);
        
        pulseAnimationSet = new AnimatorSet();
        // The pin animator repeats forever, so this parent set keeps running until it is
        // cancelled.
        pulseAnimationSet.playTogether(pinPulse, pulse1Set, pulse2Set, pulse3Set);
    }
    
    private void setupDotsAnimation() {
        // Dot 1
        ObjectAnimator dot1Animator = ObjectAnimator.ofFloat(dot1, "alpha", 0.3f, 1f, 0.3f);
        dot1Animator.setDuration(900);
        dot1Animator.setStartDelay(0);
        dot1Animator.setRepeatCount(ValueAnimator.INFINITE);
        
        // Dot 2
        ObjectAnimator dot2Animator = ObjectAnimator.ofFloat(dot2, "alpha", 0.3f, 1f, 0.3f);
        dot2Animator.setDuration(900);
        // A start delay applies only before the first run and repeats follow back to back, so the
        // 300 ms stagger holds on every cycle.
        dot2Animator.setStartDelay(300);
        dot2Animator.setRepeatCount(ValueAnimator.INFINITE);
        
        // Dot 3
        ObjectAnimator dot3Animator = ObjectAnimator.ofFloat(dot3, "alpha", 0.3f, 1f, 0.3f);
        dot3Animator.setDuration(900);
        dot3Animator.setStartDelay(600);
        dot3Animator.setRepeatCount(ValueAnimator.INFINITE);
        
        dotsAnimationSet = new AnimatorSet();
        dotsAnimationSet.playTogether(dot1Animator, dot2Animator, dot3Animator);
    }
    
    private void setupRoadAnimation() {
        // Road line 1
        ObjectAnimator line1Animator = ObjectAnimator.ofFloat(roadLine1, "translationX", 0f, 200f);
        line1Animator.setDuration(2000);
        line1Animator.setStartDelay(0);
        line1Animator.setRepeatCount(ValueAnimator.INFINITE);
        line1Animator.setInterpolator(new LinearInterpolator());
        
        // Road line 2
        ObjectAnimator line2Animator = ObjectAnimator.ofFloat(roadLine2, "translationX", 0f, 200f);
        line2Animator.setDuration(2000);
        line2Animator.setStartDelay(500);
        line2Animator.setRepeatCount(ValueAnimator.INFINITE);
        line2Animator.setInterpolator(new LinearInterpolator());
        
        // Road line 3
        ObjectAnimator line3Animator = ObjectAnimator.ofFloat(roadLine3, "translationX", 0f, 200f);
        line3Animator.setDuration(2000);
        line3Animator.setStartDelay(1000);
        line3Animator.setRepeatCount(ValueAnimator.INFINITE);
        line3Animator.setInterpolator(new LinearInterpolator());
        
        // Road line 4
        ObjectAnimator line4Animator = ObjectAnimator.ofFloat(roadLine4, "translationX", 0f, 200f);
        line4Animator.setDuration(2000);
        line4Animator.setStartDelay(1500);
        line4Animator.setRepeatCount(ValueAnimator.INFINITE);
        line4Animator.setInterpolator(new LinearInterpolator());
        
        roadAnimationSet = new AnimatorSet();
        roadAnimationSet.playTogether(line1Animator, line2Animator, line3Animator, line4Animator);
    }
    
    /**
     * Used for the pulse ring sets, which AnimatorSet can't repeat by count. Cancelling an
     * AnimatorSet also fires onAnimationEnd, so the isShowing check is what stops the loop once
     * dismiss() or destroy() has cleared the flag.
     */
    private void setRepeatingAnimator(final AnimatorSet animatorSet) {
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {}
            
            @Override
            public void onAnimationEnd(Animator animation) {
                if (isShowing) {
                    animatorSet.start();
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {}
            
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }
    
    public void show() {
        show("در حال پیدا کردن مسیر...", "لطفاً صبر کنید...");
    }
    
    /**
     * Keeps the default second line.
     */
    public void show(String mainText) {
        show(mainText, "لطفاً صبر کنید...");
    }
    
    public void show(String mainText, String subText) {
        // A second call while showing is ignored, including its texts; use updateText to change
        // text on screen.
        if (!isShowing) {
            isShowing = true;
            
            // Set text
            loadingText.setText(mainText);
            this.subText.setText(subText);
            
            // Show dialog
            dialog.show();
            
            // Start animations
            startAnimations();
            
            // Animate dialog appearance
            dialogView.setAlpha(0f);
            // The view starts invisible at 80% size and grows to full size and opacity in 300 ms.
            dialogView.setScaleX(0.8f);
            dialogView.setScaleY(0.8f);
            
            // The view's animator is shared with dismiss(), so its dismiss listener is cleared here
            dialogView.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(300)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(null)
                    .start();
        }
    }
    
    /**
     * Ignored unless show() has run since the last dismiss. isShowing() already returns false
     * during the 200 ms fade-out, while the dialog is still visible.
     */
    public void dismiss() {
        if (isShowing) {
            // Cleared before stopAnimations, so the pulse ring listeners see false when cancelling
            // ends them and don't restart.
            isShowing = false;
            
            // Stop all animations
            stopAnimations();
            
            // Animate dialog disappearance
            dialogView.animate().alpha(0f).scaleX(0.8f).scaleY(0.8f).setDuration(200)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {}
                        
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The dialog closes only once the fade ends. The null check covers
                            // destroy() having run during the fade, and the isShowing check skips
                            // a dialog that is already closed.
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        
                        @Override
                        public void onAnimationCancel(Animator animation) {}
                        
                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    })
                    .start();
        }
    }
    
    /**
     * The same animator sets built in the constructor are reused on every show() and dismiss()
     * cycle.
     */
    private void startAnimations() {
        if (carAnimationSet != null && !carAnimationSet.isRunning()) {
            carAnimationSet.start();
        }
        if (pulseAnimationSet != null && !pulseAnimationSet.isRunning()) {
            pulseAnimationSet.start();
        }
        if (dotsAnimationSet != null && !dotsAnimationSet.isRunning()) {
            dotsAnimationSet.start();
        }
        if (roadAnimationSet != null && !roadAnimationSet.isRunning()) {
            roadAnimationSet.start();
        }
    }
    
    /**
     * cancel leaves each view at whatever offset, scale or alpha it had reached. The next start of
     * an ObjectAnimator sets its property from the first value again.
     */
    private void stopAnimations() {
        if (carAnimationSet != null && carAnimationSet.isRunning()) {
            carAnimationSet.cancel();
        }
        if (pulseAnimationSet != null && pulseAnimationSet.isRunning()) {
            pulseAnimationSet.cancel();
        }
        if (dotsAnimationSet != null && dotsAnimationSet.isRunning()) {
            dotsAnimationSet.cancel();
        }
        if (roadAnimationSet != null && roadAnimationSet.isRunning()) {
            roadAnimationSet.cancel();
        }
    }
    
    /**
     * True only while the flag is set and the dialog is actually on screen, so it is false during
     * the dismiss fade-out and after destroy().
     */
    public boolean isShowing() {
        return isShowing && dialog != null && dialog.isShowing();
    }
    
    /**
     * Changes both lines whether or not the dialog is showing, and unlike show() it skips views
     * that the layout did not provide.
     */
    public void updateText(String mainText, String subText) {
        if (loadingText != null) {
            loadingText.setText(mainText);
        }
        if (this.subText != null) {
            this.subText.setText(subText);
        }
    }
    
    /**
     * Closes the dialog at once, without the fade, and drops it. show() calls dialog.show()
     * without a null check, so this instance must not be shown again afterwards.
     */
    public void destroy() {
        isShowing = false;
        stopAnimations();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
