package com.evsario.photo;

import android.graphics.Color;
import android.graphics.RectF;

import app.adapters.ToolbarItem;

public class TextStyle implements java.io.Serializable
{
	public enum StyleType { tsNormal, tsMixed, tsChecked }
	public int styleId;
	public String name;
	/**
	 * Java serialization skips transient fields, so a deserialized instance has them at 0, false
	 * or null rather than these initial values.
	 */
	transient int strokeColor = Color.BLACK; 
	transient int fillColor = Color.WHITE;
	transient int shadowColor = Color.BLACK;
	transient int glowColor = Color.RED;
	transient int backgroundColor = Color.WHITE;
	transient int tintColor = Color.BLUE;
	transient boolean underlined = false;
	public boolean showShadow = false;
	public boolean showOutline = false;
	public boolean showBackground = false;
	transient RectF bounds = new RectF();
	transient float radius = 0;
	public StyleType style = StyleType.tsNormal;
	public ToolbarItem font;
	
	public TextStyle(int styleId, String name)
	{
		this.styleId = styleId;
		this.name = name;
	}
	
	/**
	 * Copies every field except bounds and radius, which keep their defaults. font is shared by
	 * reference.
	 */
	public TextStyle(TextStyle other)
	{
		this.styleId = other.styleId;
		this.name = other.name;
		this.strokeColor = other.strokeColor;
		this.fillColor = other.fillColor;
		this.shadowColor = other.shadowColor;
		this.glowColor = other.glowColor;
		this.backgroundColor = other.backgroundColor;
		this.tintColor = other.tintColor;
		this.underlined = other.underlined;
		this.showShadow = other.showShadow;
		this.showOutline = other.showOutline;
		this.showBackground = other.showBackground;
		this.style = other.style;
		this.font = other.font;
	}
	
	public void setStyle(StyleType s)
	{
		this.style = s;
	}
}
