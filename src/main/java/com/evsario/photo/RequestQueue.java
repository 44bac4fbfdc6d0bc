package com.evsario.photo;

import java.util.ArrayList;

/**
 * A plain ArrayList with no locking. Callers use requests directly.
 */
public class RequestQueue
{
	public ArrayList<ImageInfo> requests = new ArrayList<ImageInfo>();

	public void addRequest(ImageInfo ii)
	{
		requests.add(ii);
	}

	public void clearRequests()
	{
		requests.clear();
	}

	/**
	 * The drawer's quick links (AppState.uiState), filled by ImageDatabase.loadQuickLinks in
	 * display order. lock is the list itself, so holding either guards the same list.
	 */
	public final ArrayList<QuickLinkRequest> quickLinks = new ArrayList<QuickLinkRequest>();
	public final Object lock = quickLinks;

	public void add(QuickLinkRequest request)
	{
		quickLinks.add(request);
	}

	public void clear()
	{
		quickLinks.clear();
	}
}
