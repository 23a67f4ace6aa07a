/*
 * Screen with only a back button: start opens it from any context, onCreate sets its layout and
 * wires the button, and onClick finishes the activity.
 */
package com.dorsaria.miinfm.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorsaria.miinfm.R;

/**
 * Shows how to reach customer service.
 */
public class CustomerServiceActivity extends BaseActivity implements View.OnClickListener {

    public static void start(Context context) {
        // A null context is ignored instead of throwing.
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, CustomerServiceActivity.class);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_customer_service);

        // The method reference sends the click to onClick, which checks the view id, so other
        // views could share the same handler.
        findViewById(R.id.btn_back).setOnClickListener(this::onClick);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }
}
