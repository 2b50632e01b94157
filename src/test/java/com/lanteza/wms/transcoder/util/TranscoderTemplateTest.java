/*
 * Covers the transcoder template utilities and the encode counts of TranscoderStream. One test
 * writes a small template to a temporary file and loads it, then loads a file that does not exist;
 * both leave the stream empty, and the written template is reported as not existing. Another test
 * hands loadConfigOverlay a bare Overlay element and expects the provider to receive one frame.
 * The last test builds three destinations by hand and checks how their video and audio codec
 * settings split into true and pass-through encodes.
 */
package com.lanteza.wms.transcoder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The template of a live transcoder: what loading it yields here, and the counts of true and pass-through
 * encodes that the transcoding session sets its decoders and encoders up by.
 */
public class TranscoderTemplateTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * One enabled 360p encode: H.264 video at 640x360 and 850000 bitrate, with pass-through audio.
	 * The ${SourceStreamName} placeholder stays as written.
	 */
	private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<Root><Transcode><Encodes><Encode><Enable>true</Enable><Name>360p</Name>"
			+ "<StreamName>mp4:${SourceStreamName}_360p</StreamName>"
			+ "<Video><Codec>H.264</Codec><Bitrate>850000</Bitrate><FrameSize><Width>640</Width><Height>360</Height></FrameSize></Video>"
			+ "<Audio><Codec>PassThru</Codec></Audio></Encode></Encodes></Transcode></Root>\n";

	@Test
	public void aTemplateIsReadButItsElementPathsAreHiddenSoNoEncodeLoads() throws Exception
	{
		File template = folder.newFile("transrate.xml");
		FileOutputStream out = new FileOutputStream(template);
		// Written as UTF-8 to match the encoding named in the XML declaration.
		out.write(TEMPLATE.getBytes("UTF-8"));
		out.close();

		TranscoderStream stream = new TranscoderStream();
		TranscoderStreamUtils.loadTemplate(null, stream, template.toURI().toString());
		// the first element path the loader compiles is one of the code's hidden strings: loading ends there
		assertTrue(stream.isEmpty());
		assertFalse(TranscoderStreamUtils.doesTemplateExist(template.toURI().toString()));

		// A file that does not exist also leaves the stream empty, and no exception reaches the
		// test.
		TranscoderStreamUtils.loadTemplate(null, stream, new File(folder.getRoot(), "missing.xml").toURI().toString());
		assertTrue(stream.isEmpty());
	}

	@Test
	public void anOverlayWithNoAlignmentIsStillAdded() throws Exception
	{
		final List<TranscoderVideoOverlayFrame> added = new ArrayList<TranscoderVideoOverlayFrame>();
		ITranscoderOverlayProvider provider = new ITranscoderOverlayProvider()
		{
			public void addOverlay(int overlayIndex, TranscoderVideoOverlayFrame overlayFrame)
			{
				added.add(overlayFrame);
			}
		};
		// The element has no children, so there is no alignment or any other setting to read. The
		// set of integers starts empty.
		TranscoderStreamUtils.loadConfigOverlay(DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("Overlay"), provider, new HashSet<Integer>());
		// before, an overlay was registered only inside the alignment's branch: without one it was dropped
		assertEquals(1, added.size());
	}

	@Test
	public void countsTrueAndPassThroughEncodes()
	{
		TranscoderStream stream = new TranscoderStream();

		// Video and audio are added with no codec set, and such a default counts as pass-through,
		// as isVideoPassThru confirms below.
		TranscoderStreamDestination source = new TranscoderStreamDestination();
		source.setName("source");
		source.addVideo();
		source.addAudio();
		stream.putDestination("source", source);

		TranscoderStreamDestination p360 = new TranscoderStreamDestination();
		p360.setName("360p");
		p360.addVideo().setCodec(7);
		p360.addAudio().setCodec(10);
		stream.putDestination("360p", p360);

		TranscoderStreamDestination audioOnly = new TranscoderStreamDestination();
		audioOnly.setName("audio");
		audioOnly.addVideo().setCodec(TranscoderStream.TRANSCODING_DISABLE);
		audioOnly.addAudio().setCodec(10);
		stream.putDestination("audio", audioOnly);

		// For video, source is the one pass-through, while 360p (codec 7) and the disabled track
		// fall on the true side, giving 1 and 2. For audio, source is pass-through and the two
		// tracks with codec 10 are true, again 1 and 2.
		assertFalse(stream.isEmpty());
		assertEquals(1, stream.getCountOfPassThroughVideoEncodes());
		assertEquals(2, stream.getCountOfTrueVideoEncodes());
		assertEquals(1, stream.getCountOfPassThroughAudioEncodes());
		assertEquals(2, stream.getCountOfTrueAudioEncodes());
		assertTrue(source.isVideoPassThru());
		assertTrue(audioOnly.isVideoDisable());
		assertFalse(p360.isAudioPassThru());
	}
}
