/*
 * Holds one transaction's five text fields, fixed at construction, plus a status that starts empty
 * and may be set later.
 */
package com.example.eltaxi_driver;

/**
 * One entry of the driver's recent transactions, as Mali reads it from malidriver.php.
 */
public class Transaction {
    private final String type, description, transactionDate, amount, category;
    /**
     * Starts as the empty string rather than null. TransactionAdapter calls isEmpty() on it and
     * hides the status view for entries whose status was never set.
     */
    private String status = "";

    public Transaction(String type, String description, String transactionDate, String amount, String category) {
        this.type = type;
        this.description = description;
        this.transactionDate = transactionDate;
        this.amount = amount;
        this.category = category;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getType() { return type; }

    public String getDescription() { return description; }

    public String getTransactionDate() { return transactionDate; }

    public String getAmount() { return amount; }

    public String getCategory() { return category; }

    public String getStatus() { return status; }
}
