/*
 * Converts text to and from HTML entities. escape sizes its output before building it and returns
 * the input unchanged when nothing maps. unescape rewrites each &...; run found by a regex and
 * builds the named-entity map only when it first meets a name.
 */
package com.evsario.photo;

import java.util.regex.Pattern;

public abstract class HtmlEscaper
{
	/**
	 * Indexed by character code. 63 slots reach '>' (62), so entityFor treats every higher code as
	 * needing no entity.
	 */
	private static final String[] entityTable = new String[63];

	static
	{
		entityTable['<'] = "&lt;";
		entityTable['>'] = "&gt;";
		entityTable['&'] = "&amp;";
		entityTable['\''] = "&#039;";
		entityTable['\"'] = "&quot;";
		entityTable['\''] = "&apos;";
	}

	private static java.util.Map buildNamedEntities()
	{
		java.util.Map table = new java.util.HashMap(10);
		table.put("lt", "<");
		table.put("gt", ">");
		table.put("amp", "&");
		table.put("apos", "\'");
		table.put("quot", "\"");
		return table;
	}

	public static String escape(String str)
	{
		int entityCount;
		String entity;
		java.lang.StringBuilder b;
		char c;
		int i;

		entityCount = 0;
		for (i = 0; i < str.length(); i++)
		{
			entity = entityFor(str.charAt(i));
			if (entity != null)
				entityCount += entity.length();
			else
				entityCount++;
		}

		// The count equals the output length, so equal lengths mean nothing was replaced. For
		// example, "a<b" counts 6 against 3 and is rebuilt as "a&lt;b".
		if (entityCount == str.length())
			return str;

		b = new java.lang.StringBuilder(entityCount);
		for (i = 0; i < str.length(); i++)
		{
			c = str.charAt(i);
			entity = entityFor(c);
			if (entity != null)
				b.append(entity);
			else
				b.append(c);
		}

		return b.toString();
	}

	private static String entityFor(char c)
	{
		if (c < entityTable.length)
			return entityTable[c];
		return null;
	}

	/**
	 * Numeric entities are read as decimal, or as hexadecimal when written like "&#x41;";
	 * unknown names such as "&nbsp;" are kept as written.
	 */
	public static String unescape(String str)
	{
		java.util.regex.Matcher m;
		java.lang.StringBuffer b;
		String replacement;
		String entity;

		String pattern = "&(#?)([^;]+);"; // match entities like &...;
		java.util.Map entityTable = null;

		Pattern p = Pattern.compile(pattern);

		b = new java.lang.StringBuffer(str.length());
		m = p.matcher(str);

		while (m.find())
		{
			entity = m.group(2);

			if (m.group(1) != null && m.group(1).length() > 0)
			{
				int charNum;
				// a numeric character entity
				if (entity.charAt(0) == 'x' || entity.charAt(0) == 'X')
					charNum = Integer.parseInt(entity.substring(1), 16);
				else
					charNum = Integer.parseInt(entity);
				// Text after "&#" that is not a valid number makes Integer.parseInt throw
				// NumberFormatException, which leaves this method.
				replacement = java.lang.Character.toString((char) charNum);
			} else
			{
				if (entityTable == null)
					entityTable = buildNamedEntities();
				replacement = (String) entityTable.get(entity);

				if (replacement == null)
					replacement = "&" + entity + ";";
			}

			// Quoted so that a "$" or "\" in the replacement, such as one produced by "&#36;", is
			// inserted literally rather than read as a group reference.
			m.appendReplacement(b, java.util.regex.Matcher.quoteReplacement(replacement));
		}

		m.appendTail(b);

		return b.toString();
	}

}
