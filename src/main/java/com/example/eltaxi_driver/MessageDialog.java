/*
 * Wraps an Android Dialog with a custom layout and fluent setters that return this, so calls can
 * be chained. Those setters set the icon and tint for a MessageType, the texts, and which buttons
 * appear. show() opens the dialog and runs an entry animation plus an icon bounce. dismiss() runs
 * an exit animation and closes the real Dialog only when that animation ends. The isShowing flag
 * blocks repeated show and dismiss calls, and the dismiss listener resets it when the user closes
 * the dialog by the back key or a tap outside. destroy() closes the dialog at once without
 * animation and sets the Dialog reference to null.
 */
package com.example.eltaxi_driver;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.BounceInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class MessageDialog {

    /**
     * The context is used to build the Dialog, inflate the layout and resolve colours for the icon
     * tint.
     */
    private Context context;
    private Dialog dialog;
    private View dialogView;

    // Views
    private ImageView dialogIcon;
    private TextView dialogTitle;
    private TextView dialogMessage;
    private TextView dialogSubtitle;
    private ImageButton closeButton;
    private LinearLayout buttonContainer;
    private Button confirmButton;
    private Button cancelButton;
    private View progressIndicator;
    private LinearLayout iconContainer;

    // Callbacks
    private OnDialogActionListener onConfirmListener;
    /**
     * Each listener is optional. When it is null, the button only animates and, for close and
     * cancel, dismisses.
     */
    private OnDialogActionListener onCancelListener;
    private OnDialogActionListener onCloseListener;

    // Message types
    public enum MessageType {
        INFO,
        SUCCESS,
        ERROR,
        WARNING
    }

    // Callback interface
    public interface OnDialogActionListener {
        void onAction();
    }

    /**
     * The whole dialog is built here, so every setter can be called straight after construction.
     */
    public MessageDialog(Context context) {
        this.context = context;
        createDialog();
    }

    private void createDialog() {
        dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView, or the request fails.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Inflate custom layout
        dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_message, null);
        dialog.setContentView(dialogView);

        // Dialog is cancelable by default
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // Closed by the back key or a tap outside, the dialog can be shown again
        dialog.setOnDismissListener(d -> isShowing = false);

        // Set window properties
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the layout's own background show. Wrap-content
            // sizing keeps the window only as large as its content.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
            );
        }

        // Initialize views
        initViews();

        // Setup click listeners
        setupClickListeners();
    }

    private void initViews() {
        dialogIcon = dialogView.findViewById(R.id.dialogIcon);
        dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        dialogMessage = dialogView.findViewById(R.id.dialogMessage);
        dialogSubtitle = dialogView.findViewById(R.id.dialogSubtitle);
        closeButton = dialogView.findViewById(R.id.closeButton);
        buttonContainer = dialogView.findViewById(R.id.buttonContainer);
        confirmButton = dialogView.findViewById(R.id.confirmButton);
        cancelButton = dialogView.findViewById(R.id.cancelButton);
        progressIndicator = dialogView.findViewById(R.id.progressIndicator);
        iconContainer = dialogView.findViewById(R.id.iconContainer);
    }

    private void setupClickListeners() {
        // Close and cancel call their listener first and then dismiss.
        closeButton.setOnClickListener(v -> {
            animateButtonPress(v);
            if (onCloseListener != null) {
                onCloseListener.onAction();
            }
            dismiss();
        });

        // Confirm never dismisses by itself. The listener must call dismiss() if the dialog should
        // close.
        confirmButton.setOnClickListener(v -> {
            animateButtonPress(v);
            if (onConfirmListener != null) {
                onConfirmListener.onAction();
            }
        });

        cancelButton.setOnClickListener(v -> {
            animateButtonPress(v);
            if (onCancelListener != null) {
                onCancelListener.onAction();
            }
            dismiss();
        });
    }

    public MessageDialog setType(MessageType type) {
        // INFO and any unmatched value use the info icon. A null type makes the switch throw
        // NullPointerException.
        switch (type) {
            case SUCCESS:
                dialogIcon.setImageResource(R.drawable.ic_success);
                setIconBackground(R.color.success_color);
                break;
            case ERROR:
                dialogIcon.setImageResource(R.drawable.ic_error);
                setIconBackground(R.color.error_color);
                break;
            case WARNING:
                dialogIcon.setImageResource(R.drawable.ic_warning);
                setIconBackground(R.color.warning_color);
                break;
            case INFO:
            default:
                dialogIcon.setImageResource(R.drawable.ic_info);
                setIconBackground(R.color.info_color);
                break;
        }
        return this;
    }

    private void setIconBackground(int colorRes) {
        // Tinting needs iconContainer to have a background drawable. It recolours that drawable in
        // place.
        iconContainer.getBackground().setTint(ContextCompat.getColor(context, colorRes));
    }

    public MessageDialog setTitle(String title) {
        dialogTitle.setText(title);
        return this;
    }

    public MessageDialog setMessage(String message) {
        dialogMessage.setText(message);
        return this;
    }

    public MessageDialog setSubtitle(String subtitle) {
        // A null or empty subtitle hides the view entirely, so it takes no space.
        if (subtitle != null && !subtitle.isEmpty()) {
            dialogSubtitle.setText(subtitle);
            dialogSubtitle.setVisibility(View.VISIBLE);
        } else {
            dialogSubtitle.setVisibility(View.GONE);
        }
        return this;
    }

    public MessageDialog setConfirmButton(String text, OnDialogActionListener listener) {
        confirmButton.setText(text);
        this.onConfirmListener = listener;
        // Setting a confirm button is what reveals the button row.
        buttonContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setCancelButton(String text, OnDialogActionListener listener) {
        cancelButton.setText(text);
        this.onCancelListener = listener;
        // The cancel setter also reveals the cancel button itself, as well as the row.
        cancelButton.setVisibility(View.VISIBLE);
        buttonContainer.setVisibility(View.VISIBLE);
        return this;
    }

    public MessageDialog setCloseListener(OnDialogActionListener listener) {
        this.onCloseListener = listener;
        return this;
    }

    /**
     * With false, the back key and outside taps no longer close the dialog, and the close button
     * is removed. Only confirm or cancel can then close it.
     */
    public MessageDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(cancelable);
        closeButton.setVisibility(cancelable ? View.VISIBLE : View.GONE);
        return this;
    }

    public void show() {
        // A second show() while the dialog is open is ignored, so the entry animation does not
        // restart.
        if (isShowing) return;

        isShowing = true;
        dialog.show();
        animateEntry();
    }

    /**
     * This flag is set by show, cleared by dismiss, destroy and the dismiss listener.
     */
    private boolean isShowing = false;

    public void dismiss() {
        // The flag is cleared at once, but the Dialog stays on screen until the 250 ms exit
        // animation ends.
        if (!isShowing) return;

        isShowing = false;
        animateExit();
    }

    private void animateEntry() {
        // Set initial state
        dialogView.setAlpha(0f);
        dialogView.setScaleX(0.7f);
        dialogView.setScaleY(0.7f);
        dialogView.setTranslationY(-50);

        // Animate to final state
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alpha = ObjectAnimator.ofFloat(dialogView, "alpha", 0f, 1f);
        // Scale overshoots to 1.05 and settles at 1. Together with the BounceInterpolator, the
        // card pops in over 400 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(dialogView, "scaleX", 0.7f, 1.05f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(dialogView, "scaleY", 0.7f, 1.05f, 1f);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(dialogView, "translationY", -50, 0);

        animatorSet.playTogether(alpha, scaleX, scaleY, translationY);
        animatorSet.setDuration(400);
        animatorSet.setInterpolator(new BounceInterpolator());
        animatorSet.start();

        // Animate icon
        animateIconBounce();

        // Start progress indicator animation if visible
        if (progressIndicator.getVisibility() == View.VISIBLE) {
            animateProgressIndicator();
        }
    }

    private void animateExit() {
        AnimatorSet animatorSet = new AnimatorSet();

        ObjectAnimator alpha = ObjectAnimator.ofFloat(dialogView, "alpha", 1f, 0f);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(dialogView, "scaleX", 1f, 0.8f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(dialogView, "scaleY", 1f, 0.8f);
        ObjectAnimator translationY = ObjectAnimator.ofFloat(dialogView, "translationY", 0, 30);

        animatorSet.playTogether(alpha, scaleX, scaleY, translationY);
        animatorSet.setDuration(250);
        animatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animatorSet.addListener(new android.animation.Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(android.animation.Animator animation) {}

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                // This check matters because destroy may already have closed the dialog or set it
                // to null before the animation ends.
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {}

            @Override
            public void onAnimationRepeat(android.animation.Animator animation) {}
        });
        animatorSet.start();
    }

    private void animateIconBounce() {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(dialogIcon, "scaleX", 1f, 1.2f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(dialogIcon, "scaleY", 1f, 1.2f, 1f);
        // The icon wiggles 10 degrees each way while scaling, starting 200 ms after the entry
        // animation.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(dialogIcon, "rotation", 0f, 10f, -10f, 0f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY, rotation);
        animatorSet.setDuration(600);
        animatorSet.setStartDelay(200);
        animatorSet.setInterpolator(new BounceInterpolator());
        animatorSet.start();
    }

    private void animateButtonPress(View button) {
        ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(button, "scaleX", 1f, 0.95f);
        ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(button, "scaleY", 1f, 0.95f);
        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(button, "scaleX", 0.95f, 1f);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(button, "scaleY", 0.95f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        // Shrink and grow each take 100 ms and run one after the other, so a press animates for
        // about 200 ms in total.
        animatorSet.play(scaleDownX).with(scaleDownY);
        animatorSet.play(scaleUpX).with(scaleUpY).after(scaleDownX);
        animatorSet.setDuration(100);
        animatorSet.start();
    }

    private void animateProgressIndicator() {
        android.animation.ValueAnimator animator = android.animation.ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        // Every 2000 ms the indicator's horizontal scale sweeps from 0 to 1 and starts over,
        // repeating indefinitely.
        animator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
        animator.addUpdateListener(animation -> {
            float value = (float) animation.getAnimatedValue();
            progressIndicator.setScaleX(value);
        });
        animator.start();
    }

    public boolean isShowing() {
        // The result is true only when the flag is set, the Dialog still exists and Android
        // reports it as showing. During an exit animation it is already false.
        return isShowing && dialog != null && dialog.isShowing();
    }

    public void destroy() {
        // destroy skips the exit animation, and once the Dialog is null the dismiss listener is
        // the only path that still clears state.
        isShowing = false;
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }
}
