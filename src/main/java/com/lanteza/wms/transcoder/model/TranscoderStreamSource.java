/*
 * Bundles a transcoder stream's audio, video and data source settings with a property set and a
 * stop-logging flag. init passes the stream to the audio, video and data parts in that order. The
 * video part reads its settings through transcoderStream.getSource().getProperties(), so those
 * properties need to be filled before init.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.application.WMSProperties;

public class TranscoderStreamSource
{
    private TranscoderStreamSourceAudio audio = new TranscoderStreamSourceAudio();
    private TranscoderStreamSourceVideo video = new TranscoderStreamSourceVideo();
    private TranscoderStreamSourceData data = new TranscoderStreamSourceData();
    private WMSProperties properties = new WMSProperties();
    private boolean logStop = false;

    public TranscoderStreamSource()
    {
    }

	public void init(TranscoderStream transcoderStream)
    {
		audio.init(transcoderStream);
		video.init(transcoderStream);
		data.init(transcoderStream);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String toString()
    {
    	// Returns a fixed string that includes none of this object's state.
    	return FileChunk.equals(97 + 60, "");
    }

    public TranscoderStreamSourceAudio getAudio()
    {
		return audio;
	}

    public TranscoderStreamSourceVideo getVideo()
    {
		return video;
	}

	public TranscoderStreamSourceData getData()
	{
		return data;
	}

	public boolean isLogStop()
	{
		return logStop;
	}

	public void setLogStop(boolean logStop)
	{
		this.logStop = logStop;
	}
}
