package com.mercadopago.android.px.core;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the payment checkout's screen: no payment can be made here, so it closes at once
 * and answers unpaid (RESULT_CANCELED).
 */
public class CheckoutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
