package com.lanteza.wms.media.h264;

import com.lanteza.wms.amf.AMFPacket;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The SEI messages of an H.264 video packet (FLV framing: 5 byte header, then length prefixed NAL
 * units). Listeners may change the messages; a changed set is put back into the packet with
 * injectSEIMessages as one SEI NAL unit in the place of the first one.
 */
public class H264SEIMessages
{
	public static class SEIMessage
	{
		public int payloadType = 0;
		public byte[] payload = null;

		public SEIMessage(int payloadType, byte[] payload)
		{
			this.payloadType = payloadType;
			this.payload = payload;
		}
	}

	private List<SEIMessage> messages = new ArrayList<SEIMessage>();
	private byte[] originalRBSP = null;

	public List<SEIMessage> getMessages()
	{
		return messages;
	}

	/**
	 * The SEI messages of the packet, or null when it holds none.
	 */
	public static H264SEIMessages extractSEIMessages(AMFPacket packet, int nalLenSize)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		if (data == null || size <= 5)
			return null;
		List<byte[]> nals = H264Utils.splitLengthPrefixed(data, 5, size - 5, nalLenSize);
		if (nals == null)
			return null;
		H264SEIMessages result = null;
		for (byte[] nal : nals)
		{
			if (nal.length < 2 || (nal[0] & 0x1F) != H264Utils.NALTYPE_SEI)
				continue;
			if (result == null)
				result = new H264SEIMessages();
			byte[] rbsp = H264Utils.nalToRBSP(nal, 1, nal.length - 1);
			int pos = 0;
			while (pos < rbsp.length && !(pos == rbsp.length - 1 && (rbsp[pos] & 0xFF) == 0x80))
			{
				int payloadType = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
				{
					payloadType += 255;
					pos++;
				}
				if (pos >= rbsp.length)
					break;
				payloadType += rbsp[pos++] & 0xFF;
				int payloadSize = 0;
				while (pos < rbsp.length && (rbsp[pos] & 0xFF) == 0xFF)
				{
					payloadSize += 255;
					pos++;
				}
				if (pos >= rbsp.length)
					break;
				payloadSize += rbsp[pos++] & 0xFF;
				if (pos + payloadSize > rbsp.length)
					break;
				byte[] payload = new byte[payloadSize];
				System.arraycopy(rbsp, pos, payload, 0, payloadSize);
				pos += payloadSize;
				result.messages.add(new SEIMessage(payloadType, payload));
			}
		}
		if (result != null)
			result.originalRBSP = result.serializeMessages();
		return result;
	}

	private byte[] serializeMessages()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (SEIMessage message : messages)
		{
			int type = message.payloadType;
			while (type >= 255)
			{
				out.write(0xFF);
				type -= 255;
			}
			out.write(type);
			int size = message.payload == null ? 0 : message.payload.length;
			int s = size;
			while (s >= 255)
			{
				out.write(0xFF);
				s -= 255;
			}
			out.write(s);
			if (size > 0)
				out.write(message.payload, 0, size);
		}
		return out.toByteArray();
	}

	public boolean isModified()
	{
		return !java.util.Arrays.equals(originalRBSP, serializeMessages());
	}

	// adds emulation prevention bytes: 00 00 followed by 00..03 gets a 03 between
	private static byte[] rbspToNAL(byte[] rbsp)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(rbsp.length + 8);
		int zeros = 0;
		for (int i = 0; i < rbsp.length; i++)
		{
			int b = rbsp[i] & 0xFF;
			if (zeros >= 2 && b <= 3)
			{
				out.write(3);
				zeros = 0;
			}
			out.write(b);
			zeros = (b == 0) ? zeros + 1 : 0;
		}
		return out.toByteArray();
	}

	/**
	 * Puts the messages back into the packet: one SEI NAL unit where the first one was, the others dropped.
	 */
	public void injectSEIMessages(AMFPacket packet, int nalLenSize)
	{
		byte[] data = packet.getData();
		int size = packet.getSize();
		List<byte[]> nals = H264Utils.splitLengthPrefixed(data, 5, size - 5, nalLenSize);
		if (nals == null)
			return;
		byte[] body = serializeMessages();
		byte[] rbsp = new byte[body.length + 1];
		System.arraycopy(body, 0, rbsp, 0, body.length);
		rbsp[body.length] = (byte) 0x80;
		byte[] seiBody = rbspToNAL(rbsp);

		ByteArrayOutputStream out = new ByteArrayOutputStream(size + seiBody.length);
		out.write(data, 0, 5);
		boolean written = false;
		for (byte[] nal : nals)
		{
			byte[] outNal = nal;
			if (nal.length > 0 && (nal[0] & 0x1F) == H264Utils.NALTYPE_SEI)
			{
				if (written || messages.size() == 0)
					continue;
				outNal = new byte[seiBody.length + 1];
				outNal[0] = nal[0];
				System.arraycopy(seiBody, 0, outNal, 1, seiBody.length);
				written = true;
			}
			for (int i = nalLenSize - 1; i >= 0; i--)
				out.write((outNal.length >> (8 * i)) & 0xFF);
			out.write(outNal, 0, outNal.length);
		}
		packet.setDataBuffer(out.toByteArray());
		originalRBSP = body;
	}
}
