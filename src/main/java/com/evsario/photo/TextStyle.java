/*
 * Serializable text style holding an id, a name, colours, a style state and a font. The transient
 * colours, underline flag, bounds and radius are not serialised; after deserialisation they hold
 * Java defaults (0, false, null), not the initial values shown, because field initialisers do not
 * run then.
 */
package com.evsario.photo;

import android.graphics.Color;
import android.graphics.RectF;

import app.adapters.ToolbarItem;

public class TextStyle implements java.io.Serializable
{
	public enum StyleType { tsNormal, tsMixed, tsChecked }
	public int id;
	public String name;
	transient int strokeColor = Color.BLACK; 
	transient int fillColor = Color.WHITE;
	transient int shadowColor = Color.BLACK;
	transient int glowColor = Color.RED;
	transient int backgroundColor = Color.WHITE;
	transient int tintColor = Color.BLUE;
	transient boolean underlined = false;
	public boolean allowMixed = false;
	public boolean isCurrent = false;
	public boolean isNew = false;
	transient RectF bounds = new RectF();
	transient float radius = 0;
	public StyleType style = StyleType.tsNormal;
	public ToolbarItem font;
	
	public TextStyle(int id, String name)
	{
		this.id = id;
		this.name = name;
	}
	
	/**
	 * Copies every field except bounds and radius, so the copy starts with a new empty RectF and
	 * radius 0; font is the same object reference.
	 */
	public TextStyle(TextStyle other)
	{
		this.id = other.id;
		this.name = other.name;
		this.strokeColor = other.strokeColor;
		this.fillColor = other.fillColor;
		this.shadowColor = other.shadowColor;
		this.glowColor = other.glowColor;
		this.backgroundColor = other.backgroundColor;
		this.tintColor = other.tintColor;
		this.underlined = other.underlined;
		this.allowMixed = other.allowMixed;
		this.isCurrent = other.isCurrent;
		this.isNew = other.isNew;
		this.style = other.style;
		this.font = other.font;
	}
	
	public void setStyle(StyleType s)
	{
		this.style = s;
	}
}
