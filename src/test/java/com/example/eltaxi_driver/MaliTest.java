/*
 * Drives the finance screen, opened from the main screen, through its two actions and checks each
 * one against the backend's driver record. openMali waits for the balance text first, so every
 * test starts from loaded data. The settlement test relies on the backend's settle rule, which
 * refuses any amount above the remaining balance. The balance test walks the amount dialog through
 * its input errors before a valid amount opens the payment page.
 */
package com.example.eltaxi_driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import android.app.Dialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MaliTest extends AppTest {

    private Activity openMali() throws Exception {
        Activity main = openMain();
        Activity mali = open(main, R.id.button_mali);
        // Loading is asynchronous, so this waits for the balance before any test reads the list or
        // the other fields.
        await(() -> text(mali, R.id.textView39).equals("2,500,000 ریال"));
        return mali;
    }

    private static int rows(Activity mali) {
        return ((RecyclerView) mali.findViewById(R.id.tarakoneshlist)).getAdapter().getItemCount();
    }

    @Test
    public void settlingRecordsTheRequestAndASecondRequestGetsTheStandInsError() throws Exception {
        Activity mali = openMali();
        // Before any request the list holds the two seeded transactions and no settlement has been
        // recorded.
        assertEquals(2, rows(mali));
        assertEquals("-", text(mali, R.id.textView42));

        mali.findViewById(R.id.button5).performClick();
        // The backend accepts the request only if the amount is at most the balance, and the
        // balance then drops to 0. So the request was for the whole 2,500,000. settle also appends
        // one settlement and one transaction, which is why the list grows from 2 to 3 rows.
        await(() -> text(mali, R.id.textView39).equals("0 ریال"));
        assertEquals("درخواست تسویه حساب با موفقیت ثبت شد", ShadowToast.getTextOfLatestToast());
        assertTrue(text(mali, R.id.textView42).startsWith("2,500,000 ریال - "));
        assertEquals(3, rows(mali));
        assertEquals(1, backend.driver(DRIVER).optJSONArray("settlements").length());

        // With the balance now 0, any amount is either 0 or above the balance, so settle refuses
        // it, its error text reaches the toast and the settlement count stays at 1.
        mali.findViewById(R.id.button5).performClick();
        await(() -> "مبلغی برای تسویه وجود ندارد".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, backend.driver(DRIVER).optJSONArray("settlements").length());
    }

    @Test
    public void addingBalanceChecksTheAmountThenOpensThePaymentPage() throws Exception {
        Activity mali = openMali();
        mali.findViewById(R.id.addmojodi).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.amount_input);
        // The empty field, 50000 and 3000000000 each set their own error and start no activity.
        // Only 150000 passes all the checks.
        dialog.findViewById(R.id.submit_button).performClick();
        assertEquals("لطفا مبلغ را وارد کنید", amount.getError().toString());
        amount.setText("50000");
        dialog.findViewById(R.id.submit_button).performClick();
        assertEquals("حداقل مبلغ ۱۰۰,۰۰۰ ریال می‌باشد", amount.getError().toString());
        amount.setText("3000000000");
        dialog.findViewById(R.id.submit_button).performClick();
        assertEquals("مبلغ وارد شده معتبر نیست", amount.getError().toString());
        assertNull(shadowOf(mali).getNextStartedActivity());

        amount.setText("150000");
        dialog.findViewById(R.id.submit_button).performClick();
        // The accepted amount and DRIVER are carried in the query of a view intent for the payment
        // page.
        Intent page = shadowOf(mali).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://api.example/app/pardakhtdriver.php?amount=150000&melicod=" + DRIVER, page.getDataString());

        mali.findViewById(R.id.pshtibanibtn).performClick();
        assertTrue(mali.isFinishing());
    }
}
