package com.google.android.libraries.places.widget.model;

/** Stand-in for Google's Places SDK: how the search screen opens; the stand-in has one kind. */
public enum AutocompleteActivityMode { FULLSCREEN }
