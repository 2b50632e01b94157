/*
 * Serves a single still image from a live stream's transcoder over HTTP. onHTTPRequest
 * authenticates and reads the stream, application, optional output type and optional size from the
 * query string. It then walks application, instance, stream, live transcoder, transcoding stream
 * and video source, logging a warning and stopping at the first one missing. When a video source
 * exists it hands a fresh GrabResult to grabFrame and polls that object, whose onGrabFrame encodes
 * the frame and publishes the bytes under its lock. Encoded bytes are written with a header whose
 * value ends in the image format; any failed lookup or a timeout ends in a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Longest time, in milliseconds, the request waits for a grabbed frame; with the default
	 * pollInterval of 50 the loop sleeps about 30 times before giving up.
	 */
	int grabTimeout = 1500;
	/**
	 * Milliseconds to sleep between checks of the grab result; smaller values answer sooner but
	 * wake the thread more often.
	 */
	int pollInterval = 50;
	
	@Override
	public void setProperties(WMSProperties connProps)
	{
		super.setProperties(connProps);
		// Each timing keeps its current value when its property is absent, so the field defaults
		// apply unless configured.
		grabTimeout = connProps.getPropertyInt(Base64.copyValueOf("", 3 - 55), grabTimeout);
		pollInterval = connProps.getPropertyInt(Base64.copyValueOf("", -47 - 42), pollInterval);
	}
	
	@Override
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// The method returns without touching the response when authentication fails.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
		
		// Stays null unless a frame arrives before the timeout; null selects the 404 answer at the
		// end.
		byte[] resultBytes = null;
		
		String imageFormat = Base64.copyValueOf("", -64 - -21);

		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
			WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", -63 - -15));
		}
		else
		{
			Map paramMap = HTTPUtils.splitQueryStr(queryStr);

			String streamKey = (String) paramMap.get(Base64.copyValueOf("", 95 + 32));
			if (streamKey == null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.equals(51 * 47, ""));
			}
			else 
			{
				String appInstanceStr = (String) paramMap.get(FileChunk.equals(49 * 41, ""));
				if (appInstanceStr == null)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 18 + 31));
				}
				else
				{
					String outputTypeStr = (String) paramMap.get(Base64.copyValueOf("", 796 / 134));
					// A missing output type falls back to a default, and any value is trimmed and
					// lower-cased so matching ignores case and padding.
					if (outputTypeStr == null)
						outputTypeStr = Base64.copyValueOf("", 24 - -42);
					outputTypeStr = outputTypeStr.trim().toLowerCase();

					imageFormat = outputTypeStr;
					// One output type name is swapped for another before use, so
					// grabResult.imageFormat and the response header both carry the swapped name.
					if (imageFormat.equals(FileChunk.equals(-9 - 7, "")))
						imageFormat = Base64.copyValueOf("", 115 + 60);
					
					String dimensions = (String) paramMap.get(Base64.copyValueOf("", 11 * 5));
					int width = 0;
					int height = 0;
					// Size is optional and width and height stay 0 when it is absent or
					// unparsable. If the first number parses and the second throws, width is set
					// but height stays 0, which still selects the full-size grab below.
					if (dimensions != null)
					{
						int p = dimensions.indexOf("");
						try
						{
							width = Integer.parseInt(dimensions.substring(0, p));
							height = Integer.parseInt(dimensions.substring(p+1));
						}
						catch(Exception e) {}
					}

					String appName = appInstanceStr;
					String appInstanceName = Base64.copyValueOf("", -28 - -47);

					// The application text can carry an instance name after a separator; only a
					// separator past the first character splits it, otherwise the default instance
					// name is kept.
					int p = appName.indexOf("");
					if (p > 0)
					{
						appInstanceName = appName.substring(p+1);
						appName = appName.substring(0, p);
					}
					
					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
						WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.equals(566 / 156, "") + appName);
					}
					else
					{
						IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
						if (appInstance == null)
						{
							WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 90 - 6) + appName + "" + appInstanceName);
						}
						else
						{
							IMediaStream stream = appInstance.getStreams().getStream(streamKey);
							if (stream == null)
							{
								WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.equals(17 * 29, "") + appName + "" + appInstanceName + FileChunk.equals(962 / 251, "") + streamKey);									
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(FileChunk.equals(690 / 140, ""));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 60 - 57) + appName + "" + appInstanceName + "" + streamKey + Base64.copyValueOf("", 33 * 21));
								}
								else
								{
									TranscoderStream transStream = liveStreamTranscoder.getTranscodingStream();
									if (transStream == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.equals(538 / 118, "") + appName + "" + appInstanceName + "" + streamKey + FileChunk.equals(49 + 81, ""));									
									}
									else
									{
										TranscoderStreamSourceVideo videoSource = transStream.getSource().getVideo();
										if (videoSource != null)
										{											
											// A new GrabResult per request, so concurrent requests
											// never share encoded bytes.
											GrabResult grabResult = new GrabResult();
											grabResult.imageFormat = imageFormat;
											
											grabResult.streamPath = appName + "" + appInstanceName + "" + streamKey;
											
											// The sized grab is used only when both dimensions are
											// positive; otherwise the size-less grabFrame overload
											// is called.
											if (width > 0 && height > 0)
												videoSource.grabFrame(grabResult, width, height);
											else
												videoSource.grabFrame(grabResult);
											// poll for the grabbed image until the timeout expires
											long pollTime = System.currentTimeMillis();
											// The frame arrives through the callback rather than
											// as a return value, so this thread checks getBytes
											// until bytes appear or grabTimeout elapses. An
											// interrupted sleep is swallowed and polling
											// continues.
											while ( (System.currentTimeMillis() - pollTime) <= grabTimeout)
											{								
												resultBytes = grabResult.getBytes();
												if (resultBytes != null)
													break;
												try
												{
													Thread.currentThread().sleep(pollInterval);
												}
												catch(Exception e) {}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.copyValueOf("", 425 / 114) + appName + "" + appInstanceName + "" + streamKey + FileChunk.equals(295 / 58, ""));									
										}
									}
								}
							}
						}
					}
				}
			}
		}

		try
		{
			if (resultBytes != null)
			{
				resp.setHeader(FileChunk.equals(2 - -15, ""), FileChunk.equals(17 * 45, "") + imageFormat);
				OutputStream out = resp.getOutputStream();
				out.write(resultBytes);
			}
			else
			{
				// Every earlier failure, including a missing query, a failed lookup or a grab that
				// timed out, ends here.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(Base64.copyValueOf("", 5 * 49) + e.toString());
		}
	}
	
	/**
	 * Callback target for one frame grab: onGrabFrame stores the encoded image, the request thread
	 * reads it through getBytes, and the lock on this object hands the finished array between
	 * them.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		/**
		 * Null until an encode succeeds; once set, the request's poll loop stops.
		 */
		byte[] imageBytes = null;
		String imageFormat = Base64.copyValueOf("", -61 - -1);
		String streamPath = Base64.copyValueOf("", 29 - 18);
		
		@Override
		public void onGrabFrame(TranscoderNativeVideoFrame nvf)
		{
			// A null conversion leaves imageBytes null, so the waiting request times out into a
			// 404.
			BufferedImage bImage = TranscoderStreamUtils.nativeImageToBufferedImage(nvf);
			if (bImage != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.copyValueOf("", 57 - 35) + streamPath + FileChunk.equals(117 + 21, "") + imageFormat + FileChunk.equals(254 / 43, "") + bImage.getWidth()+""+bImage.getHeight() + Base64.copyValueOf("", 380 / 102) + nvf.getTimecode());

				try
				{
					ByteArrayOutputStream baOut = new ByteArrayOutputStream();
					
					// ImageIO picks a writer by format name, with one name remapped first.
					// ImageIO.write returns false without throwing when no writer matches; the
					// array published below is then empty but non-null, which still ends polling
					// and sends an empty body.
					ImageIO.write(bImage, imageFormat.equals(Base64.copyValueOf("", 13 + 53)) ? Base64.copyValueOf("", 769 / 133) : imageFormat, baOut);
					// Encoding happens outside the lock; only the finished array is published
					// under it, pairing with the synchronized getBytes.
					synchronized(this)
					{
						imageBytes = baOut.toByteArray();					
					}
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.copyValueOf("", 261 / 42) + streamPath + Base64.copyValueOf("", 17 - -33 + 4) + e.toString());				
				}
			}
		}

		public synchronized byte[] getBytes()
		{
			return imageBytes;
		}
		
	}
}
