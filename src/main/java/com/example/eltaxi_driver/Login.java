/*
 * Shows the driver sign-in screen with an animated entrance, drifting background circles and focus
 * effects, and checks the entered phone number and national code against a server over Volley.
 * onCreate first reads Hawk storage, and a stored "user" value other than "0" sends the driver
 * straight to Select_App. Otherwise the login button copies both fields into username and
 * password, requires both to be non-empty and the terms box ticked, then calls checkUser to post
 * them. A reply of "0" shows an error dialog. Any other reply shows a success dialog whose confirm
 * step saves the national code under "user", which is the value the next launch checks.
 */
package com.example.eltaxi_driver;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.orhanobut.hawk.Hawk;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class Login extends AppCompatActivity {

    /**
     * username holds the phone text and password the national code. The click handler writes them,
     * while getParams and the success callback read them later, so they are state shared across
     * the asynchronous request.
     */
    String username, password;
    MessageDialog messageDialog;
    TextView harime;
    public static  final  String LOGIN_URL="https://driverapp.example/app/driverlogin.php";
    public static  final  String sel_phone="https://driverapp.example/app/poshtibani.php";
    TextView termsText;

    // UI Components
    private LinearLayout mainContainer;
    private TextInputLayout phoneInputLayout;
    private TextInputLayout nationalCodeInputLayout;

    private EditText phone;
    private EditText nationalCode;
    private MaterialButton loginButton;
    private ImageView logoImageView;
    private TextView welcomeText;
    private TextView subtitleText;
private LoadingDialog loadingDialog;
    // Background elements
    private View circle1;
    private View circle2;
    private CheckBox termsCheckbox;
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.login);
        // EdgeToEdge lets the layout draw behind the status and navigation bars, so the root view
        // is padded by the bar insets to keep content clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
loadingDialog=new LoadingDialog(this);
        // Hawk has to be built before the Hawk.get just below and the Hawk.put in checkUser's
        // success path.
        Hawk.init(this).build();// required initialization clause.
messageDialog=new MessageDialog(this);
        // One queue is made per activity instance, and checkUser adds each login request to it.
        requestQueue = Volley.newRequestQueue(this);
// "0" is the default returned when no "user" key exists, so any other stored value counts as a
// saved login. finish() does not return from onCreate, so the steps below still run for this
// instance before it closes.
if (!Hawk.get("user","0").equals("0")){
    startActivity(new Intent(Login.this, Select_App.class));
    finish();


}



        // Initialize views and start animations
        initViews();
        // initViews must run first, because the animation and listener methods dereference the
        // view fields it assigns.
        startEntryAnimations();
        setupClickListeners();
        startBackgroundAnimations();
    }

    private void initViews() {
        // Main views
        logoImageView = findViewById(R.id.logoImageView);
        welcomeText = findViewById(R.id.welcomeText);
        subtitleText = findViewById(R.id.subtitleText);
        mainContainer = findViewById(R.id.mainContainer);

        // Input fields and buttons
        phoneInputLayout = findViewById(R.id.phoneInputLayout);
        nationalCodeInputLayout = findViewById(R.id.natsionalCodeInputLayout);
        phone = findViewById(R.id.phoneEditText);
        nationalCode = findViewById(R.id.natsionalCodeEditText);
        loginButton = findViewById(R.id.loginButton);

        // Background circles
        circle1 = findViewById(R.id.circle1);
        circle2 = findViewById(R.id.circle2);
        termsText=findViewById(R.id.termsText);
        harime=findViewById(R.id.harime);
        termsCheckbox=findViewById(R.id.termsCheckbox);


    }

    private void startEntryAnimations() {
        // Set initial states for animations
        mainContainer.setAlpha(0f);
        mainContainer.setTranslationY(100f);
        
        // Logo entrance animation
        ObjectAnimator logoScaleX = ObjectAnimator.ofFloat(logoImageView, "scaleX", 0f, 1.2f, 1f);
        ObjectAnimator logoScaleY = ObjectAnimator.ofFloat(logoImageView, "scaleY", 0f, 1.2f, 1f);
        ObjectAnimator logoRotation = ObjectAnimator.ofFloat(logoImageView, "rotation", -180f, 0f);
        
        AnimatorSet logoAnimSet = new AnimatorSet();
        logoAnimSet.playTogether(logoScaleX, logoScaleY, logoRotation);
        logoAnimSet.setDuration(800);
        logoAnimSet.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Main container animation
        ObjectAnimator containerTranslateY = ObjectAnimator.ofFloat(mainContainer, "translationY", 100f, 0f);
        ObjectAnimator containerAlpha = ObjectAnimator.ofFloat(mainContainer, "alpha", 0f, 1f);
        
        AnimatorSet containerAnimSet = new AnimatorSet();
        containerAnimSet.playTogether(containerTranslateY, containerAlpha);
        containerAnimSet.setDuration(600);
        containerAnimSet.setStartDelay(200);

        // Empty set; no animators are added to it
        AnimatorSet inputFieldsAnimSet = new AnimatorSet();
        inputFieldsAnimSet.setDuration(500);
        inputFieldsAnimSet.setStartDelay(600);
        
        // Start animations
        logoAnimSet.start();
        containerAnimSet.start();
        inputFieldsAnimSet.start();
        
        // Animate text elements with delays
        animateTextWithDelay(welcomeText, 400);
        animateTextWithDelay(subtitleText, 500);
    }

    /**
     * The view is reset to transparent and 50 px to the left before animating, so it never flashes
     * in its final place before the delay ends.
     */
    private void animateTextWithDelay(TextView textView, int delay) {
        textView.setAlpha(0f);
        textView.setTranslationX(-50f);
        
        textView.animate()
            .alpha(1f)
            .translationX(0f)
            .setDuration(500)
            .setStartDelay(delay)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start();
    }

    private void startBackgroundAnimations() {
        // Circle floating animations
        ObjectAnimator circle1Float = ObjectAnimator.ofFloat(circle1, "translationY", 0f, 30f, 0f);
        circle1Float.setDuration(3000);
        circle1Float.setRepeatCount(ObjectAnimator.INFINITE);
        circle1Float.setInterpolator(new AccelerateDecelerateInterpolator());
        
        ObjectAnimator circle1Horizontal = ObjectAnimator.ofFloat(circle1, "translationX", 0f, -20f, 0f);
        circle1Horizontal.setDuration(4000);
        circle1Horizontal.setRepeatCount(ObjectAnimator.INFINITE);
        circle1Horizontal.setInterpolator(new AccelerateDecelerateInterpolator());
        
        ObjectAnimator circle2Float = ObjectAnimator.ofFloat(circle2, "translationY", 0f, -25f, 0f);
        circle2Float.setDuration(3500);
        circle2Float.setRepeatCount(ObjectAnimator.INFINITE);
        circle2Float.setInterpolator(new AccelerateDecelerateInterpolator());
        
        ObjectAnimator circle2Horizontal = ObjectAnimator.ofFloat(circle2, "translationX", 0f, 15f, 0f);
        circle2Horizontal.setDuration(2800);
        circle2Horizontal.setRepeatCount(ObjectAnimator.INFINITE);
        circle2Horizontal.setInterpolator(new AccelerateDecelerateInterpolator());
        
        // Start all animations
        circle1Float.start();
        circle1Horizontal.start();
        circle2Float.start();
        circle2Horizontal.start();
    }

    private void setupClickListeners() {
        termsText.setOnClickListener(l->{
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://driverapp.example/rules"));
            startActivity(intent);
        });
        harime.setOnClickListener(l->{
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("https://driverapp.example/harim"));
            startActivity(intent);
        });
        // The press animation plays before any check, so it runs even when the input is rejected.
        loginButton.setOnClickListener(v -> {
            // Button click animation
            performLoginAnimation();
            
           username = phone.getText().toString();
           password =nationalCode.getText().toString();
            // The texts are compared to "" without trimming, so a field holding only spaces passes
            // this check. The empty check comes before the terms check, so missing input is
            // reported first.
            if (!password.equals("")&&!username.equals("")){
                if (termsCheckbox.isChecked()){
                    loadingDialog.show("درحال بررسی صحت اطلاعات...");
                    try {

                        checkUser();
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }else {
                    Toast.makeText(this, "قوانین و مقررات را تایید کنید", Toast.LENGTH_SHORT).show();}
            }
            else {
                Toast.makeText(this, "اطلاعات را به صورت کامل وارد نمایید", Toast.LENGTH_SHORT).show();
            }
        });

        // Add focus animations to input fields
        setupInputFieldAnimations();
    }
    private void setupInputFieldAnimations() {
        // Phone input layout focus animation; the focus goes to the field inside the layout
        phone.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                animateInputFocus(phoneInputLayout, true);
            } else {
                animateInputFocus(phoneInputLayout, false);
            }
        });

        // National code input layout focus animation
        nationalCode.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus) {
                animateInputFocus(nationalCodeInputLayout, true);
            } else {
                animateInputFocus(nationalCodeInputLayout, false);
            }
        });
    }

    /**
     * A focused field grows to 102% and rises to translationZ 8. On losing focus it returns to
     * 100% but to translationZ 4, not 0, so a field focused once stays slightly raised.
     */
    private void animateInputFocus(View view, boolean hasFocus) {
        float scale = hasFocus ? 1.02f : 1.0f;
        float elevation = hasFocus ? 8f : 4f;
        
        view.animate()
            .scaleX(scale)
            .scaleY(scale)
            .translationZ(elevation)
            .setDuration(200)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start();
    }

    /**
     * The button dips to 95% for 100 ms and springs back for another 100 ms. playSequentially
     * makes the release wait for the press to end.
     */
    private void performLoginAnimation() {
        // Button press animation
        ObjectAnimator buttonScaleX = ObjectAnimator.ofFloat(loginButton, "scaleX", 1f, 0.95f);
        ObjectAnimator buttonScaleY = ObjectAnimator.ofFloat(loginButton, "scaleY", 1f, 0.95f);

        AnimatorSet pressAnim = new AnimatorSet();
        pressAnim.playTogether(buttonScaleX, buttonScaleY);
        pressAnim.setDuration(100);
        
        // Button release animation
        ObjectAnimator buttonScaleXUp = ObjectAnimator.ofFloat(loginButton, "scaleX", 0.95f, 1f);
        ObjectAnimator buttonScaleYUp = ObjectAnimator.ofFloat(loginButton, "scaleY", 0.95f, 1f);
        
        AnimatorSet releaseAnim = new AnimatorSet();
        releaseAnim.playTogether(buttonScaleXUp, buttonScaleYUp);
        releaseAnim.setDuration(100);
        
        AnimatorSet fullAnim = new AnimatorSet();
        fullAnim.playSequentially(pressAnim, releaseAnim);
        fullAnim.start();
    }

    @Override
    public void onBackPressed() {

        // Exit animation
        mainContainer.animate()
            .alpha(0f)
            .translationY(100f)
            .setDuration(300)
            .setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {}

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Close the activity once the exit animation has run
                    Login.super.onBackPressed();
                    // Passing 0 for both transitions suppresses the system exit animation, so the
                    // fade above is the only visible effect.
                    overridePendingTransition(0, 0);
                }

                // Nothing happens on cancel, so if the fade is cancelled the superclass back
                // handling is skipped and the activity stays open.
                @Override
                public void onAnimationCancel(Animator animator) {}

            
                @Override
                public void onAnimationRepeat(Animator animator) {}
            })
            .start();
    }

    public  void checkUser() throws JSONException{
        // The request is posted as a form to LOGIN_URL, and the loading dialog shown by the click
        // handler is dismissed in both callbacks.
        StringRequest request=new StringRequest(Request.Method.POST, LOGIN_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                loadingDialog.dismiss();
                // The body is trimmed before comparing, so "0" with surrounding whitespace or
                // newlines still counts as no match. Any other body, including an empty one, goes
                // to the success branch.
                if (response.trim().equals("0")){
                    messageDialog
                            .setType(MessageDialog.MessageType.ERROR)
                            .setTitle("خطای احراز")
                            .setMessage("شخصی با مشخصات قوق یافت نشد")
                            .setConfirmButton("امتحان مجدد", () -> {
                                // Clearing both fields makes the driver re-enter everything before
                                // the next attempt.
                                phone.setText("");
                                nationalCode.setText("");
                                messageDialog.dismiss();
                            })

                            .show();
                }
                else {
                    messageDialog
                            .setType(MessageDialog.MessageType.SUCCESS)
                            .setTitle("تایید هویت")
                            .setMessage("راننده گرامی ورود شما را تبریک میگوییم")
                            .setConfirmButton("ورود", () -> {

                                // The national code is saved as the login marker, and onCreate
                                // reads it on the next launch to skip this screen. finish()
                                // removes this activity, so back from Select_App does not return
                                // here.
                                Hawk.put("user",password);
                                startActivity(new Intent(Login.this,Select_App.class));
                                finish();

                            })

                            .show();
                }

            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingDialog.dismiss();
                messageDialog
                        .setType(MessageDialog.MessageType.ERROR)
                        .setTitle("خطای اینترنت")
                        .setMessage("راننده گرامی لطفا اینترنت خود را بررسی یا با پشنی بانی تماس بگیرید")
                        .setConfirmButton("تایید", () -> {
// Network or server errors clear both fields just as a failed match does.
phone.setText("");
                            nationalCode.setText("");
                            messageDialog.dismiss();
                        })
                        
                        .show();
                // The raw VolleyError text is shown as a long toast alongside the dialog.
                Toast.makeText(Login.this, error.toString(), Toast.LENGTH_LONG).show();

            }
        }){
            @Nullable
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // These values are read from the fields when Volley builds the request body, not
                // when checkUser is called. A second click before sending changes what is posted.
                Map<String,String>map=new HashMap<>();
                map.put("phone", username);
                map.put("pass", password);

                return map;
            }
        };
        // Volley sends the request on its own threads and delivers both callbacks on the main
        // thread, so they can touch views and dialogs directly.
        requestQueue.add(request);
    }
}
