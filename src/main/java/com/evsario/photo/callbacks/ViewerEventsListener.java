package com.evsario.photo.callbacks;

/** A role the older screens declare (ViewerEventsListener); nothing calls it through this type. */
public interface ViewerEventsListener {
}
