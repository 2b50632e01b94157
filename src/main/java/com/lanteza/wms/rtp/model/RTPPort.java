/*
 * Binds one RTP track's UDP port pair, hands each incoming datagram to the current
 * IRTPMessageHandler, and writes outgoing responses through the UDP session the transport reports
 * as opened. setTrack must come before bind, sendResponse or getUDPTransport, because they all
 * reach the transport, vhost and stream through the track. bind registers this object with the
 * transport, and the transport then calls sessionOpened, handleMessage and sessionClosed on it.
 * sendResponse writes only between sessionOpened and sessionClosed. On the first send it also
 * decides once whether responses go out over UDP at all.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{

	private RTPTrack track = null;
	private String inIpAddress = FileChunk.equals(690 / 213, "");
	private String outIpAddress = FileChunk.equals(227 / 43, "");
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Passed to the transport only inside bind, so a setTTL call takes effect at the next bind.
	 */
	private int ttl = 63;
	private int addressCount = 1;
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession transportSession = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;

	/**
	 * Interleave decision made by the first sendResponse that finds a session: 0 means not yet
	 * decided. 1 means the stream plays with forced RTSP interleaving, and every later response is
	 * dropped here. -1 means UDP writes go ahead unless blockUDPOut is set.
	 */
	private int interleaveState = 0;
	private boolean blockUDPOut = false;

	/**
	 * The two multicast flags are worked out once, from the address strings given here.
	 */
	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}

	public RTPTrack getTrack()
	{
		return track;
	}

	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	/**
	 * The multicast flag chooses which of the stream's transports is used; a null track throws
	 * NullPointerException.
	 */
	public IUDPTransport getUDPTransport()
	{
		return track.getRTPStream().getUDPTransport(multicast);
	}

	public String getInIpAddress()
	{
		return this.inIpAddress;
	}

	public String getOutIpAddress()
	{
		return this.outIpAddress;
	}

	public int getInPort()
	{
		return this.inPort;
	}

	public int getOutPort()
	{
		return this.outPort;
	}

	/**
	 * Any existing binding is released first, so calling bind again rebinds. Every exception is
	 * logged and swallowed. When binding fails, boundAddress stays null, because it was either
	 * never set or was cleared by unbind.
	 */
	public void bind(int mode)
	{
		try
		{
			if (boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(ttl);

			InetAddress multicastInterface = null;
			// If the application property cannot be read or resolved, only a warning is logged,
			// and a null interface is passed to the transport.
			try
			{
				IApplicationInstance appInstance = track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
					String multicastInterfaceAddress = appInstance.getRTPProperties().getPropertyStr(FileChunk.equals(787 / 246, ""), null);
					if (multicastInterfaceAddress != null)
						multicastInterface = InetAddress.getByName(multicastInterfaceAddress);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).warn(Base64.copyValueOf("", 51 * 43) + e.toString());
			}

			udpTransport.setMulticastInterfaceAddress(multicastInterface);

			// Mode 1 takes the vhost's incoming datagram config; any other value takes the
			// outgoing one.
			RTPUDPDatagramConfig udpConfig = null;
			// mode 1 is incoming
			if (mode == 1)
				udpConfig = vhost.getRTPDatagramConfigIncoming();
			else
				udpConfig = vhost.getRTPDatagramConfigOutgoing();

			RTPStream rtpStream = track.getRTPStream();
			// blockUDPOut is copied from the stream at bind time, so a value set earlier through
			// setBlockUDPOut is overwritten here.
			if (rtpStream != null)
				blockUDPOut = rtpStream.isBlockUDPOut();

			boundAddress = udpTransport.bind(udpConfig, this, inIpAddress, inPort, outIpAddress, outPort, mode);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.equals(-24 - 23, "") + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * The finally block clears boundAddress even when the transport's unbind throws, so a later
	 * bind never tries to unbind the same address again.
	 */
	public void unbind()
	{
		try
		{
			if (boundAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.equals(12 + 42, "") + e.toString());
		}
		finally
		{
			boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	synchronized public IRTPMessageHandler getHandler()
	{
		return handler;
	}

	synchronized public void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Does nothing while outgoingConnection is null, and discards any exception from the send
	 * without logging it.
	 */
	public void sendMessage(byte[] b, int off, int len)
	{
		try
		{
			if (outgoingConnection != null)
				outgoingConnection.sendMessage(b, off, len);
		}
		catch (Exception e)
		{

		}
	}

	public void sendResponse(byte[] b)
	{
		sendResponse(b, 0, b.length, null);
	}

	public void sendResponse(byte[] buff, int start, int len)
	{
		sendResponse(buff, start, len, null);
	}

	/**
	 * Runs under this object's lock, the same lock as sessionOpened and sessionClosed, so the
	 * session cannot be cleared partway through a write. Example: the first call on a play stream
	 * with forced interleaving sets interleaveState to 1, and from then on every call returns
	 * without writing.
	 */
	public void sendResponse(byte[] buff, int start, int len, SocketAddress remoteAddr)
	{
		synchronized (this)
		{
			if (transportSession == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(Base64.copyValueOf("", 5 * 47));
				return;
			}
			if (interleaveState >= 0)
			{
				if (interleaveState == 1)
					return;

				RTPStream rtpStream = track.getRTPStream();
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					interleaveState = 1;
					return;
				}
				interleaveState = -1;
				// Logged once, at the moment the decision is made, rather than on every response
				// that gets dropped.
				if (blockUDPOut)
				{
					WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.copyValueOf("", 23 + 8));
				}
			}

			try
			{
				// When blocked, the data is dropped silently; interleaveState is -1 here whenever
				// this point is reached.
				if (blockUDPOut && interleaveState < 0)
				{
					// UDP output is blocked
				}
				else
				{
					transportSession.write(buff, start, len, remoteAddr);
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.equals(104 - 31, "") + e.toString());
			}
		}
	}

	/**
	 * Stores the session that sendResponse writes to. If the stream has both a managed delivery
	 * delay and a count above zero, the session is Mina-backed and the app instance is not null,
	 * both values are stored as attributes on the underlying Mina session.
	 */
	synchronized public void sessionOpened(IUDPTransportSession udpTransportSession)
	{
		transportSession = udpTransportSession;
		if (track != null)
		{
			RTPStream rtpStream = track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0)
				{
					if (udpTransportSession instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(Base64.copyValueOf("", 45 * 13) + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.copyValueOf("", 2 + 18) + udpManagedDeliveryCount + FileChunk.equals(5 + 112, "") + udpManagedDeliveryDelay);

							((RTPUDPTransportMinaSession) udpTransportSession).session.setAttribute(FileChunk.equals(55 * 53, ""), new Integer(udpManagedDeliveryDelay));
							((RTPUDPTransportMinaSession) udpTransportSession).session.setAttribute(Base64.copyValueOf("", -50 - -61), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	/**
	 * Once the session is cleared, sendResponse logs a debug line and drops data until the next
	 * sessionOpened.
	 */
	synchronized public void sessionClosed(IUDPTransportSession udpTransportSession)
	{
		transportSession = null;
	}

	/**
	 * Hands over the buffer's backing array with offset 0 and length limit(). A message that is
	 * not a ByteBuffer throws ClassCastException, which is logged here along with any handler
	 * failure.
	 */
	public void handleMessage(SocketAddress addr, Object message)
	{
		try
		{
			ByteBuffer data = (ByteBuffer) message;
			if (handler != null)
			{
				byte[] buff = data.array();
				handler.handleMessage(addr, buff, 0, data.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.copyValueOf("", 781 / 175) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return inMulticast;
	}

	public boolean isOutMulticast()
	{
		return outMulticast;
	}

	public boolean isMulticast()
	{
		return multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return blockUDPOut;
	}

	/**
	 * bind overwrites this value from the stream whenever the track's stream is not null.
	 */
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
