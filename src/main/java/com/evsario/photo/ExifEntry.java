/*
 * Plain data holder pairing a display name with a path and a selection flag that defaults to
 * unselected.
 */
package com.evsario.photo;

public class ExifEntry {
  public String name;
  public String path;
  public boolean selected = false;

  public ExifEntry() {

  }

  public ExifEntry(String name, String path, boolean selected) {
    super();
    this.name = name;
    this.path = path;
    this.selected = selected;
  }
}
