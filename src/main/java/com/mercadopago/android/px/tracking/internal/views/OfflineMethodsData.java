/*
 * Turns the offered payment-type ids into tracking data. createFrom copies the metadata's list, so
 * later changes to the metadata do not reach this object. toMap copies the list again, so a caller
 * holding the map cannot alter the stored ids. The map carries the ids under available_methods and
 * their count, so three ids give available_methods_quantity 3.
 */
package com.mercadopago.android.px.tracking.internal.views;

import com.mercadopago.android.px.model.OfflinePaymentTypesMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tracking data of the offline methods view, copied from the metadata when it is created.
 */
public final class OfflineMethodsData {

    private final List<String> availableMethods;

    private OfflineMethodsData(final List<String> availableMethods) {
        this.availableMethods = availableMethods;
    }

    public static OfflineMethodsData createFrom(final OfflinePaymentTypesMetadata metadata) {
        return new OfflineMethodsData(new ArrayList<>(metadata.getPaymentTypes()));
    }

    public Map<String, Object> toMap() {
        final Map<String, Object> data = new HashMap<>();
        data.put("available_methods", new ArrayList<>(availableMethods));
        data.put("available_methods_quantity", availableMethods.size());
        return data;
    }
}
