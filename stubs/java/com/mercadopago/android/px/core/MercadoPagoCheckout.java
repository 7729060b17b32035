package com.mercadopago.android.px.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the payment checkout, a billing service that cannot run here. It opens
 * {@link CheckoutActivity}, which always answers unpaid; nothing makes it pay.
 */
public class MercadoPagoCheckout {
    private final String publicKey;
    private final String preferenceId;

    private MercadoPagoCheckout(String publicKey, String preferenceId) {
        this.publicKey = publicKey;
        this.preferenceId = preferenceId;
    }

    public void startPayment(Context context, int requestCode) {
        ((Activity) context).startActivityForResult(new Intent(context, CheckoutActivity.class)
                .putExtra("public_key", publicKey)
                .putExtra("preference_id", preferenceId), requestCode);
    }

    public static class Builder {
        private final String publicKey;
        private final String preferenceId;

        public Builder(String publicKey, String preferenceId) {
            this.publicKey = publicKey;
            this.preferenceId = preferenceId;
        }

        public MercadoPagoCheckout build() {
            return new MercadoPagoCheckout(publicKey, preferenceId);
        }
    }
}
