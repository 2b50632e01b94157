/*
 * Writes DVR manifest data through the DVR file system and removes purged chunk-group containers.
 * init must run first because it sets the file system, application instance, store and writer type
 * that every other method uses. The main manifest is rewritten whole from the store's flags and
 * its chunker and purge-controller values. Each manifest entry is appended as one line to the
 * manifest inside the container for its chunk group, and the container is created on demand.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister {
   private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;
   protected IDvrFileSystem fileSystem;
   protected IApplicationInstance appInstance;
   protected IDvrStreamStore store;
   /**
    * Default writer type; init replaces it with the store's property value when that property is
    * set.
    */
   private String writerType = FileChunk.equals(649 / 181, "");

   public DvrManifestPersister() {
   }

   public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store) {
      this.appInstance = appInstance;
      this.fileSystem = fileSystem;
      this.store = store;
      // getProperties is called on the store here, so store must be non-null when init runs.
      this.writerType = store.getProperties().getPropertyStr(Base64.copyValueOf("", -12 - -8), this.writerType);
   }

   /**
    * The inner do-while skips any group whose container holds anything besides its own manifest.
    * For example, ["a", manifest] is kept, while [] or [manifest] is removed.
    */
   public void purgeIndividualManifests(SortedSet<String> purgeChunkGroupIdList) {
      Iterator<String> iterator = purgeChunkGroupIdList.iterator();

      while (true) {
         String chunkGroupId;
         String[] files;
         String manifestName;
         do {
            if (!iterator.hasNext()) {
               return;
            }

            chunkGroupId = iterator.next();
            files = this.fileSystem.listContainerArtifacts(chunkGroupId);
            manifestName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
            // only containers that are empty or hold nothing but their manifest are removed
         } while (files.length != 0 && (files.length != 1 || !files[0].equals(manifestName)));

         // The manifest is deleted first so the container is empty when it is deleted.
         this.fileSystem.delete(chunkGroupId, manifestName);
         this.fileSystem.delete(chunkGroupId);
      }
   }

   public void persistMainManifest() {
      String mainManifestFilename = Base64.copyValueOf("", 252 / 61);
      // If the delete fails, only a warning is logged and writing still goes ahead.
      // setAppend(false) below makes the writer overwrite the file.
      if (this.fileSystem.exists(mainManifestFilename) && !this.fileSystem.delete(mainManifestFilename)) {
         WMSLoggerFactory.getLogger(logClass).warn(Base64.copyValueOf("", 459 / 133) + mainManifestFilename);
      }

      try {
         IDvrTextWriter writer = DvrTextWriterFactory.createInstance(this.appInstance, null, this.writerType, this.fileSystem, mainManifestFilename);
         writer.setAppend(false);
         writer.open();
         if (this.store != null) {
            StringBuffer asb = new StringBuffer();
            asb.append(Base64.copyValueOf("", 17 - -61));
            this.appendField(asb, FileChunk.equals(57 - 28, ""), this.store.canRecord());
            this.appendField(asb, Base64.copyValueOf("", 51 * 31), this.store.canPlay());
            this.appendField(asb, FileChunk.equals(3 * 7, ""), this.store.hasEncryption());
            IDvrChunker chunker = this.store.getChunker();
            // Chunk-group duration is written only when the store has a chunker. The purge times
            // are written only when it has a purge controller.
            if (chunker != null) {
               this.appendField(asb, FileChunk.equals(57 * 51, ""), chunker.getChunkGroupDuration());
            }

            IDvrPurgeController purgeController = this.store.getPurgeController();
            if (purgeController != null) {
               this.appendField(asb, FileChunk.equals(8 - 2, ""), purgeController.getLastPurgeTime());
               this.appendField(asb, FileChunk.equals(-39 - 10, ""), purgeController.getCurrentTime());
            }

            asb.append(Base64.copyValueOf("", 63 * 51));
            writer.write(asb.toString());
            writer.close();
         }
      } catch (Exception e) {
         // Any failure while creating, opening or writing is logged with the file name and not
         // rethrown, so callers are not told.
         WMSLoggerFactory.getLogger(logClass).error(FileChunk.equals(58 - 37, "") + mainManifestFilename, e);
      }

   }

   /**
    * The name goes into the pattern twice, around the value. If value is null, the
    * NullPointerException is swallowed and the field is left out.
    */
   private final void appendField(StringBuffer asb, String name, Object value) {
      String nameValueStr = null;

      try {
         nameValueStr = String.format(Base64.copyValueOf("", 31 * 29), name, value.toString(), name);
      } catch (Exception e) {
      }

      if (nameValueStr != null) {
         asb.append(nameValueStr);
      }

   }

   /**
    * A null or empty list writes nothing. Each entry opens, appends and closes its container
    * manifest separately.
    */
   public void persistManifestRecord(List<DvrManifestEntry> entryList) {
      if (entryList != null && !entryList.isEmpty()) {
         Iterator<DvrManifestEntry> iterator = entryList.iterator();

         while (iterator.hasNext()) {
            DvrManifestEntry dvrRecord = iterator.next();
            this.persistManifestRecord(dvrRecord);
         }

      }
   }

   protected void persistManifestRecord(DvrManifestEntry entry) {
      long dvrStart = entry.getStartTimecode();
      // The chunk group comes from the entry's start timecode. This uses the store's chunker, so
      // the store must have one here.
      String chunkGroupId = this.store.getChunker().determineChunkGroupIdentifier(dvrStart);
      // A missing container is created. If creation fails, the error is logged and this entry is
      // dropped.
      if (!this.fileSystem.exists(chunkGroupId) && !this.fileSystem.createContainer(chunkGroupId)) {
         String errStr = String.format(Base64.copyValueOf("", 211 / 36), FileChunk.equals(60 + 23, ""), chunkGroupId);
         WMSLoggerFactory.getLogger(logClass).error(errStr);
      } else {
         String manifestFileName = DvrManifestUtils.createContainerManifestName(chunkGroupId);
         String manifestFilePath = chunkGroupId + IDvrFileSystem.separator + manifestFileName;

         try {
            IDvrTextWriter writer = DvrTextWriterFactory.createInstance(this.appInstance, null, this.writerType, this.fileSystem, manifestFilePath);
            // Append mode lets entries build up across calls. Each entry ends with a newline so
            // there is one entry per line.
            writer.setAppend(true);
            writer.open();
            String manifestEntryRep =  FileChunk.equals(116 + 7, "") + entry.getManifestRepresentation();
            writer.write(manifestEntryRep + "\n");
            writer.close();
         } catch (Exception e) {
            WMSLoggerFactory.getLogger(logClass).error(Base64.copyValueOf("", 878 / 161) + manifestFilePath, e);
         }

      }
   }
}
