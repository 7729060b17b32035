package com.mercadopago.android.px.model;

import java.util.List;

/**
 * The offline payment methods on offer (ticket, ATM and the like), by id.
 */
public class OfflinePaymentTypesMetadata {

    private final List<String> paymentTypes;

    public OfflinePaymentTypesMetadata(final List<String> paymentTypes) {
        this.paymentTypes = paymentTypes;
    }

    public List<String> getPaymentTypes() {
        return paymentTypes;
    }
}
