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
}
