package sockets;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Makes the listening socket for server.HttpServer.
 */
public interface ServerSocketSource
{
	ServerSocket create() throws IOException;
}
