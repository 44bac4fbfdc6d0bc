/*
 * Mutable, serializable holder for two strings, read through getters and replaced together through
 * update.
 */
package com.evsario.photo;

import java.io.Serializable;

public class StringPair implements Serializable
{
	String first;
	String second;

	public StringPair(String f, String s)
	{
		first = f;
		second = s;

	}

	public String getSecond()
	{
		return second;
	}

	public String getFirst()
	{
		return first;
	}

	public void update(String first, String second)
	{
		this.first = first;
		this.second = second;
	}

}
