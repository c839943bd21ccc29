/*
 * Shows and edits one driver's profile. On start it fetches the driver's record as JSON, using the
 * value stored under the Hawk key user as melicod, and fills the text fields, spinners, the four
 * plate boxes and thirteen image slots. On submit it posts every field, plus any images picked
 * since the activity started, as one multipart request. Picking an image takes two steps:
 * selectImage records the slot number in currentImageType, and onActivityResult reads it back to
 * store and show the decoded bitmap. Four tab buttons decide which of four cards is visible, and
 * pelakefull carries the comma-joined plate between loading, submitting and getParams.
 */
package com.example.eltaxi_driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Profile extends AppCompatActivity {

    /**
     * Text inputs that loadDriverInfo fills from the JSON keys of the same name (cart_bank reads
     * cartbank), and that getParams sends back verbatim as form fields.
     */
    private EditText fullname, melicod, tavalod, address, meliat, jensiat, fathername, shenasname, postcod, namecar, systemcar, bimehcod, bimehtarikh, tarikhmoayene, vin, carcolor, sadere, modelcar, salsakht, shaba, bank, cart_bank;
    /**
     * The city adapter is rebuilt on every province change. The sokht adapter is never set here,
     * and loadDriverInfo casts it to ArrayAdapter to look up the saved fuel value.
     */
    private Spinner state, city, sokht;

    /**
     * Each slot's click calls selectImage with a fixed number from 2 to 13; picurl, the circular
     * view, uses 1.
     */
    private ImageView piccarfor,piccarback,picuserandcar,picmelicart,picshenasname,piccarcartfor,piccarcartback,govahinamepic,govahinamebackpic,picsue,picsalahiat,piceetiad;
    private Button btnSubmit, btnbank, btnkhodro, btnkarbary,btnpic;
    /**
     * Holds the content Uri of the last picked image and is only read inside onActivityResult,
     * right after it is set.
     */
    private Uri imageUri;
    /**
     * One bitmap per slot, null until the user picks an image for it. Picking again for the same
     * slot replaces the earlier bitmap, and only the non-null ones are compressed and uploaded by
     * getByteData.
     */
    private Bitmap selectedBitmapPicurl, selectedBitmapCarFor, selectedBitmapCarBack, selectedBitmapUserAndCar, selectedBitmapMeliCart, selectedBitmapShenasname, selectedBitmapCarCartFor, selectedBitmapCarCartBack, selectedBitmapGovahinamePic, selectedBitmapGovahinameBackPic, selectedBitmapPicsue, selectedBitmapPicsalahiat, selectedBitmapPiceetiad;

    /**
     * Request code used both when launching the picker and when matching the result in
     * onActivityResult.
     */
    private static final int PICK_IMAGE_REQUEST = 1;
    private static final int PICK_IMAGE = 1;
    private static final int CAMERA_REQUEST = 2;
    private Button pishin_btn;
    TextView phone,user_name;
    CircleImageView picurl;
    CardView ckarbary,ckhodro,cbank,cpic;
    /**
     * Shared between selectImage, which sets it, and onActivityResult, which reads it, so only one
     * pick can be pending at a time. The initial 0 matches no slot.
     */
    private int currentImageType = 0; // متغیری برای ذخیره شماره عکس انتخاب شده
    private EditText pelak1,pelak2,pelak3,pelak4;
    /**
     * Plate in the form a,b,c,d. It is overwritten from the server on load and rebuilt from the
     * four boxes on submit.
     */
    String pelakefull;
    /**
     * The single queue used by both the GET in loadDriverInfo and the multipart POST in
     * updateDriverInfo.
     */
    private RequestQueue que;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.profile);
        // Pads the root view by the system bar sizes so that content drawn edge to edge does not
        // sit under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // مقداردهی اولیه Hawk
        Hawk.init(this).build();
        // The queue must exist before loadDriverInfo runs at the end of onCreate, and Hawk is
        // initialised just above so that the user key can be read there.
        que = Volley.newRequestQueue(this);

        // پیدا کردن ویوها
        fullname = findViewById(R.id.fullname);
        melicod = findViewById(R.id.melicod);
        tavalod = findViewById(R.id.tavalod);
        phone = findViewById(R.id.phone);
        user_name = findViewById(R.id.user_name);
        address = findViewById(R.id.address);
        meliat = findViewById(R.id.meliat);
        jensiat = findViewById(R.id.jensiat);
        fathername = findViewById(R.id.fathername);
        shenasname = findViewById(R.id.shenasname);
        postcod = findViewById(R.id.postcod);
        namecar = findViewById(R.id.namecar);
        systemcar = findViewById(R.id.systemcar);
        bimehcod = findViewById(R.id.bimehcod);
        sokht = findViewById(R.id.fuel_type_spinner);
        bimehtarikh = findViewById(R.id.bimehtarikh);
        tarikhmoayene = findViewById(R.id.tarikhmoayene);
        vin = findViewById(R.id.vin);
        carcolor = findViewById(R.id.carcolor);
        sadere = findViewById(R.id.sadere);
        modelcar = findViewById(R.id.modelcar);
        state = findViewById(R.id.state);
        city = findViewById(R.id.city);
        salsakht = findViewById(R.id.salsakht);
        shaba = findViewById(R.id.shaba);
        bank = findViewById(R.id.bank);
        cart_bank = findViewById(R.id.cart_bank);

        // The four plate boxes. Their order matters because submit joins them and loadDriverInfo
        // splits into them in the same order.
        pelak1 = findViewById(R.id.pelak1);
        pelak2 = findViewById(R.id.pelak2);
        pelak3 = findViewById(R.id.pelak3);

        pelak4 = findViewById(R.id.pelak4);

        pishin_btn=findViewById(R.id.pishin_btn);
        picurl=findViewById(R.id.picurl);
        piccarfor=findViewById(R.id.piccarfor);
        piccarback=findViewById(R.id.piccarback);
        picuserandcar=findViewById(R.id.picuserandcar);
        picmelicart=findViewById(R.id.picmelicart);
        picshenasname=findViewById(R.id.picshenasname);
        piccarcartfor=findViewById(R.id.piccarcartfor);
        piccarcartback=findViewById(R.id.piccarcartback);
        govahinamepic=findViewById(R.id.govahinamepic);
        govahinamebackpic=findViewById(R.id.govahinamebackpic);
        picsue=findViewById(R.id.picsue);
        picsalahiat=findViewById(R.id.picsalahiat);
        piceetiad=findViewById(R.id.piceetiad);


        btnSubmit=findViewById(R.id.btnSubmit);
        btnbank=findViewById(R.id.btnbanki);
        btnkhodro=findViewById(R.id.btncar);
        btnkarbary=findViewById(R.id.btnkarbary);
        btnpic=findViewById(R.id.btnpic);

        cbank=findViewById(R.id.cartbanki);
        ckhodro=findViewById(R.id.cartkhodro);
        ckarbary=findViewById(R.id.cartkarbary);
        cpic=findViewById(R.id.cartpic);






        pishin_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the Pishin screen on top of this one; this activity stays on the back
                // stack.
                Intent i= new Intent(Profile.this, Pishin.class);
                startActivity(i);
            }
        });

        btnkarbary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each of the four tab handlers shows exactly one card, hides the other three,
                // tints its own button accept_color and resets the other three to gradient_middle.
                // Adding a tab means editing all four handlers.
                ckarbary.setVisibility(View.VISIBLE);
                cbank.setVisibility(View.GONE);
                ckhodro.setVisibility(View.GONE);
                cpic.setVisibility(View.GONE);
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));

            }
        });

        btnbank.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ckarbary.setVisibility(View.GONE);
                cbank.setVisibility(View.VISIBLE);
                ckhodro.setVisibility(View.GONE);
                cpic.setVisibility(View.GONE);
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
            }
        });


        btnkhodro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ckarbary.setVisibility(View.GONE);
                cbank.setVisibility(View.GONE);
                ckhodro.setVisibility(View.VISIBLE);
                cpic.setVisibility(View.GONE);
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));


            }
        });

        btnpic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ckarbary.setVisibility(View.GONE);
                cbank.setVisibility(View.GONE);
                ckhodro.setVisibility(View.GONE);
                cpic.setVisibility(View.VISIBLE);
                btnpic.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.accept_color));
                btnbank.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkhodro.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));
                btnkarbary.setBackgroundTintList(ContextCompat.getColorStateList(Profile.this, R.color.gradient_middle));

            }
        });




        // مقداردهی اولیه Spinnerها
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, IranProvincesCities.getProvinces());
        // The initial province list shown before server data arrives; loadDriverInfo later
        // installs a fresh adapter with the same list.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        state.setAdapter(adapter);

        // رویداد انتخاب استان
        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Every province change rebuilds the city list from scratch, so any city chosen
                // before is lost. This listener is replaced once the server data arrives.
                String selectedProvince = (String) state.getSelectedItem();
                List<String> cities = IranProvincesCities.getCities(selectedProvince);
                ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(Profile.this, android.R.layout.simple_spinner_item, cities);
                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                city.setAdapter(cityAdapter);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // رویدادهای انتخاب عکس
        picurl.setOnClickListener(v -> selectImage(1));
        // These numbers are the slot codes matched by the switch in onActivityResult, so a change
        // on one side must be made on the other.
        piccarfor.setOnClickListener(v -> selectImage(2));
        piccarback.setOnClickListener(v -> selectImage(3));

        picuserandcar.setOnClickListener(v -> selectImage(4));
        picmelicart.setOnClickListener(v -> selectImage(5));
        picshenasname.setOnClickListener(v -> selectImage(6));
        piccarcartfor.setOnClickListener(v -> selectImage(7));
        piccarcartback.setOnClickListener(v -> selectImage(8));
        govahinamepic.setOnClickListener(v -> selectImage(9));
        govahinamebackpic.setOnClickListener(v -> selectImage(10));
        picsue.setOnClickListener(v -> selectImage(11));
        picsalahiat.setOnClickListener(v -> selectImage(12));
        piceetiad.setOnClickListener(v -> selectImage(13));





        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Joins the boxes with commas, for example 12, A, 345 and 67 give 12,A,345,67, the
                // same form loadDriverInfo splits. It must run before updateDriverInfo because
                // getParams reads this field when Volley builds the body.
                pelakefull=pelak1.getText().toString()+","+pelak2.getText().toString()+","+pelak3.getText().toString()+","+pelak4.getText().toString();
                updateDriverInfo();

            }
        });
        // load driver info
        loadDriverInfo("https://driver-portal.example/app/get_driver.php?melicod=" + Hawk.get("user"));
    }

    /**
     * Sends a GET and copies each JSON value into its view on the main thread. optString with an
     * empty default leaves a missing key as a blank field instead of throwing. Any exception in
     * the handler, including a failed cast of the fuel spinner's adapter, is caught and reported
     * with one toast, while network failures get a separate toast.
     */
    private void loadDriverInfo(String url) {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                jsonObject -> {
                    try {
                        // Stored first because the plate split further down reads this field, not
                        // the JSON.
                        pelakefull = jsonObject.optString("pelak", "");
                        fullname.setText(jsonObject.optString("fullname", ""));
                        melicod.setText(jsonObject.optString("melicod", ""));
                        tavalod.setText(jsonObject.optString("tavalod", ""));
                        phone.setText(jsonObject.optString("phone", ""));
                        // The header name shows the same fullname value as the editable field.
                        user_name.setText(jsonObject.optString("fullname", ""));
                        address.setText(jsonObject.optString("address", ""));
                        meliat.setText(jsonObject.optString("meliat", ""));
                        jensiat.setText(jsonObject.optString("jensiat", ""));
                        fathername.setText(jsonObject.optString("fathername", ""));
                        shenasname.setText(jsonObject.optString("shenasname", ""));
                        postcod.setText(jsonObject.optString("postcod", ""));
                        namecar.setText(jsonObject.optString("namecar", ""));
                        systemcar.setText(jsonObject.optString("systemcar", ""));
                        bimehcod.setText(jsonObject.optString("bimehcod", ""));
                        bimehtarikh.setText(jsonObject.optString("bimehtarikh", ""));
                        tarikhmoayene.setText(jsonObject.optString("tarikhmoayene", ""));
                        vin.setText(jsonObject.optString("vin", ""));
                        carcolor.setText(jsonObject.optString("carcolor", ""));
                        sadere.setText(jsonObject.optString("sadere", ""));
                        modelcar.setText(jsonObject.optString("modelcar", ""));
                        salsakht.setText(jsonObject.optString("salsakht", ""));
                        shaba.setText(jsonObject.optString("shaba", ""));
                        bank.setText(jsonObject.optString("bank", ""));
                        cart_bank.setText(jsonObject.optString("cartbank", ""));

                        // مقداردهی Spinner استان‌ها
                        String province = jsonObject.optString("state", "");
                        String cityValue = jsonObject.optString("city", "");
                        String sokhtValue = jsonObject.optString("sokht", "");

                        // A fresh adapter lets getPosition find the saved province. If the name is
                        // empty or not in the list, getPosition gives -1 and the spinner stays on
                        // its first entry.
                        ArrayAdapter<String> provinceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, IranProvincesCities.getProvinces());
                        provinceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                        state.setAdapter(provinceAdapter);
                        if (!province.isEmpty()) {
                            int position = provinceAdapter.getPosition(province);
                            if (position >= 0) {
                                state.setSelection(position);
                            }
                        }
                        // Unlike the province spinner, the fuel spinner keeps its existing
                        // adapter. An empty or unknown sokht value gives -1, and the current
                        // selection is left unchanged.
                        int sokhtPosition = ((ArrayAdapter<CharSequence>) sokht.getAdapter()).getPosition(sokhtValue);
                        if (sokhtPosition >= 0) {
                            sokht.setSelection(sokhtPosition);
                        }
                        // Replaces the listener set in onCreate. Because the spinner reports
                        // selection changes after this code returns, the setSelection above is
                        // handled by this listener, which rebuilds the city list and restores the
                        // saved city.
                        state.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                String selectedProvince = (String) state.getSelectedItem();
                                List<String> cities = IranProvincesCities.getCities(selectedProvince);
                                ArrayAdapter<String> cityAdapter = new ArrayAdapter<>(Profile.this, android.R.layout.simple_spinner_item, cities);
                                cityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                                city.setAdapter(cityAdapter);
                                // The saved city is applied only while the selected province still
                                // equals the saved one. For example, after the user switches
                                // province the new list starts at its first city, and switching
                                // back restores the saved city again.
                                if (selectedProvince.equals(province) && !cityValue.isEmpty()) {
                                    int cityPosition = cityAdapter.getPosition(cityValue);
                                    if (cityPosition >= 0) {
                                        city.setSelection(cityPosition);
                                    }
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) { }
                        });

                        // پردازش و نمایش پلاک
                        if (pelakefull != null && !pelakefull.isEmpty() && pelakefull.contains(",")) {

                            // String.split drops trailing empty strings, so 12,A,, yields two
                            // parts and the length checks clear boxes three and four. A value
                            // without a comma takes the else branch and clears all four boxes.
                            String[] pelakParts = pelakefull.split(",");

                            pelak1.setText(pelakParts.length > 0 ? pelakParts[0] : "");
                            pelak2.setText(pelakParts.length > 1 ? pelakParts[1] : "");
                            pelak3.setText(pelakParts.length > 2 ? pelakParts[2] : "");
                            pelak4.setText(pelakParts.length > 3 ? pelakParts[3] : "");
                        } else {
                            // در صورت نبود مقدار یا قالب نامعتبر، مقدار خالی
                            pelak1.setText("");
                            pelak2.setText("");
                            pelak3.setText("");
                            pelak4.setText("");
                        }

                        // Paths from the server are relative and are completed by
                        // loadImageIfExists. The profile slot falls back to prof_icon and every
                        // other slot to taxivector.
                        loadImageIfExists(jsonObject.optString("picurl", ""), picurl, R.drawable.prof_icon);
                        loadImageIfExists(jsonObject.optString("piccarfor", ""), piccarfor, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("piccarback", ""), piccarback, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("picuserandcar", ""), picuserandcar, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("picmelicart", ""), picmelicart, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("picshenasname", ""), picshenasname, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("piccarcartfor", ""), piccarcartfor, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("piccarcartback", ""), piccarcartback, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("govahinamepic", ""), govahinamepic, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("govahinamebackpic", ""), govahinamebackpic, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("picsue", ""), picsue, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("picsalahiat", ""), picsalahiat, R.drawable.taxivector);
                        loadImageIfExists(jsonObject.optString("piceetiad", ""), piceetiad, R.drawable.taxivector);

                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Error fetching data", Toast.LENGTH_SHORT).show()
        );
        // Volley runs the request off the main thread and calls both the success and error lambdas
        // back on the main thread, so they can touch views directly.
        que.add(request);
    }

    /**
     * Shows a server image or a local fallback. A null, empty or blank path sets the fallback at
     * once; otherwise Picasso loads asynchronously and shows the fallback if the load fails.
     */
    private void loadImageIfExists(String imagePath, ImageView imageView, int defaultResId) {
        if (imagePath != null && !imagePath.trim().isEmpty()) {
            // trim is used only for the blank test, so the path is appended exactly as received.
            String imageUrl = "https://driver-portal.example/" + imagePath;
            Picasso.get().load(imageUrl).error(defaultResId).into(imageView);
        } else {
            imageView.setImageResource(defaultResId);
        }
    }

    private void selectImage(int imageType) {
        // Starts the system picker for one slot. The slot must be recorded before launching, since
        // the result only carries the shared PICK_IMAGE_REQUEST code and cannot tell the slots
        // apart.
        currentImageType = imageType;
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null Intent changes nothing, so any earlier bitmap for that slot
        // is kept.
        if (requestCode == PICK_IMAGE_REQUEST && resultCode == Activity.RESULT_OK && data != null) {
            imageUri = data.getData();
            try {
                // Decodes the image at full size. On failure the toast is shown and both the
                // slot's bitmap and its view stay as they were.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri);
                // A slot value outside 1–13, such as the initial 0, matches no case and the
                // decoded bitmap is discarded.
                switch (currentImageType) {
                    case 1: selectedBitmapPicurl = bitmap; picurl.setImageBitmap(bitmap); break;
                    case 2: selectedBitmapCarFor = bitmap; piccarfor.setImageBitmap(bitmap); break;
                    case 3: selectedBitmapCarBack = bitmap; piccarback.setImageBitmap(bitmap); break;
                    case 4: selectedBitmapUserAndCar = bitmap; picuserandcar.setImageBitmap(bitmap); break;
                    case 5: selectedBitmapMeliCart = bitmap; picmelicart.setImageBitmap(bitmap); break;
                    case 6: selectedBitmapShenasname = bitmap; picshenasname.setImageBitmap(bitmap); break;
                    case 7: selectedBitmapCarCartFor = bitmap; piccarcartfor.setImageBitmap(bitmap); break;
                    case 8: selectedBitmapCarCartBack = bitmap; piccarcartback.setImageBitmap(bitmap); break;
                    case 9: selectedBitmapGovahinamePic = bitmap; govahinamepic.setImageBitmap(bitmap); break;
                    case 10: selectedBitmapGovahinameBackPic = bitmap; govahinamebackpic.setImageBitmap(bitmap); break;
                    case 11: selectedBitmapPicsue = bitmap; picsue.setImageBitmap(bitmap); break;
                    case 12: selectedBitmapPicsalahiat = bitmap; picsalahiat.setImageBitmap(bitmap); break;
                    case 13: selectedBitmapPiceetiad = bitmap; piceetiad.setImageBitmap(bitmap); break;

                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "خطا در بارگذاری تصویر", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the whole profile to the update endpoint as multipart form data. The body comes from
     * the getParams and getByteData overrides, which Volley calls when it builds the request, so
     * they read the views and bitmaps as they are at that moment.
     */
    private void updateDriverInfo() {

        String url = "https://driver-portal.example/app/update_driver.php";
        VolleyMultipartRequest multipartRequest = new VolleyMultipartRequest(Request.Method.POST, url, null,
                new Response.Listener<NetworkResponse>() {
                    @Override
                    public void onResponse(NetworkResponse response) {
                        try {
                            // new String(byte[]) decodes with the platform default charset.
                            String jsonResponse = new String(response.data);
                            JSONObject jsonObject = new JSONObject(jsonResponse);
                            // getBoolean throws JSONException when success is missing or not a
                            // boolean, which ends in the server-error toast below.
                            boolean success = jsonObject.getBoolean("success");
                            if (success) {
                                Toast.makeText(Profile.this, "تغییرات با موفقیت ذخیره شد", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(Profile.this, "خطا در ذخیره تغییرات", Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(Profile.this, "خطا در سرور", Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(Profile.this, "خطا در ارتباط با سرور", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // مقداردهی پیش‌فرض برای state و city
                Map<String, String> params = new HashMap<>();
                // A blank or missing selection falls back to the adapter's first item. For
                // example, with no province selected and 31 entries in the list, entry 0 is sent;
                // with an empty adapter, an empty string is sent.
                String stateValue = (state.getSelectedItem() != null && !state.getSelectedItem().toString().trim().isEmpty()) ? state.getSelectedItem().toString() : "";
                if (stateValue.isEmpty() && state.getAdapter() != null && state.getAdapter().getCount() > 0) {
                    stateValue = state.getAdapter().getItem(0).toString();
                }
                // City uses the same rule, taking the first city of the current province's list
                // when nothing is selected.
                String cityValue = (city.getSelectedItem() != null && !city.getSelectedItem().toString().trim().isEmpty()) ? city.getSelectedItem().toString() : "";
                if (cityValue.isEmpty() && city.getAdapter() != null && city.getAdapter().getCount() > 0) {
                    cityValue = city.getAdapter().getItem(0).toString();
                }

                params.put("fullname", fullname.getText().toString());
                params.put("melicod", melicod.getText().toString());
                params.put("tavalod", tavalod.getText().toString());
                params.put("phone", phone.getText().toString());
                params.put("address", address.getText().toString());
                params.put("meliat", meliat.getText().toString());
                params.put("jensiat", jensiat.getText().toString());
                params.put("fathername", fathername.getText().toString());
                params.put("shenasname", shenasname.getText().toString());
                params.put("postcod", postcod.getText().toString());
                params.put("namecar", namecar.getText().toString());
                params.put("systemcar", systemcar.getText().toString());
                params.put("bimehcod", bimehcod.getText().toString());
                params.put("bimehtarikh", bimehtarikh.getText().toString());
                params.put("tarikhmoayene", tarikhmoayene.getText().toString());
                params.put("vin", vin.getText().toString());
                params.put("carcolor", carcolor.getText().toString());
                params.put("sadere", sadere.getText().toString());
                params.put("modelcar", modelcar.getText().toString());
                params.put("state", stateValue);
                params.put("city", cityValue);
                params.put("salsakht", salsakht.getText().toString());
                params.put("shaba", shaba.getText().toString());
                params.put("bank", bank.getText().toString());
                // The fuel value is the spinner's current item as text, which is the same form
                // that loadDriverInfo matches with getPosition.
                params.put("sokht", sokht.getSelectedItem().toString());
                params.put("cart-bank", cart_bank.getText().toString());

                // Sends the plate as rebuilt in the submit click handler just before this request
                // was queued.
                params.put("pelak",pelakefull);

                return params;
            }

            @Override
            protected Map<String, DataPart> getByteData() {
                // Only images picked since the activity started are attached, each under the same
                // key that loadDriverInfo reads and with a fixed file name. Slots still showing
                // server images send nothing.
                Map<String, DataPart> params = new HashMap<>();
                if (selectedBitmapPicurl != null)
                    params.put("picurl", new DataPart("picurl.jpg", getFileDataFromBitmap(selectedBitmapPicurl)));
                if (selectedBitmapCarFor != null)
                    params.put("piccarfor", new DataPart("car_for.jpg", getFileDataFromBitmap(selectedBitmapCarFor)));
                if (selectedBitmapCarBack != null)
                    params.put("piccarback", new DataPart("car_back.jpg", getFileDataFromBitmap(selectedBitmapCarBack)));
                if (selectedBitmapUserAndCar != null)
                    params.put("picuserandcar", new DataPart("user_car.jpg", getFileDataFromBitmap(selectedBitmapUserAndCar)));
                if (selectedBitmapMeliCart != null)
                    params.put("picmelicart", new DataPart("meli_cart.jpg", getFileDataFromBitmap(selectedBitmapMeliCart)));
                if (selectedBitmapShenasname != null)
                    params.put("picshenasname", new DataPart("shenasname.jpg", getFileDataFromBitmap(selectedBitmapShenasname)));
                if (selectedBitmapCarCartFor != null)
                    params.put("piccarcartfor", new DataPart("car_cart_for.jpg", getFileDataFromBitmap(selectedBitmapCarCartFor)));
                if (selectedBitmapCarCartBack != null)
                    params.put("piccarcartback", new DataPart("car_cart_back.jpg", getFileDataFromBitmap(selectedBitmapCarCartBack)));
                if (selectedBitmapGovahinamePic != null)
                    params.put("govahinamepic", new DataPart("govahinamepic.jpg", getFileDataFromBitmap(selectedBitmapGovahinamePic)));
                if (selectedBitmapGovahinameBackPic != null)
                    params.put("govahinamebackpic", new DataPart("govahinamebackpic.jpg", getFileDataFromBitmap(selectedBitmapGovahinameBackPic)));
                if (selectedBitmapPicsue != null)
                    params.put("picsue", new DataPart("picsue.jpg", getFileDataFromBitmap(selectedBitmapPicsue)));
                if (selectedBitmapPicsalahiat != null)
                    params.put("picsalahiat", new DataPart("picsalahiat.jpg", getFileDataFromBitmap(selectedBitmapPicsalahiat)));
                if (selectedBitmapPiceetiad != null)
                    params.put("piceetiad", new DataPart("piceetiad.jpg", getFileDataFromBitmap(selectedBitmapPiceetiad)));
                return params;
            }
        };
        que.add(multipartRequest);
    }

    /**
     * Compresses to JPEG at quality 80 and returns the whole encoded image as one in-memory array.
     * getByteData calls it once per picked slot, so all the encoded images exist at the same time
     * while the body is built.
     */
    public byte[] getFileDataFromBitmap(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }
}
