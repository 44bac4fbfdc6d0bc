/*
 * Returns a new, unbound ServerSocket on each create call, leaving binding to the caller.
 */
package net;

import java.io.IOException;
import java.net.ServerSocket;

import sockets.ServerSocketSource;

public class ServerSocketMaker implements ServerSocketSource
{
	@Override
	public ServerSocket create() throws IOException
	{
		return new ServerSocket();
	}
}
