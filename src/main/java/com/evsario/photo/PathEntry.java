/*
 * Holds a path, name and key; a null name falls back to the path's last segment via File.getName.
 */
package com.evsario.photo;

import java.io.File;

public class PathEntry {
  public String path;
  public String name;
  public String key;

  public PathEntry(String path, String name, String key) {
    this.path = path;
    if (name != null) {
      this.name = name;
    } else if (path != null) {
      this.name = new File(path).getName();
    }
    this.key = key;
  }
}
