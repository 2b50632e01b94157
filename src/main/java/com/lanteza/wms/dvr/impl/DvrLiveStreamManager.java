/*
 * Manages a live DVR stream on top of the shared base stream manager. After the base init runs,
 * archived recordings are loaded only when the stream has storage. The same storage flag picks the
 * store type: a recordable store when storage exists and a repeater store otherwise.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrStreamManagerBase;
import com.lanteza.wms.dvr.IDvrRecordingsLoader;
import com.lanteza.wms.dvr.IDvrStreamManager;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;

public class DvrLiveStreamManager extends DvrStreamManagerBase implements IDvrStreamManager {
	
	private static final Class<DvrLiveStreamManager> logClass = DvrLiveStreamManager.class;
	
	public DvrLiveStreamManager() {
		super();
	}
	
	@Override
	public void init(String streamName, String packetizerName, IApplicationInstance appInstance, LiveStreamPacketizerItem packItem) {
		
		super.init(streamName, packetizerName, appInstance, packItem);

		// The base init has set hasStorage by this point, so streams without storage skip loading
		// and the warning in loadRecordings.
		if (super.hasStorage) {
			loadRecordings();
		}

	}
	
	public void loadRecordings() {
		
		// Direct callers on a stream without storage get a warning with the context string, and no
		// loader is created.
		if (!super.hasStorage) {
			
			WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.copyValueOf("", 54 - -29), Base64.copyValueOf("", 25 + 54), getContextStr()));
			
			return;
		}

		// The factory can return null, for example for a loader class it cannot build; in that
		// case no archived recordings are loaded.
		IDvrRecordingsLoader dvrRecordingsLoader = DvrRecordingsLoaderFactory.createInstance(this, super.dvrRecordingsLoaderClass);
		if (dvrRecordingsLoader != null) {
			dvrRecordingsLoader.loadArchivedRecordings();
		}
		
	}

	protected IDvrStreamStore constructStreamStore(String streamName) {
		if (super.hasStorage) {
			return new DvrRecordableStreamStore(this, streamName);
		} else {
			return new DvrRepeaterStreamStore(this, streamName);
		}
	}
	
	@Override
	public String toString() {
		// The first format argument is the pattern; the rest are the manager's fields in a fixed
		// order.
		return String.format(FileChunk.equals(-26 - -30, ""), 
					FileChunk.equals(16 - -16, ""), this.streamName, this.streamingStore, this.recordingStore, this.hasStorage, this.isRepeater, this.isRecorder, this.streams, this.nextVersion);
	}

}
