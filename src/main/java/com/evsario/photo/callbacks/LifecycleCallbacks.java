package com.evsario.photo.callbacks;

/** A role the older screens declare (LifecycleCallbacks); nothing calls it through this type. */
public interface LifecycleCallbacks {
}
