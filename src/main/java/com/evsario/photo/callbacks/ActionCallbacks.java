package com.evsario.photo.callbacks;

/** A role the older screens declare (ActionCallbacks); nothing calls it through this type. */
public interface ActionCallbacks {
}
