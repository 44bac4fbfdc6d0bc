/*
 * A serializable filter entry that pairs an id and display name with an album result, a three-way
 * check state and hidden, locked and pinned flags. Its colours, dirty flag, bounds and rotation
 * are transient, so Java serialization skips them. After deserialization they hold 0, false or
 * null, because field initializers do not run on that path.
 */
package com.evsario.photo;

import android.graphics.RectF;

import java.io.Serializable;

import app.gallery.ResultItem;

public class FilterItem implements Serializable
{
  /**
   * Three check states, including a middle value between normal and checked; setState stores any
   * of them as given.
   */
  public enum TriState
  {
    tsNormal, tsMixed, tsChecked
  }

  public int id;
  public String name;
  public ResultItem album;
  public TriState state = TriState.tsNormal;

  /**
   * Colours are packed ARGB ints; the leading 0xFF byte makes each default fully opaque.
   */
  transient int textColor = 0xFF000000;
  transient int fillColor = 0xFFFFFFFF;
  transient int borderColor = 0xFF000000;
  transient int highlightColor = 0xFFFF0000;
  transient int shadowColor = 0xFFFFFFFF;
  transient int accentColor = 0xFF0000FF;
  transient boolean dirty = false;
  transient RectF bounds = new RectF();
  transient float rotation = 0f;

  public boolean hidden = false;
  public boolean locked = false;
  public boolean pinned = false;

  public FilterItem(int id1, String name1)
  {
    id = id1;
    name = name1;
  }

  /**
   * Shares the same album reference rather than copying it. Bounds and rotation are not copied, so
   * the copy keeps a new empty RectF and a rotation of 0.
   */
  public FilterItem(FilterItem other)
  {
    this.id = other.id;
    this.name = other.name;
    this.textColor = other.textColor;
    this.fillColor = other.fillColor;
    this.borderColor = other.borderColor;
    this.accentColor = other.accentColor;
    this.shadowColor = other.shadowColor;
    this.highlightColor = other.highlightColor;
    this.dirty = other.dirty;
    this.hidden = other.hidden;
    this.locked = other.locked;
    this.pinned = other.pinned;
    this.state = other.state;
    this.album = other.album;
  }

  public void setState(TriState state1)
  {
    state = state1;
  }


  ;
}
