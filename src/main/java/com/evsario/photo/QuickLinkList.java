/*
 * Thin wrapper over a public list of quick-link requests; add appends and clear empties, and
 * neither method synchronizes.
 */
package com.evsario.photo;

import java.util.ArrayList;

public class QuickLinkList
{
	public ArrayList<QuickLinkRequest> items = new ArrayList<QuickLinkRequest>();
	
	public QuickLinkList()
	{
	
	}
	
	public void add(QuickLinkRequest request)
	{
		items.add(request);
	}
	
	public void clear()
	{
		items.clear();
	}
}
