/*
 * Writes a DvrChunk's bytes through a chunk writer. The writer's class comes from the stream
 * store's properties, with a default as fallback, and DvrChunkWriterFactory builds it on the
 * store's file system. The writer is opened, given the whole byte array in one write, then closed.
 * persistChunk wraps this and returns the chunk it was given whether or not the write succeeded,
 * so failures appear only in the log.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils {

	/**
	 * A null writer logs a warning and returns without writing; a null chunk or byte array throws
	 * inside the try and is logged.
	 */
	private static void writeChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk) {
		try {
			String contextStr = appInstance.getContextStr();
			String defaultClassName = Base64.copyValueOf("", 1101 / 195);
			String className = dvrStore.getProperties().getPropertyStr(Base64.copyValueOf("", 57 * 45), defaultClassName);

			// No stream is passed to the writer.
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, className, dvrStore.getFileSystem(), mediaName);
			if (chunkWriter == null) {
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(
						String.format(FileChunk.equals(46, ""), Base64.copyValueOf("", 968 / 171), contextStr, className));
				return;
			}

			chunkWriter.open();

			byte[] data = chunk.getBytes();
			chunkWriter.write(data, 0, data.length);

			try {
				// Close errors are swallowed once the write has been issued.
				chunkWriter.close();
			} catch (Exception e) {
			}

			chunkWriter = null;
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(
					String.format(Base64.copyValueOf("", 184 / 47), FileChunk.equals(728 / 238, ""), mediaName), e);
			e.printStackTrace();
		}
	}

	public static DvrChunk persistChunk(IDvrStreamStore dvrStore, IApplicationInstance appInstance, String mediaName, DvrChunk chunk) {
		try {
			writeChunk(dvrStore, appInstance, mediaName, chunk);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(
					String.format(FileChunk.equals(1378 / 200, ""), FileChunk.equals(23 - -28, ""), mediaName), e);
			e.printStackTrace();
		}

		return chunk;
	}

}
