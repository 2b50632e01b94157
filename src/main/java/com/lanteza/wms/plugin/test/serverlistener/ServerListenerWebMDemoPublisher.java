/*
 * Starts one daemon thread for each configured stream when the server initialises. Each thread
 * reads its WebM file fully into memory, parses it into packets and feeds them to a Publisher at
 * their own pace, looping until stopped. WebMPackets collects the parser callbacks: onTrackVideo
 * or onTrackAudio sets pending codec details that the next onTrack binds to a track number, and
 * after that only blocks of bound tracks are kept. onServerShutdownStart stops every thread with
 * the running flag and an interrupt, and each thread then unpublishes and closes its own
 * publisher.
 */
package com.lanteza.wms.plugin.test.serverlistener;

import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMConstants;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.mediareader.webm.WebMReaderContext;
import com.lanteza.wms.mediareader.webm.WebMReaderParser;
import com.lanteza.wms.mediareader.webm.WebMReaderParserNotifyBase;
import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

/**
 * A server listener that publishes WebM files (VP8 video, Vorbis audio) as live streams, over and
 * over, for trying out WebM playback. The server property webmDemoPublisherStreams lists them,
 * comma separated, as application/instance/stream=file, the file in the application instance's
 * content folder.
 */
public class ServerListenerWebMDemoPublisher implements IServerNotify2
{
	public static final String PROPERTY_STREAMS = "webmDemoPublisherStreams";

	/**
	 * Holds the started publishers so that shutdown can stop them; onServerInit adds to it and
	 * onServerShutdownStart empties it.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	/**
	 * The packets of a WebM file as the server carries them: codec config packets with the track
	 * entries, then the frames in file order with their times.
	 */
	static class WebMPackets extends WebMReaderParserNotifyBase
	{
		/**
		 * -1 means no track is bound yet; only the first video and first audio track get bound,
		 * and blocks of any other track are dropped.
		 */
		long videoTrack = -1;
		long audioTrack = -1;
		MediaCodecInfoVideo videoInfo = null;
		MediaCodecInfoAudio audioInfo = null;
		List<byte[]> packets = new ArrayList<byte[]>();
		List<Long> timecodes = new ArrayList<Long>();
		List<Integer> types = new ArrayList<Integer>();
		/**
		 * Codec details waiting for the next onTrack, which clears both, so details not taken by a
		 * free slot are discarded.
		 */
		private MediaCodecInfoVideo pendingVideo = null;
		private MediaCodecInfoAudio pendingAudio = null;

		public void onTrackVideo(long desiredWidth, long desiredHeight, long displayWidth, long displayHeight, long aspectRatioType[], double frameRate, boolean interlaced)
		{
			pendingVideo = new MediaCodecInfoVideo();
			pendingVideo.setCodecId(8);
			pendingVideo.setVideoWidth((int) desiredWidth);
			pendingVideo.setVideoHeight((int) desiredHeight);
			pendingVideo.setDisplayWidth((int) displayWidth);
			pendingVideo.setDisplayHeight((int) displayHeight);
			pendingVideo.setFrameRate(frameRate);
		}

		public void onTrackAudio(double samplingFrequency, double outputSamplingFrequency, long channels, long bitDepth)
		{
			pendingAudio = new MediaCodecInfoAudio();
			pendingAudio.setCodecId(9);
			pendingAudio.setAudioSampleFrequency((int) samplingFrequency);
			pendingAudio.setAudioChannels((int) channels);
		}

		public void onTrack(long number, long uid, byte[] uidBytes, long defaultDuration, String codecId, String codecName, byte[] codecPrivate)
		{
			if (pendingVideo != null && videoTrack < 0)
			{
				videoTrack = number;
				videoInfo = pendingVideo;
				// Falls back to a rate derived from the default frame duration only when the
				// header gave no positive rate and the duration is positive, which also avoids
				// dividing by zero.
				if (videoInfo.getFrameRate() <= 0 && defaultDuration > 0)
					videoInfo.setFrameRate((double) WebMConstants.NANOSECONDS / defaultDuration);
			}
			else if (pendingAudio != null && audioTrack < 0)
			{
				audioTrack = number;
				audioInfo = pendingAudio;
				// Only the audio track keeps codecPrivate, as its codec config.
				audioInfo.setCodecConfig(codecPrivate);
			}
			pendingVideo = null;
			pendingAudio = null;
		}

		public void onBlock(long trackNumber, long timecode, boolean keyFrame, byte[] data, int offset, int len)
		{
			if (trackNumber == videoTrack)
			{
				byte[] packet = new byte[len + 5];
				// The high nibble is 0x10 for a key frame and 0x20 otherwise, with low nibble 8;
				// bytes 2 to 4 stay zero, so a 100-byte key frame becomes a 105-byte packet
				// starting 0x18 0x01 0 0 0.
				packet[0] = (byte) ((keyFrame ? 0x10 : 0x20) | 8);
				packet[1] = 1;
				System.arraycopy(data, offset, packet, 5, len);
				// The type is recorded as 9 for video and 8 for audio; run checks for 9 to choose
				// addVideoData.
				add(9, packet, timecode);
			}
			else if (trackNumber == audioTrack)
			{
				byte[] packet = new byte[len + 2];
				packet[0] = (byte) (9 << 4);
				packet[1] = 1;
				System.arraycopy(data, offset, packet, 2, len);
				add(8, packet, timecode);
			}
		}

		private void add(int type, byte[] packet, long timecode)
		{
			// The three lists always grow together, so index i names one packet, its type and its
			// timecode.
			types.add(Integer.valueOf(type));
			packets.add(packet);
			timecodes.add(Long.valueOf(timecode));
		}

		byte[] videoConfigPacket()
		{
			if (videoInfo == null)
				return null;
			// Built anew on each call from the bound video track, using the same 5-byte header
			// size as the frame packets, and returns null when no video track was bound.
			byte[] packet = WebMUtils.videoCodecConfigToWebMTrack(videoInfo, (int) videoTrack, 5);
			packet[0] = 0x10 | 8;
			return packet;
		}

		byte[] audioConfigPacket()
		{
			if (audioInfo == null)
				return null;
			// The audio counterpart uses the 2-byte header size of the audio packets, and its
			// first byte is set to the same value the audio frames carry.
			byte[] packet = WebMUtils.audioCodecConfigToWebMTrack(audioInfo, (int) audioTrack, 2);
			packet[0] = (byte) (9 << 4);
			return packet;
		}
	}

	public static WebMPackets readWebMFile(File file) throws Exception
	{
		byte[] data;
		RandomAccessFile in = new RandomAccessFile(file, "r");
		try
		{
			data = new byte[(int) in.length()];
			// The file is read whole and closed before parsing, and the parser reports into the
			// returned WebMPackets through the context's listener.
			in.readFully(data);
		}
		finally
		{
			in.close();
		}
		WebMPackets packets = new WebMPackets();
		WebMReaderContext context = new WebMReaderContext();
		context.setParserListener(packets);
		WebMReaderParser.parseFile(new WebMRandomAccessReaderBuffer(data, 0, data.length), context);
		return packets;
	}

	class DemoPublisher implements Runnable
	{
		IApplicationInstance appInstance;
		String streamName;
		File file;
		/**
		 * Volatile so the worker sees the shutdown thread's write without any lock.
		 */
		volatile boolean running = true;
		Thread thread = null;

		public void run()
		{
			Publisher publisher = null;
			try
			{
				WebMPackets packets = readWebMFile(file);
				publisher = Publisher.createInstance(appInstance);
				publisher.publish(streamName);
				// Added to each pass's timecodes so timestamps keep rising across loops; a file
				// whose highest timecode is 9999 gives passes starting at 0, 10000 and 20000.
				long timeBase = 0;
				// A file that yields no packets ends the thread at once.
				while (running && packets.packets.size() > 0)
				{
					long start = System.currentTimeMillis();
					// The config packets are sent again at the start of every pass, at that pass's
					// base time.
					byte[] videoConfig = packets.videoConfigPacket();
					if (videoConfig != null)
						publisher.addVideoData(videoConfig, videoConfig.length, timeBase);
					byte[] audioConfig = packets.audioConfigPacket();
					if (audioConfig != null)
						publisher.addAudioData(audioConfig, audioConfig.length, timeBase);
					long last = 0;
					for (int i = 0; i < packets.packets.size() && running; i++)
					{
						long timecode = packets.timecodes.get(i).longValue();
						// Treats the timecode as milliseconds after the pass started on the wall
						// clock; a packet that is already late goes out without waiting.
						long wait = start + timecode - System.currentTimeMillis();
						if (wait > 0)
							Thread.sleep(wait);
						byte[] packet = packets.packets.get(i);
						if (packets.types.get(i).intValue() == 9)
							publisher.addVideoData(packet, packet.length, timeBase + timecode);
						else
							publisher.addAudioData(packet, packet.length, timeBase + timecode);
						// Keeps the highest timecode rather than the last one, because the packets
						// stay in file order.
						last = Math.max(last, timecode);
					}
					timeBase += last + 1;
				}
			}
			catch (InterruptedException e)
			{
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error("ServerListenerWebMDemoPublisher[" + streamName + "]: " + e.toString());
			}
			// Reached after a normal stop, an interrupt or any other exception, so the stream is
			// always unpublished and closed once a Publisher exists.
			if (publisher != null)
			{
				publisher.unpublish();
				publisher.close();
			}
		}
	}

	public void onServerCreate(IServer server)
	{
	}

	public void onServerConfigLoaded(IServer server)
	{
	}

	public void onServerInit(IServer server)
	{
		// Without the property, or with no virtual hosts, nothing is started; otherwise only the
		// first virtual host is used.
		String streams = server.getProperties().getPropertyStr(PROPERTY_STREAMS, null);
		List names = VHostSingleton.getVHostNames();
		if (streams == null || names == null || names.size() == 0)
			return;
		IVHost vhost = VHostSingleton.getInstance((String) names.get(0));
		for (String item : streams.split(","))
		{
			int equals = item.indexOf('=');
			// For an item such as live/_definst_/demo=demo.webm, the part before the first '='
			// splits into three names; an item with no '=', or with '=' first, gets an empty array
			// and is skipped with a warning.
			String[] appInstanceStreamNames = equals > 0 ? item.substring(0, equals).trim().split("/") : new String[0];
			if (appInstanceStreamNames.length != 3)
			{
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn("ServerListenerWebMDemoPublisher: not application/instance/stream=file: " + item);
				continue;
			}
			IApplication app = vhost == null ? null : vhost.getApplication(appInstanceStreamNames[0]);
			IApplicationInstance appInstance = app == null ? null : app.getAppInstance(appInstanceStreamNames[1]);
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).warn("ServerListenerWebMDemoPublisher: no application instance: " + item);
				continue;
			}
			DemoPublisher publisher = new DemoPublisher();
			publisher.appInstance = appInstance;
			publisher.streamName = appInstanceStreamNames[2];
			// The file name is whatever follows the first '=', resolved against the instance's
			// stream storage path.
			publisher.file = new File(appInstance.getStreamStoragePath(), item.substring(equals + 1).trim());
			publisher.thread = new Thread(publisher, "WebMDemoPublisher-" + publisher.streamName);
			// A daemon thread, so it does not keep the JVM running.
			publisher.thread.setDaemon(true);
			publishers.add(publisher);
			publisher.thread.start();
		}
	}

	public void onServerShutdownStart(IServer server)
	{
		for (DemoPublisher publisher : publishers)
		{
			// The flag ends the loops between packets, and the interrupt wakes a thread blocked in
			// sleep; the threads are not waited for before the list is cleared.
			publisher.running = false;
			publisher.thread.interrupt();
		}
		publishers.clear();
	}

	public void onServerShutdownComplete(IServer server)
	{
	}
}
