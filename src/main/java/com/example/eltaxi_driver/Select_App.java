/*
 * Shows the select_app layout and wires its single button to start DriverMainActivity; the screen
 * does nothing else.
 */
package com.example.eltaxi_driver;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

/**
 * The screen Login opens after sign-in: its taxi button opens the driver's main screen.
 */
public class Select_App extends AppCompatActivity {

    MaterialButton eltaxibutton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_app);
        eltaxibutton = findViewById(R.id.eltaxibutton);
        // This screen is not finished here, so it stays on the back stack beneath the taxi screen.
        eltaxibutton.setOnClickListener(v -> startActivity(new Intent(Select_App.this, DriverMainActivity.class)));
    }
}
