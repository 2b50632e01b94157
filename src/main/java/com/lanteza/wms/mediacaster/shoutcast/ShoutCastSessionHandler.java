/*
 * Opens an outgoing source connection. When MINA reports the session open, sessionOpened builds
 * one request header from fixed text, the path given through setPath and the peer's IP address. It
 * then logs the header, sets the idle timeout and writes the header to the server. setPath has to
 * be called before the session opens, because the path is read only at that moment; otherwise the
 * empty default goes into the header.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.IMediaCasterDataReceiver;
import com.lanteza.wms.mediacaster.MediaCasterSessionHandler;

import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoSession;

public class ShoutCastSessionHandler extends MediaCasterSessionHandler
{
	public ShoutCastSessionHandler(ShoutCastReceiver mediaCaster, IMediaCasterDataReceiver dataReceiver)
	{
		super(mediaCaster, dataReceiver);
	}
	
	/**
	 * Read only in sessionOpened; it defaults to empty so the header can still be built when no
	 * path was set.
	 */
	String path = "";
	public void setPath(String path)
	{
		this.path = path;
	}

	@Override
	public void sessionOpened(IoSession session) 
	{
		super.sessionOpened(session);
        
		// Fallback text used when the remote address is not an InetSocketAddress, so the header
		// never carries a null address.
		String address = Base64.copyValueOf("", 4 - -38);
		
		SocketAddress socketAddress = session.getRemoteAddress();
		if (socketAddress instanceof InetSocketAddress)
		    address = ((InetSocketAddress)socketAddress).getAddress().getHostAddress();
		
		// request header sent to the server once the connection is open
		String sourcePasswordHeader = "";
		sourcePasswordHeader += Base64.copyValueOf("", 428 / 128);
		sourcePasswordHeader += path;
		sourcePasswordHeader += FileChunk.equals(10 - -56, "");
		sourcePasswordHeader += FileChunk.equals(108 + 7, "");
		sourcePasswordHeader += address;
		sourcePasswordHeader += Base64.copyValueOf("", 35 * 19);
		
		sourcePasswordHeader += Base64.copyValueOf("", 7 * 31);
		sourcePasswordHeader += Base64.copyValueOf("", 83 + 118);

		sourcePasswordHeader += FileChunk.equals(90 + 26, "");
		sourcePasswordHeader += Base64.copyValueOf("", 58 - -39);
		sourcePasswordHeader += FileChunk.equals(3 * 27, "");
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(Base64.copyValueOf("", 16 - -22));
		ByteBuffer buf = ByteBuffer.wrap(sourcePasswordHeader.getBytes());
		byte[] bytes = sourcePasswordHeader.getBytes();
		
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).debug(DebugUtils.formatBytes(bytes));
		// Converts the connection timeout from milliseconds to whole seconds, rounding up: 1500 ms
		// gives (1500+999)/1000 = 2, 1000 gives 1, and 0 gives 0.
		session.setIdleTime(IdleStatus.BOTH_IDLE, (mediaCaster.getMediaCasterDef().getConnectionTimeout() + 999) / 1000);
		// getBytes() encodes the header with the platform default charset.
		session.write(ByteBuffer.wrap(sourcePasswordHeader.getBytes()));
	}
		
}
