package com.evsario.photo.callbacks;

/** A role the older screens declare (ImageSelectionListener); nothing calls it through this type. */
public interface ImageSelectionListener {
}
