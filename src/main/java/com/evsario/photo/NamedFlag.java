/*
 * A mutable pair of a name and an on/off state.
 */
package com.evsario.photo;

public class NamedFlag {
   public String name;
   public boolean enabled;

    public NamedFlag(String name, boolean enabled) {
        this.name = name;
        this.enabled = enabled;
    }
}
