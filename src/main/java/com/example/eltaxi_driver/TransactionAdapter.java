/*
 * Binds each Transaction to an item_transaction row. The title joins type and category, and the
 * date field is split into a date view and a time view. The amount is grouped by thousands and
 * followed by the currency word, and the status view appears only when the status is non-empty.
 * The list is the caller's own object: updateData refills it in place and redraws every row.
 */
package com.example.eltaxi_driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Shows Mali's transactions, one item_transaction row each.
 */
public class TransactionAdapter extends RecyclerView.Adapter<TransactionAdapter.ViewHolder> {
    private final Context context;
    /**
     * This is the caller's list itself, not a copy, so updateData's clear and addAll change what
     * the caller holds as well.
     */
    private final List<Transaction> transactions;

    public TransactionAdapter(Context context, List<Transaction> transactions) {
        this.context = context;
        this.transactions = transactions;
    }

    /**
     * Keeps the same list object. notifyDataSetChanged redraws every row because no per-item
     * change is tracked.
     */
    public void updateData(List<Transaction> newTransactions) {
        transactions.clear();
        transactions.addAll(newTransactions);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_transaction, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Transaction transaction = transactions.get(position);
        holder.title.setText(transaction.getType() + " - " + transaction.getCategory());
        holder.description.setText(transaction.getDescription());
        // transaction_date is "date time"; each part has its own view.
        String[] dateTime = transaction.getTransactionDate().split(" ", 2);
        holder.date.setText(dateTime[0]);
        holder.time.setText(dateTime.length > 1 ? dateTime[1] : "");
        String amount = transaction.getAmount();
        try {
            // "1234567" becomes "1,234,567", and any fraction is rounded away by the pattern. The
            // separator follows the default locale. Text that does not parse as a number is shown
            // unchanged.
            amount = new DecimalFormat("#,###").format(Double.parseDouble(amount));
        } catch (NumberFormatException ignored) {
        }
        holder.amount.setText(amount + " ریال");
        holder.status.setText(transaction.getStatus());
        holder.status.setVisibility(transaction.getStatus().isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView title, description, date, time, amount, status;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.tv_title);
            description = itemView.findViewById(R.id.tv_description);
            date = itemView.findViewById(R.id.tv_date);
            time = itemView.findViewById(R.id.tv_time);
            amount = itemView.findViewById(R.id.tv_amount);
            status = itemView.findViewById(R.id.tv_status);
        }
    }
}
