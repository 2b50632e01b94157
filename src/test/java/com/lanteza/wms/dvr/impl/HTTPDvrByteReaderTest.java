/*
 * Tests that HTTPDvrByteReader's sendRequest returns the whole response header when the server
 * sends it in two writes 300 ms apart. A loopback server on a free port accepts one connection,
 * reads the request, writes the status line, pauses and then writes the rest before closing.
 */
package com.lanteza.wms.dvr.impl;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The DVR's HTTP reader against a server on the loopback address.
 */
public class HTTPDvrByteReaderTest
{
	/**
	 * The timeout turns a reader that waits forever into a failure.
	 */
	@Test(timeout = 20000)
	public void keepsAResponseHeaderThatArrivesInTwoReads() throws Exception
	{
		final String statusLine = "HTTP/1.1 200 OK\r\n";
		final String headerEnd = "Content-Length: 0\r\n\r\n";
		// Port 0 lets the system pick a free port, read back through getLocalPort.
		final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread serverThread = new Thread()
		{
			public void run()
			{
				try
				{
					Socket socket = server.accept();
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					in.read(new byte[4096]);
					out.write(statusLine.getBytes("US-ASCII"));
					out.flush();
					// The pause makes it likely that the two parts reach the reader in separate
					// reads.
					Thread.sleep(300);
					out.write(headerEnd.getBytes("US-ASCII"));
					out.flush();
					socket.close();
				}
				catch (Exception e)
				{
				}
			}
		};
		serverThread.start();

		// the status line is parsed through a hidden string here, so the response is read with sendRequest itself
		String response = new HTTPDvrByteReader("127.0.0.1", server.getLocalPort())
		{
			// The anonymous subclass reaches connect and sendRequest directly.
			String read() throws Exception
			{
				connect();
				return new String(sendRequest("GET /chunk HTTP/1.1\r\n\r\n".getBytes("US-ASCII"), 0, false).buffer, "US-ASCII");
			}
		}.read();
		// Joining first ensures the server thread has finished before its socket is closed.
		serverThread.join();
		server.close();
		assertEquals(statusLine + headerEnd, response);
	}
}
