/*
 * A local HttpServer on a free loopback port serves 1000 patterned bytes as the remote file and
 * records the Authorization header it receives. The test registers that URL with VideoServer under
 * id 77 and a token, starts it, and requests ranges from VideoServer.buildUrl(77). Each response's
 * status, Content-Range and body are checked against slices of the same array. tearDown stops both
 * servers so that neither the singleton's state nor the port carries over to the next test.
 */
package com.evsario.photo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Arrays;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import video.VideoServer;

/** The local video proxy serves the byte ranges the player asks for from a remote stream. */
@RunWith(RobolectricTestRunner.class)
public class VideoServerTest
{
	HttpServer remote;
	byte[] clip = new byte[1000];
	String seenToken;

	@Before
	public void setUp() throws Exception
	{
		// (byte)(i * 7) wraps modulo 256, so slices at different offsets differ: byte 100 is 700
		// mod 256 = 188, which is -68 as a signed byte.
		for (int i = 0; i < clip.length; i++)
			clip[i] = (byte) (i * 7);
		// the cloud's file, served from this machine
		remote = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Port 0 above lets the system pick a free port, read back in the test through getAddress.
		// This handler sends the whole file with 200 whatever Range is asked, so every range
		// checked below has to be cut by VideoServer.
		remote.createContext("/clip.mp4", exchange -> {
			seenToken = exchange.getRequestHeaders().getFirst("Authorization");
			exchange.sendResponseHeaders(200, clip.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(clip);
			}
		});
		remote.start();
	}

	@After
	public void tearDown()
	{
		// The singleton is stopped so the next test's getInstance does not find it still running.
		VideoServer.getInstance().stop();
		remote.stop(0);
	}

	static byte[] read(HttpURLConnection c) throws Exception
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream())
		{
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1)
				buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	@Test
	public void servesByteRangesOfRemoteStream() throws Exception
	{
		VideoServer server = VideoServer.getInstance();
		server.addRemote("http://127.0.0.1:" + remote.getAddress().getPort() + "/clip.mp4", "tok", 77);
		server.start();

		HttpURLConnection c = (HttpURLConnection) new URL(VideoServer.buildUrl(77)).openConnection();
		c.setRequestProperty("Range", "bytes=100-199");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 100-199/1000", c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(clip, 100, 200), read(c));
		// The token given to addRemote must reach the remote as a Bearer Authorization header.
		assertEquals("Bearer tok", seenToken);

		c = (HttpURLConnection) new URL(VideoServer.buildUrl(77)).openConnection();
		// A suffix range: the last 10 bytes of 1000, offsets 990 to 999.
		c.setRequestProperty("Range", "bytes=-10");
		assertEquals(206, c.getResponseCode());
		assertEquals("bytes 990-999/1000", c.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(clip, 990, 1000), read(c));

		c = (HttpURLConnection) new URL(VideoServer.buildUrl(77)).openConnection();
		// With no Range header the whole 1000 bytes come back with 200.
		assertEquals(200, c.getResponseCode());
		assertArrayEquals(clip, read(c));
	}
}
