/*
 * Holds a path string paired with a boolean enabled flag.
 */
package com.evsario.photo;

public class PathFlagPair {
    public String path;
    public boolean enabled;

    public PathFlagPair(String path, boolean enabled) {
        this.path = path;
        this.enabled = enabled;
    }

}
