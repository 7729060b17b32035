package com.mercadopago.android.px.tracking.internal.views;

import java.util.Map;

/**
 * A screen view to track: the path of the view and the data sent with it.
 */
public abstract class ViewTracker {

    public abstract Map<String, Object> getData();

    public abstract String getViewPath();
}
