/*
 * Tracks the offline payment methods view of the one-tap review screen. The constructor turns the
 * given OfflinePaymentTypesMetadata into an OfflineMethodsData once. getData returns that object's
 * map, and getViewPath returns the fixed path constant.
 */
package com.mercadopago.android.px.tracking.internal.views;

import com.mercadopago.android.px.model.OfflinePaymentTypesMetadata;

import java.util.Map;

public final class OfflineMethodsViewTracker extends ViewTracker {

    public static final String PATH_REVIEW_OFFLINE_METHODS_VIEW = "/px_checkoutreview/one_tap/offline_methods";

    private final OfflineMethodsData data;

    public OfflineMethodsViewTracker(final OfflinePaymentTypesMetadata type) {
        data = OfflineMethodsData.createFrom(type);
    }

    @Override
    public Map<String, Object> getData() {
        return data.toMap();
    }

    @Override
    public String getViewPath() {
        return PATH_REVIEW_OFFLINE_METHODS_VIEW;
    }
}
