package com.google.android.libraries.places.widget;

import androidx.fragment.app.Fragment;

/** Stand-in for Google's Places SDK search fragment; the app only declares a field of it. */
public class AutocompleteSupportFragment extends Fragment {
}
