package com.evsario.photo.callbacks;

/** A role the older screens declare (ProtectionListener); nothing calls it through this type. */
public interface ProtectionListener {
}
