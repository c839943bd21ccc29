/*
 * Shows the signed-in driver's list of trip rows. On creation it opens a loading dialog and posts
 * the driver id stored in Hawk under "user" to Sel_URL. It then parses the JSON array reply into
 * Modelpishin items and binds them through AdapterPishin to a one-column RecyclerView. Both the
 * success and the error listener close the dialog. The back button opens Profile and finishes this
 * screen, and a granted result for permission request 1000 asks the bound adapter to save a PDF.
 */
package com.example.eltaxi_driver;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pishin extends AppCompatActivity {
    private AdapterPishin adapter;
    String[] idsafar, drivername, drivercar, driverpicurl, price, startaddress, endaddress, timesafar, level;
    private ArrayList<Modelpishin> items = new ArrayList<>();
    RecyclerView rec;
    ImageButton back;
    LoadingDialog dialog;
    JSONArray jsonArray;
    public static final String Sel_URL = "https://taxiservice.example/driverapi/pishinedriver.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.pishin);
        // Edge-to-edge lets content draw under the system bars, so the root view is padded by
        // their insets to keep the list and back button clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });
        // Hawk must be initialised before the request runs, because getParams reads the driver id
        // from it.
        Hawk.init(this).build();
        rec = findViewById(R.id.recpishine);
        back = findViewById(R.id.back);
        dialog = new LoadingDialog(this);
        dialog.show("درحال  دریافت اطلاعات...");
        // Sendrequest only builds and queues the request, and parsing happens later in the
        // callback. The checked JSONException in its signature is wrapped here so onCreate can
        // call it.
        try {
            Sendrequest();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Pishin.this, Profile.class));
                finish();
            }
        });
    }

    /**
     * Posts iddriver to Sel_URL on a new Volley queue. Volley calls one of the two listeners on
     * the main thread, which fill the list or show a toast.
     */
    public void Sendrequest() throws JSONException {

        StringRequest stringRequest = new StringRequest(Request.Method.POST, Sel_URL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                dialog.dismiss();
                // Shorter replies count as "no trips". For example, "[]" has length 2, so it shows
                // the empty toast and leaves the list unbound.
                if (response.length() >= 5) {
                    try {
                        jsonArray = new JSONArray(response);
                        // The parallel arrays are reallocated to the reply's length on each reply,
                        // so index i lines up with the i-th JSON object.
                        idsafar = new String[jsonArray.length()];
                        level = new String[jsonArray.length()];
                        startaddress = new String[jsonArray.length()];
                        endaddress = new String[jsonArray.length()];
                        drivername = new String[jsonArray.length()];
                        drivercar = new String[jsonArray.length()];
                        driverpicurl = new String[jsonArray.length()];
                        price = new String[jsonArray.length()];
                        timesafar = new String[jsonArray.length()];

                        // The items list is a field that outlives one reply, so it is cleared to
                        // stop a second reply from appending duplicates.
                        items.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // A missing key throws JSONException, so no adapter is set in this
                            // call and the error is told.
                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            idsafar[i] = jsonObject.getString("idsafar");
                            drivername[i] = jsonObject.getString("fullname");
                            drivercar[i] = jsonObject.getString("namecar");
                            driverpicurl[i] = jsonObject.getString("picurl");
                            price[i] = jsonObject.getString("price");
                            startaddress[i] = jsonObject.getString("startaddress");
                            endaddress[i] = jsonObject.getString("endaddress");
                            // Joins the date, a label and the time into one display string. For
                            // example, date D and time T give "D ساعت: T".
                            timesafar[i] = jsonObject.getString("date") + " ساعت: " + jsonObject.getString("time");
                            level[i] = jsonObject.getString("level");


                            // The argument order, with the addresses before the price and the
                            // joined time passed twice, must match the Modelpishin constructor's
                            // parameter order.
                            items.add(new Modelpishin(idsafar[i], drivername[i], drivercar[i], driverpicurl[i], startaddress[i], endaddress[i], price[i],
                                    timesafar[i], timesafar[i], level[i]));
                        }
                        adapter = new AdapterPishin(items, Pishin.this);
                        // Span count 1 with vertical orientation lays the items out as a single
                        // scrolling column.
                        rec.setLayoutManager(new StaggeredGridLayoutManager(1, LinearLayoutManager.VERTICAL));
                        rec.setAdapter(adapter);


                    } catch (JSONException e) {
                        dialog.dismiss();
                        e.printStackTrace();
                        Toast.makeText(Pishin.this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(Pishin.this, "درحال حاظر سفری برای نمایش وجود ندارد", Toast.LENGTH_SHORT).show();
                }


            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                dialog.dismiss();
                // The error's toString is shown as is, with no retry.
                Toast.makeText(Pishin.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }) {
            @NonNull
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The value stored in Hawk under "user" is sent as iddriver, which is the only
                // parameter the server receives.
                params.put("iddriver", Hawk.get("user"));
                return params;
            }
        };
        RequestQueue requestQueue = Volley.newRequestQueue(this);
        requestQueue.add(stringRequest);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // After the super call, only results for request code 1000 are handled, and other codes
        // are ignored.
        if (requestCode == 1000) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // کاربر مجوز را داد - ذخیره فایل را فراخوانی کنید
                AdapterPishin adapter = (AdapterPishin) rec.getAdapter();
                if (adapter != null) {
                    adapter.savePdf();
                }
            } else {
                Toast.makeText(this, "مجوز ذخیره در حافظه داده نشد!", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
