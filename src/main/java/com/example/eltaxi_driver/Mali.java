/*
 * Shows a driver's finances and lets them ask for a settlement or add balance. onCreate reads the
 * driver id stored under "user" in Hawk, builds one Volley queue and the views, then calls
 * loadFinanceData. That method sends a GET and fills the balance, the last settlement and the
 * transaction list, and it also stores balance and settleableAmount in fields. requestSettlement
 * POSTs that stored settleableAmount and reloads on success, so the amount sent is whatever the
 * latest load returned. The add-balance dialog checks the entered amount and then opens a payment
 * page in a Custom Tab.
 */
package com.example.eltaxi_driver;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.orhanobut.hawk.Hawk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Mali extends AppCompatActivity {

    private TextView tvBalance, tvLastSettlement;
    private Button btnSettleNow;
    private RecyclerView rvTransactions;
    private TransactionAdapter adapter;
    private ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * The value set here is replaced in onCreate by the Hawk value. The id is then used in the GET
     * query, the POST body and the payment URL.
     */
    private String driverMelicod = "1234567890";
    private String apiBaseUrl = "https://api.example/app/malidriver.php";
    private ImageButton btnClose;
    private ImageButton Addmojodi;
    /**
     * Both fields are written only by loadFinanceData. Until its first response arrives they keep
     * Java's default 0.0, which requestSettlement would then send as the amount.
     */
    double balance;
    double settleableAmount;
    private RequestQueue requestQueue;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.mali);
        // EdgeToEdge lets content draw behind the system bars, so the root view is padded by the
        // bar insets to keep it clear of them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Hawk must be initialised before the Hawk.get on the next line can read the stored id.
        Hawk.init(this).build();
        driverMelicod = Hawk.get("user");
        // The queue, the views and the adapter must all exist before loadFinanceData runs, because
        // it queues a request and its callback writes to the views and the adapter.
        requestQueue = Volley.newRequestQueue(this);
        initViews();
        setupRecyclerView();
        loadFinanceData();
        btnClose.setOnClickListener(v -> {
            finish();
        });
        Addmojodi.setOnClickListener(v -> {
            showAddBalanceDialog();
        });
        btnSettleNow.setOnClickListener(v -> {
            requestSettlement();
        });
    }

    private void initViews() {
        tvBalance = findViewById(R.id.textView39);
        tvLastSettlement = findViewById(R.id.textView42);
        btnSettleNow = findViewById(R.id.button5);
        btnClose = findViewById(R.id.pshtibanibtn);
        Addmojodi = findViewById(R.id.addmojodi);
        rvTransactions = findViewById(R.id.tarakoneshlist);
    }

    private void setupRecyclerView() {
        rvTransactions.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TransactionAdapter(this, transactions);
        rvTransactions.setAdapter(adapter);
    }

    private void loadFinanceData() {
        // The driver id goes into the query string as the only parameter of the GET.
        String url = apiBaseUrl + "?melicod=" + driverMelicod;

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET, url, null,
                response -> {
                    try {
                        // All three keys are read with getDouble, so if any is missing a
                        // JSONException jumps to the catch and nothing after it is shown.
                        balance = response.getDouble("balance");
                        double porsantPercent = response.getDouble("porsant_percent");
                        settleableAmount = response.getDouble("settleable_amount");

                        // The cast to long drops the fraction before grouping. For example,
                        // 1234567.8 becomes "1,234,567" (with the locale's separator) followed by
                        // the unit text.
                        tvBalance.setText(String.format(Locale.getDefault(), "%,d", (long)balance) + " ریال");
                        // last_settlement is optional. When it is absent or JSON null, the
                        // previous text stays in place.
                        if (response.has("last_settlement") && !response.isNull("last_settlement")) {
                            JSONObject lastSettlement = response.getJSONObject("last_settlement");
                            String date = lastSettlement.getString("request_date");
                            double amount = lastSettlement.getDouble("amount");
                            tvLastSettlement.setText(String.format(Locale.getDefault(), "%,d ریال - %s", (long)amount, date));
                        }

                        // Each transaction field is read with getString, so one missing key aborts
                        // the whole parse and the adapter keeps its old list. The balance set
                        // above stays visible.
                        if (response.has("recent_transactions")) {
                            List<Transaction> newTransactions = new ArrayList<>();
                            for (int i = 0; i < response.getJSONArray("recent_transactions").length(); i++) {
                                JSONObject tran = response.getJSONArray("recent_transactions").getJSONObject(i);
                                Transaction transaction = new Transaction(
                                        tran.getString("type"),
                                        tran.getString("description"),
                                        tran.getString("transaction_date"),
                                        tran.getString("amount"),
                                        tran.getString("category")
                                );
                                // status is optional and is set only when the server sends it.
                                if (tran.has("status")) {
                                    transaction.setStatus(tran.getString("status"));
                                }
                                newTransactions.add(transaction);
                            }
                            // The adapter's list is replaced only when the array is present.
                            // Without it, the earlier transactions stay on screen.
                            adapter.updateData(newTransactions);
                        }

                    } catch (JSONException e) {
                        Toast.makeText(this, "خطا در پردازش اطلاعات", Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                },
                error -> {
                    Toast.makeText(this, "خطا در دریافت اطلاعات مالی", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
        );

        requestQueue.add(request);
    }

    /**
     * The amount is not entered by the user. It is the settleableAmount kept from the last
     * successful load.
     */
    private void requestSettlement() {
        JSONObject params = new JSONObject();
        try {
            params.put("melicod", driverMelicod);
            params.put("amount", settleableAmount);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST, apiBaseUrl, params,
                response -> {
                    try {
                        // The request counts as successful only when "success" is present and
                        // true. Anything else shows the server's "error" text, or a fallback
                        // message if there is none.
                        if (response.has("success") && response.getBoolean("success")) {
                            Toast.makeText(this, "درخواست تسویه حساب با موفقیت ثبت شد", Toast.LENGTH_LONG).show();

                            // Reloading refreshes the balance and settleableAmount after the
                            // server has recorded the settlement.
                            loadFinanceData();
                        } else {
                            String errorMessage = response.has("error") ? response.getString("error") : "خطای نامشخص";
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        // A malformed reply here is only logged, so the user sees no message.
                        e.printStackTrace();
                    }
                },
                error -> {
                    Toast.makeText(this, "خطا در ارسال درخواست", Toast.LENGTH_SHORT).show();
                    error.printStackTrace();
                }
        ) {
            // Every POST from this request carries a JSON Content-Type header.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                return headers;
            }
        };

        requestQueue.add(request);
    }
    private void showAddBalanceDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_add_balance, null);
        builder.setView(dialogView);

        EditText editText = dialogView.findViewById(R.id.amount_input);
        Button submitButton = dialogView.findViewById(R.id.submit_button);

        AlertDialog dialog = builder.create();
        dialog.show();

        submitButton.setOnClickListener(v -> {
            String amountStr = editText.getText().toString();
            // Checks run in order: empty, then not an int, then below 100000. Each sets an error
            // on the field and returns, so the dialog stays open.
            if (amountStr.isEmpty()) {
                editText.setError("لطفا مبلغ را وارد کنید");
                return;
            }

            int enteredAmount;
            try {
                // parseInt rejects decimals such as "1000.5" and values beyond int range such as
                // "3000000000". Both lead to the invalid-amount error.
                enteredAmount = Integer.parseInt(amountStr);
            } catch (NumberFormatException e) {
                editText.setError("مبلغ وارد شده معتبر نیست");
                return;
            }
            if (enteredAmount < 100000) {
                editText.setError("حداقل مبلغ ۱۰۰,۰۰۰ ریال می‌باشد");
                return;
            }
            // The payment page is launched first, and the dialog closes only after that call
            // returns.
            proceedToPayment(enteredAmount);
            dialog.dismiss();
        });
    }
    private void proceedToPayment(int usedAmount) {
        // The amount and the driver id are passed to the payment page only as query parameters.
        String paymentUrl = "https://api.example/app/pardakhtdriver.php?amount=" + usedAmount + "&melicod=" + driverMelicod;

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setToolbarColor(ContextCompat.getColor(this, R.color.dark_surface));
        builder.setShowTitle(true);
        builder.addDefaultShareMenuItem();
        CustomTabsIntent customTabsIntent = builder.build();

        try {
            customTabsIntent.launchUrl(this, Uri.parse(paymentUrl));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "مرورگر مناسب یافت نشد", Toast.LENGTH_SHORT).show();
        }
    }
}
