/*
 * Handles the stream-control commands a connected client sends. These cover creating,
 * re-initialising, releasing, deleting and closing numbered streams, publishing and playing by
 * name, seeking, pausing, buffer and receive settings, subscription notices, and queries for ids,
 * version, bitrate and length. Handlers find the stream through the application instance's stream
 * map, by the request's source id, by an id or a name in the parameters. Handlers that change
 * playback settings, such as seek, pause and receiveVideo, hold the stream's monitor while they do
 * so. Both play forms, positional (play) and object-based (play2), normalise the name, resolve
 * aliases and dispatch by play mode to one of three private helpers. Answers go back either as a
 * direct result through sendResult or as status messages appended to the client's response queue.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaReaderFactory;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.MediaStreamDisconnected;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.StreamItem;

/**
 * Each public handler takes the calling client, the incoming request and its parameter list.
 * Stream-bound commands mostly use the request's source id to pick the stream. getStreamBitrate is
 * the only instance method; every other handler and the three private play helpers are static.
 */
public class ModuleCore
  extends ModuleBase
{
  /**
   * Allocates the next stream index for this client from the application's stream map and fetches
   * the stream for it with the extra true argument. It records the id as the client's last stream
   * id and sends it back as the call result. The id is recorded and returned even when the map
   * yields no stream. The access log entry is written only when a stream exists and the client is
   * still connected.
   */
  public static void createStream(IClient client, RequestFunction function, AMFDataList params)
  {
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamId = streams.getNextStreamIndex(client);
    IMediaStream stream = streams.getStream(client, streamId, true);
    if ((stream != null) && (client.isConnected())) {
      WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(17 + 71, ""), "", 200, new StringBuilder().append(Base64.copyValueOf("", 334 / 58)).append(client.getStreamType()).append(FileChunk.equals(103 - 88, "")).append(streamId).toString());
    }
    ((Client)client).setLastStreamId(streamId);
    // getLastStreamId later answers with this same value until another createStream or initStream
    // changes it.
    sendResult(client, params, streamId);
  }
  
  /**
   * Re-initialises a stream whose id the client supplies as a number in PARAM1. Any stream already
   * registered under that id is closed through the client and removed from the map, and then a
   * stream is fetched again under the same id. No new index is allocated. Unlike createStream,
   * nothing is sent back to the caller.
   */
  public static void initStream(IClient client, RequestFunction function, AMFDataList params)
  {
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = 0;
    // At least four entries are required before PARAM1 is read. A non-number leaves the id at 0,
    // which the check below treats as no request.
    if (params.size() >= 4)
    {
      AMFData param1 = params.get(PARAM1);
      if (param1.getType() == AMFData.DATA_TYPE_NUMBER) {
        // intValue truncates: 3.0 gives 3 and 2.9 gives 2. Any value below 1 skips all further
        // work.
        streamid = ((Double)param1.getValue()).intValue();
      }
    }
    if (streamid > 0)
    {
      // The old stream is closed through the client first and only then removed from the map under
      // the same id.
      IMediaStream stream = streams.getStream(client, streamid);
      if (stream != null)
      {
        ((Client)client).closeOpenStream(stream);
        
        streams.removeStream(client, streamid);
      }
      // Fetched again with the true argument, as createStream does for a new id. The last stream
      // id is updated only when this fetch yields a stream.
      stream = streams.getStream(client, streamid, true);
      if (stream != null)
      {
        if (client.isConnected()) {
          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(125 + 122, ""), "", 200, new StringBuilder().append(FileChunk.equals(350 / 75, "")).append(client.getStreamType()).append(Base64.copyValueOf("", 29 * 57)).append(streamid).toString());
        }
        ((Client)client).setLastStreamId(streamid);
      }
    }
  }
  
  /**
   * Frees a stream name before it is published again. The PARAM1 name goes through extension
   * decoding and query splitting as in publish, then is looked up by name across the application's
   * streams rather than by this client's id. If a stream holding the name has an owning client,
   * that client closes it. Otherwise the name is cleared from the map. Fewer than four parameters
   * does nothing, and no reply is ever sent.
   */
  public static void releaseStream(IClient client, RequestFunction function, AMFDataList params)
  {
    FileChunk.equals(24 + 7, "");
    if (params.size() >= 4)
    {
      String streamName = getParamString(params, PARAM1);
      MediaStreamMap streams = getAppInstance(client).getStreams();
      String ext = FileChunk.equals(4 + 57, "");
      IMediaStream stream = null;
      boolean isNewStream = true;
      if (streamName != null)
      {
        // decodeStreamExtension returns a two-element array. Index 0 is the bare name used for the
        // lookup and index 1 the prefix.
        String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, ext);
        streamName = streamNameSplit[0];
        String streamNamePrefix = streamNameSplit[1];
        
        // A name containing the marker checked here is treated as a path and is not split.
        // Otherwise the text after qPos is set aside and the text before it becomes the lookup
        // name.
        boolean hasPlaylistPath = streamName.indexOf(FileChunk.equals(11 * 43, "")) >= 0;
        int qPos = streamName.indexOf("");
        if ((!hasPlaylistPath) && (qPos >= 0))
        {
          String streamNameQueryStr = streamName.substring(qPos + 1);
          streamName = streamName.substring(0, qPos);
        }
      }
      // The lookup is by name only, so a stream that another client opened under this name is
      // found as well.
      stream = streams.getStream(streamName);
      if (stream != null)
      {
        IClient streamClient = stream.getClient();
        if (streamClient != null)
        {
          // A failure while closing is logged with the stream name and the exception text, then
          // swallowed so the request still completes. isNewStream becomes false whether or not the
          // close threw.
          try
          {
            ((Client)streamClient).closeOpenStream(stream);
          }
          catch (Exception e)
          {
            getLogger().error(new StringBuilder().append(Base64.copyValueOf("", 6 + 74)).append(streamName).append(FileChunk.equals(1531 / 243, "")).append(e.toString()).toString());
          }
          isNewStream = false;
        }
      }
      // The name is cleared when no stream was found, or when the found stream had no owning
      // client. A stream that was closed above keeps its name entry here.
      if (isNewStream) {
        streams.clearStreamName(streamName);
      }
    }
  }
  
  /**
   * Replies with the id stored by the most recent createStream, or by an initStream that obtained
   * a stream, on this client.
   */
  public static void getLastStreamId(IClient client, RequestFunction function, AMFDataList params)
  {
    sendResult(client, params, ((Client)client).getLastStreamId());
  }
  
  /**
   * Closes and removes the stream whose id arrives as a number in PARAM1, not the request's source
   * id that closeStream uses. An id of 0 or less, fewer than four parameters or a non-number
   * PARAM1 makes the call do nothing. Unlike closeStream, the stream is not taken off the client's
   * play or publish lists here.
   */
  public static void deleteStream(IClient client, RequestFunction function, AMFDataList params)
  {
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = 0;
    if (params.size() >= 4)
    {
      AMFData param1 = params.get(PARAM1);
      if (param1.getType() == AMFData.DATA_TYPE_NUMBER) {
        streamid = ((Double)param1.getValue()).intValue();
      }
    }
    if (streamid > 0)
    {
      IMediaStream stream = streams.getStream(client, streamid);
      
      ((Client)client).closeOpenStream(stream);
      // Removal follows the close, in the same order as in initStream.
      streams.removeStream(client, streamid);
    }
  }
  
  /**
   * Starts or stops publishing on the stream found under the request's source id. A name in PARAM1
   * leads to the publish path; a missing name, a non-string PARAM1 or either of two reserved words
   * closes the stream instead. On the publish path the name is split into bare name, prefix and
   * query string, and an optional mode in PARAM2 sets the record and append flags. Under the
   * stream's lock, access element 1 chooses between an accept path, which updates and starts the
   * stream, and a refusal message.
   */
  public static void publish(IClient client, RequestFunction function, AMFDataList params)
  {
    ResponseFunctions rfs = client.getRespFunctions();
    IApplicationInstance appInstance = getAppInstance(client);
    MediaStreamMap streams = appInstance.getStreams();
    IMediaStream stream = null;
    // The numeric client id is copied into the body of every status message built below.
    double clientId = client.getClientId();
    
    String publishFileName = null;
    String streamNamePrefix = null;
    String streamNameQueryStr = "";
    String defaultExt = Base64.copyValueOf("", 33 * 47);
    
    // The stream id is the source id of the incoming request, not a parameter.
    int streamid = function.getSrc();
    
    if (params.size() >= 4)
    {
      AMFData param1 = params.get(PARAM1);
      if (param1.getType() == AMFData.DATA_TYPE_STRING)
      {
        publishFileName = (String)param1.getValue();
        if (publishFileName != null)
        {
          publishFileName = publishFileName.trim();
          // Matching either compared word, ignoring case, counts as sending no name. Control then
          // falls to the close branch at the end.
          if ((publishFileName.equalsIgnoreCase(Base64.copyValueOf("", 650 / 103))) || (publishFileName.equalsIgnoreCase(FileChunk.equals(36 - 54, "")))) {
            publishFileName = null;
          }
        }
      }
    }
    if (publishFileName != null)
    {
      // Index 0 of the split is the play name and index 1 the prefix, which is stored later with
      // setExt.
      String[] publishFileNameSplit = ModuleUtils.decodeStreamExtension(publishFileName, defaultExt);
      String playName = publishFileNameSplit[0];
      streamNamePrefix = publishFileNameSplit[1];
      
      // Only a name without the marker checked here is split at qPos. The text after it becomes
      // the query string stored with setQueryStr, and the text before it becomes the name.
      boolean hasPublishPath = playName.indexOf(Base64.copyValueOf("", 1197 / 189)) >= 0;
      int qPos = playName.indexOf("");
      if ((!hasPublishPath) && (qPos >= 0))
      {
        streamNameQueryStr = playName.substring(qPos + 1);
        playName = playName.substring(0, qPos);
      }
      
      boolean isRecord = false;
      boolean isAppend = false;
      
      // isAppend starts from the stream's current flag, so a publish without a mode keeps the
      // previous append setting. isRecord always starts false.
      stream = streams.getStream(client, streamid);
      if (stream != null) {
        isAppend = stream.isAppend();
      }
      // The mode is split on a separator and only its first token is compared. A case-insensitive
      // match with either of the first two words sets isRecord, and a match with the third sets
      // isAppend. The two checks are independent; any other token leaves both flags as they were.
      if (params.size() >= 5)
      {
        AMFData param2 = params.get(PARAM2);
        if (param2.getType() == AMFData.DATA_TYPE_STRING)
        {
          String publishMode = (String)param2.getValue();
          String[] publishModeSplit = publishMode.split(Base64.copyValueOf("", 1192 / 173));
          if (publishModeSplit.length > 0)
          {
            if ((publishModeSplit[0].compareToIgnoreCase(FileChunk.equals(5 * 53, "")) == 0) || (publishModeSplit[0].compareToIgnoreCase(FileChunk.equals(1355 / 211, "")) == 0)) {
              isRecord = true;
            }
            if (publishModeSplit[0].compareToIgnoreCase(FileChunk.equals(120 / 34, "")) == 0) {
              isAppend = true;
            }
          }
        }
      }
      // A null stream for this id ends the call with no status message queued.
      if (stream != null) {
        synchronized (stream)
        {
          // getAccess returns a flag array. Publishing consults element 1, while the three play
          // helpers consult element 0.
          boolean[] streamLock = stream.getAccess(client, playName);
          
          // The status message is built on the stream's client and response object but added to
          // the calling client's response list, after the spacer when publishing is accepted.
          ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
          rf.createDefaultMessage(FileChunk.equals(49 * 53, ""), 0.0D);
          rf.setSrc(streamid);
          AMFDataObj body;
          if (streamLock[1])
          {
            body = new AMFDataObj();
            body.put(Base64.copyValueOf("", 47 * 21), new AMFDataItem(FileChunk.equals(56 - -14, "")));
            body.put(Base64.copyValueOf("", 681 / 122), new AMFDataItem(Base64.copyValueOf("", 897 / 135)));
            body.put(FileChunk.equals(54 + 9, ""), new AMFDataItem(new StringBuilder().append(FileChunk.equals(49 + 20, "")).append(playName).append("").toString()));
            body.put(FileChunk.equals(11 - 20, ""), new AMFDataItem(clientId));
            rf.addBody(body);
            
            // On acceptance a zero-byte response with doBreak set is added to rfs before the
            // status message, so it precedes that message in the queue.
            byte[] nullData = new byte[0];
            ResponseFunction rfSpacer = new ResponseFunction(client);
            rfSpacer.addBytes(nullData);
            rfSpacer.doBreak = true;
            rfs.add(rfSpacer);
            
            // Sets the flag requesting a publish-stop log event for this stream.
            stream.setSendPublishStopLogEvent(true);
          }
          else
          {
            // The refusal body has the same four fields as the acceptance, with different status
            // values, the play name and the client id.
            body = new AMFDataObj();
            body.put(Base64.copyValueOf("", 19 * 13), new AMFDataItem(Base64.copyValueOf("", 51 * 41)));
            body.put(FileChunk.equals(-5 - -15, ""), new AMFDataItem(FileChunk.equals(19 * 63, "")));
            body.put(Base64.copyValueOf("", 789 / 189), new AMFDataItem(new StringBuilder().append(FileChunk.equals(55 * 23, "")).append(playName).append("").toString()));
            body.put(FileChunk.equals(323 / 96, ""), new AMFDataItem(clientId));
            rf.addBody(body);
          }
          // Exactly one of the accept or refuse messages is queued here.
          rfs.add(rf);
          // State changes only after the status message is queued. A refused publish leaves the
          // stream's open flag, name and mode fields untouched.
          if (streamLock[1])
          {
            // The stream takes the parts computed above: the bare name, the prefix as its
            // extension and the query string, along with the record and append flags. It is then
            // added to the client's publish streams.
            stream.setOpen(true);
            stream.setRecord(isRecord);
            stream.setAppend(isAppend);
            stream.setName(playName);
            stream.setExt(streamNamePrefix);
            stream.setQueryStr(streamNameQueryStr);
            
            ((Client)client).addPublishStreams(stream);
            if (streamLock[1]) {
              // A recording publish queues a second status message and sets the record-stop log
              // flag. A publish without recording instead calls notifyPlayPublish on the stream
              // map.
              if (isRecord)
              {
                rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                rf.createDefaultMessage(FileChunk.equals(49 * 45, ""), 0.0D);
                rf.setSrc(streamid);
                body = new AMFDataObj();
                body.put(FileChunk.equals(814 / 210, ""), new AMFDataItem(Base64.copyValueOf("", 53 * 57)));
                body.put(FileChunk.equals(81 + 77, ""), new AMFDataItem(Base64.copyValueOf("", 23 + 19)));
                body.put(FileChunk.equals(7 - 25, ""), new AMFDataItem(new StringBuilder().append(FileChunk.equals(25 + 80, "")).append(playName).append("").toString()));
                body.put(Base64.copyValueOf("", 1016 / 225), new AMFDataItem(clientId));
                rf.addBody(body);
                rfs.add(rf);
                
                stream.setSendRecordStopLogEvent(true);
              }
              else
              {
                streams.notifyPlayPublish(stream);
              }
            }
            // Publishing starts only after the flags, the name and the client's publish list have
            // been updated.
            stream.startPublishing();
            
            // On acceptance an access entry with code 200 is written, and a second one when
            // recording.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(5 * 31, ""), "", 200, playName);
            if (isRecord) {
              WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 100 + 30), "", 200, playName);
            }
            // Listeners are told the final name and flags after the stream has started publishing.
            stream.notifyActionPublish(playName, isRecord, isAppend);
          }
          else
          {
            // Refusals are logged with code 401 and the requested name.
            WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(1323 / 253, ""), "", 401, playName);
          }
        }
      }
    }
    else
    {
      // No usable name: the stream under this id, if there is one, is closed through the client.
      stream = streams.getStream(client, streamid);
      if (stream != null) {
        ((Client)client).closeOpenStream(stream);
      }
    }
  }
  
  public static void setBandwidthLimit(IClient client, RequestFunction function, AMFDataList params) {}
  
  /**
   * Used by play and play2 for play modes 12 and 13. Under the stream's lock, access element 0
   * decides the outcome. When granted, the stream switches to the new name, playlist name, prefix,
   * query string, range and mode. When denied, a refusal status is queued on the calling client
   * and a 401 entry is logged. A null stream does nothing.
   */
  private static void switchStreamName(IClient client, IMediaStream stream, String playName, String streamPlaylistName, String streamNamePrefix, String streamNameQueryStr, double startTime, double endTime, int playMode)
  {
    ResponseFunctions rfs = client.getRespFunctions();
    IApplicationInstance appInstance = getAppInstance(client);
    double clientId = client.getClientId();
    if (stream != null) {
      synchronized (stream)
      {
        boolean[] streamLock = stream.getAccess(client, playName);
        if (streamLock[0])
        {
          stream.switchName(playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
        }
        else
        {
          ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
          rf.createDefaultMessage(FileChunk.equals(63 * 45, ""), 0.0D);
          // The refusal is tagged with the stream's own source id rather than the request's.
          rf.setSrc(stream.getSrc());
          AMFDataObj body = null;
          body = new AMFDataObj();
          body.put(FileChunk.equals(11 - -2, ""), new AMFDataItem(Base64.copyValueOf("", 39 * 43)));
          body.put(FileChunk.equals(7 + 21, ""), new AMFDataItem(Base64.copyValueOf("", 74 - 55)));
          body.put(Base64.copyValueOf("", 1348 / 225), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", -17 - -46)).append(playName).append("").toString()));
          body.put(FileChunk.equals(47 * 3, ""), new AMFDataItem(clientId));
          rf.addBody(body);
          rfs.add(rf);
          
          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(103 + 62, ""), "", 401, playName);
        }
      }
    }
  }
  
  /**
   * Used for play mode 10 in the same way that switchStreamName handles 12 and 13. A granted
   * request passes the full name, range and mode to stopName instead of switching. A denied
   * request gets the same refusal message and 401 log entry pattern.
   */
  private static void stopStreamName(IClient client, IMediaStream stream, String playName, String streamPlaylistName, String streamNamePrefix, String streamNameQueryStr, double startTime, double endTime, int playMode)
  {
    ResponseFunctions rfs = client.getRespFunctions();
    IApplicationInstance appInstance = getAppInstance(client);
    double clientId = client.getClientId();
    if (stream != null) {
      synchronized (stream)
      {
        boolean[] streamLock = stream.getAccess(client, playName);
        if (streamLock[0])
        {
          stream.stopName(playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
        }
        else
        {
          ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
          rf.createDefaultMessage(FileChunk.equals(810 / 251, ""), 0.0D);
          rf.setSrc(stream.getSrc());
          AMFDataObj body = null;
          body = new AMFDataObj();
          body.put(FileChunk.equals(15 - 6, ""), new AMFDataItem(Base64.copyValueOf("", 924 / 135)));
          body.put(Base64.copyValueOf("", -50 - 16), new AMFDataItem(FileChunk.equals(75 + 120, "")));
          body.put(FileChunk.equals(78 + 117, ""), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", 61 - 42)).append(playName).append("").toString()));
          body.put(FileChunk.equals(94 - 62, ""), new AMFDataItem(clientId));
          rf.addBody(body);
          rfs.add(rf);
          
          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", -50 - 8), "", 401, playName);
        }
      }
    }
  }
  
  /**
   * Handles every play mode other than 10, 12 and 13. A granted request marks the stream open and
   * playing and sets its name, range and mode; any further work depends on the mode. A denied
   * request queues a refusal status and logs 401 without touching the stream's state.
   */
  private static void playStreamName(IClient client, IMediaStream stream, String playName, String streamPlaylistName, String streamNamePrefix, String streamNameQueryStr, double startTime, double endTime, int playMode)
  {
    ResponseFunctions rfs = client.getRespFunctions();
    IApplicationInstance appInstance = getAppInstance(client);
    double clientId = client.getClientId();
    if (stream != null) {
      synchronized (stream)
      {
        boolean[] streamLock = stream.getAccess(client, playName);
        if (streamLock[0])
        {
          stream.setOpen(true);
          stream.setPlay(true);
          stream.setName(playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
          
          // The name is read back from the stream after setName, so registration with the
          // application instance uses the value the stream stored rather than playName.
          String streamName = stream.getName();
          IMediaStreamPlay streamPlay = stream.getPlayer();
          // Modes 1 and 3 start playback. The client's pending fast-play settings move to the
          // stream and are cleared on the client, so they apply to this play only. The stream
          // joins the client's play list, its player is reset with true, interrupted and started
          // in that order, and the stream is registered by name.
          if ((playMode == 1) || (playMode == 3))
          {
            stream.setFastPlaySettings(client.getFastPlaySettings());
            client.clearFastPlaySettings();
            
            ((Client)client).addPlayStreams(stream);
            if (streamPlay != null)
            {
              streamPlay.reset(true);
              
              streamPlay.interruptPlay();
              streamPlay.startPlay();
            }
            appInstance.addPlayStreamByName(stream, streamName);
          }
          else if (((playMode == 0) || (playMode == 2)) && 
            (streamPlay != null)) {
            // Modes 0 and 2 reset the player with false and neither start it, add the stream to
            // the play list nor register it. Other modes only get the flags and name set above.
            streamPlay.reset(false);
          }
        }
        else
        {
          ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
          rf.createDefaultMessage(FileChunk.equals(686 / 125, ""), 0.0D);
          rf.setSrc(stream.getSrc());
          AMFDataObj body = null;
          body = new AMFDataObj();
          body.put(Base64.copyValueOf("", 76 + 53), new AMFDataItem(Base64.copyValueOf("", 47 * 5)));
          body.put(Base64.copyValueOf("", 41 * 15), new AMFDataItem(Base64.copyValueOf("", 39 - 49)));
          body.put(FileChunk.equals(497 / 89, ""), new AMFDataItem(new StringBuilder().append(FileChunk.equals(17 * 37, "")).append(playName).append("").toString()));
          body.put(Base64.copyValueOf("", 662 / 142), new AMFDataItem(clientId));
          rf.addBody(body);
          rfs.add(rf);
          
          WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(1367 / 209, ""), "", 401, playName);
        }
      }
    }
  }
  
  /**
   * Object form of play: PARAM1 must be an AMF object that holds the request as named entries.
   * Defaults match play: start -2.0, end -1.0, mode 1, no playlist name and an empty query string.
   * Each recognised entry overrides one value, and the result goes to the same three helpers as
   * play. Any exception is logged and printed, and the call returns without a reply.
   */
  public static void play2(IClient client, RequestFunction function, AMFDataList params)
  {
    try
    {
      if (params.size() > PARAM1) {
        if (params.get(PARAM1).getType() == AMFData.DATA_TYPE_OBJECT)
        {
          AMFDataObj playObj = params.getObject(3);
          
          String playName = Base64.copyValueOf("", 1138 / 212);
          double startTime = -2.0D;
          double endTime = -1.0D;
          String streamNamePrefix = FileChunk.equals(7 * 13, "");
          String streamPlaylistName = null;
          int playMode = 1;
          String streamNameQueryStr = "";
          
          boolean playOk = true;
          
          int streamid = function.getSrc();
          IApplicationInstance appInstance = client.getAppInstance();
          // The target is the stream registered for this client under the request's source id.
          IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
          
          ResponseFunctions rfs = client.getRespFunctions();
          double clientId = client.getClientId();
          AMFDataObj body = null;
          ResponseFunction rf = null;
          // If the object has this entry, its name is read and resolved through the application's
          // alias lookup. A null result queues a refusal naming the original request, logs 401 and
          // blocks the play.
          String slateName; if (playObj.containsKey(FileChunk.equals(-35 - -36, "")))
          {
            playName = playObj.getString(FileChunk.equals(154 / 34, ""));
            if (playName != null)
            {
              String originalPlayName = playName;
              
              playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);
              if (playName == null)
              {
                rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
                rf.createDefaultMessage(Base64.copyValueOf("", 117 / 38), 0.0D);
                rf.setSrc(stream.getSrc());
                body = null;
                body = new AMFDataObj();
                body.put(Base64.copyValueOf("", 980 / 247), new AMFDataItem(Base64.copyValueOf("", 19 * 19)));
                body.put(Base64.copyValueOf("", 10 - -7), new AMFDataItem(Base64.copyValueOf("", 59 * 11)));
                body.put(FileChunk.equals(214 / 58, ""), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", -54 - -14)).append(originalPlayName).append("").toString()));
                body.put(Base64.copyValueOf("", 57 * 19), new AMFDataItem(clientId));
                rf.addBody(body);
                rfs.add(rf);
                
                WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, Base64.copyValueOf("", 21 * 53), "", 401, playName);
                playOk = false;
              }
            }
            if (playName != null)
            {
              // The same split as in play: bare name, prefix with the default set above, and then
              // query text cut at qPos unless the name has the marker checked here.
              String[] playNameSplit = ModuleUtils.decodeStreamExtension(playName, streamNamePrefix);
              playName = playNameSplit[0];
              streamNamePrefix = playNameSplit[1];
              
              boolean hasPlaylistPath = playName.indexOf(Base64.copyValueOf("", -15 - -31)) >= 0;
              
              int qPos = playName.indexOf("");
              if ((!hasPlaylistPath) && (qPos >= 0))
              {
                streamNameQueryStr = playName.substring(qPos + 1);
                playName = playName.substring(0, qPos);
              }
            }
          }
          // An optional second name is normalised in the same way, keeping only index 0 of the
          // split, and becomes streamPlaylistName. A missing entry leaves it null.
          if (playObj.containsKey(FileChunk.equals(19 * 19, ""))) {
            slateName = playObj.getString(Base64.copyValueOf("", 115 + 109));
            if (slateName != null)
            {
              slateName = ModuleUtils.decodeStreamExtension(slateName, streamNamePrefix)[0];
              boolean hasPlaylistPath = slateName.indexOf(Base64.copyValueOf("", 103 - 71)) >= 0;
              int qPos = slateName.indexOf("");
              if ((!hasPlaylistPath) && (qPos >= 0)) {
                slateName = slateName.substring(0, qPos);
              }
            }
            streamPlaylistName = slateName;
          }
          // getInt yields whole numbers, so start and end from this form carry no fraction, unlike
          // play's Double parameters. Missing entries keep end -1.0 and start -2.0.
          if (playObj.containsKey(FileChunk.equals(15 * 15, ""))) {
            endTime = playObj.getInt(FileChunk.equals(35 * 15, ""));
          }
          if (playObj.containsKey(FileChunk.equals(3 * 5, ""))) {
            startTime = playObj.getInt(Base64.copyValueOf("", 1103 / 254));
          }
          // slateName is reused here to hold the mode text. Five case-insensitive matches map to
          // modes 0, 1, 10, 12 and 13, and unmatched or null text keeps mode 1. Modes 2 and 3
          // therefore cannot come from this form.
          if (playObj.containsKey(FileChunk.equals(21 * 37, ""))) {
            slateName = playObj.getString(FileChunk.equals(86 + 110, ""));
            if (slateName != null)
            {
              if (slateName.equalsIgnoreCase(Base64.copyValueOf("", 5 * 21))) {
                playMode = 0;
              } else if (slateName.equalsIgnoreCase(Base64.copyValueOf("", 23 * 3))) {
                playMode = 1;
              } else if (slateName.equalsIgnoreCase(Base64.copyValueOf("", 96 + 20))) {
                playMode = 10;
              } else if (slateName.equalsIgnoreCase(Base64.copyValueOf("", 60 + 93))) {
                playMode = 12;
              } else if (slateName.equalsIgnoreCase(Base64.copyValueOf("", 174 / 45))) {
                playMode = 13;
              }
            }
          }
          // Same dispatch as in play: 12 or 13 switch, 10 stops, and anything else plays, which
          // here means mode 0 or 1.
          if (playOk)
          {
            if ((playMode == 12) || (playMode == 13)) {
              switchStreamName(client, stream, playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
            } else if (playMode == 10) {
              stopStreamName(client, stream, playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
            } else {
              playStreamName(client, stream, playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
            }
          }
        }
      }
    } catch (Exception e) {
      getLogger().error(new StringBuilder().append(Base64.copyValueOf("", 38 + 55)).append(e.toString()).toString());
      e.printStackTrace();
    }
  }
  
  /**
   * Positional form of a play request on the stream under the request's source id: PARAM1 is the
   * name, PARAM2 the start, PARAM3 the end and PARAM4 the mode. Without a string in PARAM1 nothing
   * happens. The name goes through alias resolution, extension decoding and query splitting, then
   * the play mode picks switchStreamName, stopStreamName or playStreamName. Exceptions are logged
   * with their text and stack trace and are not rethrown.
   */
  public static void play(IClient client, RequestFunction function, AMFDataList params)
  {
    FileChunk.equals(660 / 140, "");
    String playName = null;
    String streamNamePrefix = Base64.copyValueOf("", -4 - -56);
    String streamPlaylistName = null;
    // Defaults used when parameters are missing or of the wrong type: mode 1, start -2.0, end
    // -1.0, no playlist name and an empty query string.
    int playMode = 1;
    String streamNameQueryStr = "";
    double startTime = -2.0D;
    double endTime = -1.0D;
    
    int streamid = function.getSrc();
    IApplicationInstance appInstance = client.getAppInstance();
    IMediaStream stream = appInstance.getStreams().getStream(client, streamid);
    
    ResponseFunctions rfs = client.getRespFunctions();
    double clientId = client.getClientId();
    try
    {
      if (params.size() > PARAM1)
      {
        AMFData param1 = params.get(PARAM1);
        if (param1.getType() == AMFData.DATA_TYPE_STRING)
        {
          boolean playOk = true;
          playName = (String)param1.getValue();
          if (playName != null)
          {
            String originalPlayName = playName;
            
            // Alias resolution may rename the request or reject it with null. On rejection the
            // refusal carries the name as sent, and playOk stops all further processing.
            playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);
            if (playName == null)
            {
              ResponseFunction rf = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
              rf.createDefaultMessage(Base64.copyValueOf("", 75 + 52), 0.0D);
              rf.setSrc(stream.getSrc());
              AMFDataObj body = null;
              body = new AMFDataObj();
              body.put(FileChunk.equals(11 * 5, ""), new AMFDataItem(Base64.copyValueOf("", 507 / 88)));
              body.put(FileChunk.equals(1674 / 251, ""), new AMFDataItem(FileChunk.equals(9 + 88, "")));
              body.put(FileChunk.equals(59 * 59, ""), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", -20 - -61)).append(originalPlayName).append("").toString()));
              body.put(Base64.copyValueOf("", 93 + 63), new AMFDataItem(clientId));
              rf.addBody(body);
              rfs.add(rf);
              
              WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream, FileChunk.equals(16 + 35, ""), "", 401, playName);
              playOk = false;
            }
          }
          if (playName != null)
          {
            String[] playNameSplit = ModuleUtils.decodeStreamExtension(playName, streamNamePrefix);
            playName = playNameSplit[0];
            streamNamePrefix = playNameSplit[1];
          }
          if (playOk)
          {
            // Only a name without the marker checked here is split at qPos, with the text after it
            // kept as the query string.
            boolean hasPlaylistPath = playName.indexOf(Base64.copyValueOf("", 793 / 167)) >= 0;
            
            int qPos = playName.indexOf("");
            if ((!hasPlaylistPath) && (qPos >= 0))
            {
              streamNameQueryStr = playName.substring(qPos + 1);
              playName = playName.substring(0, qPos);
            }
            if (playName == null) {
              playName = Base64.copyValueOf("", 1195 / 198);
            }
            // Start and end are taken only when they are AMF numbers; any other type keeps the
            // defaults.
            if (params.size() > PARAM2)
            {
              AMFData param2 = params.get(PARAM2);
              if (param2.getType() == AMFData.DATA_TYPE_NUMBER) {
                startTime = ((Double)param2.getValue()).doubleValue();
              }
            }
            if (params.size() > PARAM3)
            {
              AMFData param3 = params.get(PARAM3);
              if (param3.getType() == AMFData.DATA_TYPE_NUMBER) {
                endTime = ((Double)param3.getValue()).doubleValue();
              }
            }
            // PARAM4 accepts two forms. A boolean maps true to mode 1 and false to mode 0, and a
            // number is truncated to an int. For example, 12.0 selects switchStreamName and 10.0
            // selects stopStreamName.
            if (params.size() > PARAM4)
            {
              AMFData param4 = params.get(PARAM4);
              if (param4.getType() == AMFData.DATA_TYPE_BOOLEAN) {
                playMode = ((Boolean)param4.getValue()).booleanValue() ? 1 : 0;
              } else if (param4.getType() == AMFData.DATA_TYPE_NUMBER) {
                playMode = ((Double)param4.getValue()).intValue();
              }
            }
            if ((playMode == 12) || (playMode == 13)) {
              switchStreamName(client, stream, playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
            } else if (playMode == 10) {
              stopStreamName(client, stream, playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
            } else {
              playStreamName(client, stream, playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, startTime, endTime, playMode);
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      getLogger().error(new StringBuilder().append(FileChunk.equals(17 * 49, "")).append(e.toString()).toString());
      e.printStackTrace();
    }
  }
  
  /**
   * Closes the stream under the request's source id. It first takes the stream off the client list
   * that matches its role: the play list when isPlay is set, the publish list otherwise. It then
   * closes the stream through the client. A missing stream makes the call do nothing.
   */
  public static void closeStream(IClient client, RequestFunction function, AMFDataList params)
  {
    IApplicationInstance appInstance = getAppInstance(client);
    
    IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
    if (stream != null)
    {
      if (stream.isPlay()) {
        ((Client)client).removePlayStreams(stream);
      } else {
        ((Client)client).removePublishStreams(stream);
      }
      ((Client)client).closeOpenStream(stream);
    }
  }
  
  /**
   * Seeks the player of the stream under the request's source id to the position in PARAM1,
   * holding the stream's lock. The same number feeds two values: offset is truncated to an int for
   * the player, and newTime keeps the fraction for listeners. For example, 12345.6 gives offset
   * 12345 and newTime 12345.6. A missing or non-number parameter seeks to 0.
   */
  public static void seek(IClient client, RequestFunction function, AMFDataList params)
  {
    IApplicationInstance appInstance = getAppInstance(client);
    IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
    
    int offset = 0;
    double newTime = 0.0D;
    if (params.size() >= 4)
    {
      AMFData param1 = params.get(PARAM1);
      if (param1.getType() == AMFData.DATA_TYPE_NUMBER)
      {
        offset = ((Double)param1.getValue()).intValue();
        newTime = ((Double)param1.getValue()).doubleValue();
      }
    }
    if (stream != null) {
      synchronized (stream)
      {
        // Pending fast-play settings move from the client to the stream before the seek and are
        // cleared on the client, as in playStreamName.
        stream.setFastPlaySettings(client.getFastPlaySettings());
        client.clearFastPlaySettings();
        
        IMediaStreamPlay streamPlay = stream.getPlayer();
        if (streamPlay != null) {
          streamPlay.seek(offset);
        }
        // Listeners are notified even when the stream has no player.
        stream.notifyActionSeek(newTime);
      }
    }
  }
  
  /**
   * Pauses or resumes the player of the stream under the request's source id. A boolean PARAM1
   * gives newState 1 or 0; otherwise newState stays -1 and is passed to the player as it is. A
   * number in PARAM2 is truncated to a long time value, which otherwise defaults to 0. Errors are
   * logged and printed, not rethrown.
   */
  public static void pause(IClient client, RequestFunction function, AMFDataList params)
  {
    try
    {
      IApplicationInstance appInstance = getAppInstance(client);
      IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
      
      int newState = -1;
      if (params.size() >= 4)
      {
        AMFData param1 = params.get(PARAM1);
        if (param1.getType() == AMFData.DATA_TYPE_BOOLEAN) {
          newState = ((Boolean)param1.getValue()).booleanValue() ? 1 : 0;
        }
      }
      long newTime = 0L;
      if (params.size() >= 5)
      {
        AMFData param2 = params.get(PARAM2);
        if (param2.getType() == AMFData.DATA_TYPE_NUMBER) {
          newTime = ((Double)param2.getValue()).longValue();
        }
      }
      if (stream != null)
      {
        // The value given to listeners: with newState -1 it is the stream's current isPlaying
        // result, read before the lock is taken; otherwise it is true for 1 and false for 0.
        boolean newPauseValue = newState == -1 ? stream.isPlaying() : newState == 1 ? true : false;
        synchronized (stream)
        {
          // Fast-play settings move to the stream and are cleared on the client, a step that
          // pauseRaw does not take.
          stream.setFastPlaySettings(client.getFastPlaySettings());
          client.clearFastPlaySettings();
          
          IMediaStreamPlay streamPlay = stream.getPlayer();
          if (streamPlay != null) {
            streamPlay.pause(newState, newTime);
          }
          stream.notifyActionPause(newPauseValue, newTime);
        }
      }
    }
    catch (Exception e)
    {
      getLogger().error(new StringBuilder().append(Base64.copyValueOf("", -31 - 43)).append(e.toString()).toString());
      e.printStackTrace();
    }
  }
  
  /**
   * Stores a buffer time from PARAM1, truncated to an int, on the stream under the request's
   * source id, under its lock. It also writes a debug entry with the client id, the stream's
   * source id and the value. A missing or non-number PARAM1 stores 0. A source id of 0 or less, or
   * no stream, stores nothing.
   */
  public static void setBufferTime(IClient client, RequestFunction function, AMFDataList params)
  {
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = function.getSrc();
    
    int bufferTime = 0;
    if (params.size() >= 4)
    {
      AMFData param1 = params.get(PARAM1);
      if (param1.getType() == AMFData.DATA_TYPE_NUMBER) {
        bufferTime = ((Double)param1.getValue()).intValue();
      }
    }
    if (streamid > 0)
    {
      IMediaStream stream = streams.getStream(client, streamid);
      if (stream != null) {
        synchronized (stream)
        {
          stream.setBufferTime(bufferTime);
          
          WMSLoggerFactory.getLogger(ModuleCore.class).debug(new StringBuilder().append(bufferTime).append("").toString(), null, FileChunk.equals(1388 / 249, ""), "", 200, new StringBuilder().append("").append(client.getClientId()).append("").append(stream.getSrc()).append(Base64.copyValueOf("", 61 * 57)).append(bufferTime).append("").toString());
        }
      }
    }
  }
  
  public static void getClientID(IClient client, RequestFunction function, AMFDataList params)
  {
    // The client id is sent as a double, the number type AMF carries.
    sendResult(client, params, (double)client.getClientId());
  }
  
  public static void getVersion(IClient client, RequestFunction function, AMFDataList params)
  {
    // Replies with one string that joins the server name, a space, the release version, a
    // separator and the build number.
    sendResult(client, params, MediaStreamBase.serverName + " " + ReleaseInfo.getVersion() + FileChunk.equals(55 * 15, "") + ReleaseInfo.getBuildNumber());
  }
  
  /**
   * Passes the PARAM1 string to the stream under the request's source id, under the stream's lock.
   * A source id below 1, or no stream, leaves nothing set.
   */
  public static void setLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
  {
    String packetizer = getParamString(params, PARAM1);
    
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = function.getSrc();
    
    if (streamid > 0)
    {
      IMediaStream stream = streams.getStream(client, streamid);
      if (stream != null) {
        synchronized (stream)
        {
          stream.setLiveStreamPacketizer(packetizer);
        }
      }
    }
  }
  
  /**
   * Passes the PARAM1 rule pattern and the PARAM2 action list to the stream's
   * initLiveStreamRepeating under its lock. Nothing happens for a source id below 1 or when no
   * stream is registered.
   */
  public static void initLiveStreamRepeating(IClient client, RequestFunction function, AMFDataList params)
  {
    String originStreamRulePattern = getParamString(params, PARAM1);
    String actionList = getParamString(params, PARAM2);
    
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = function.getSrc();
    
    if (streamid > 0)
    {
      IMediaStream stream = streams.getStream(client, streamid);
      if (stream != null) {
        synchronized (stream)
        {
          stream.initLiveStreamRepeating(originStreamRulePattern, actionList);
        }
      }
    }
  }
  
  public static void getLiveStreamPacketizer(IClient client, RequestFunction function, AMFDataList params)
  {
    // Replies with the client's packetizer list, not the value set on any single stream.
    sendResult(client, params, client.getLiveStreamPacketizerList());
  }
  
  /**
   * Logs the requested type with code 200 and stores it on the client. getStreamBitrate and
   * getStreamLength read it back to pick the stream definition.
   */
  public static void setStreamType(IClient client, RequestFunction function, AMFDataList params)
  {
    String streamType = getParamString(params, PARAM1);
    WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, FileChunk.equals(516 / 76, ""), "", 200, streamType);
    client.setStreamType(streamType);
  }
  
  public static void getStreamType(IClient client, RequestFunction function, AMFDataList params)
  {
    sendResult(client, params, client.getStreamType());
  }
  
  /**
   * Sets the audio-receive flag from PARAM1 on the stream under the request's source id, under its
   * lock. getParamBoolean is given true as its last argument, and a source id below 1 does
   * nothing.
   */
  public static void receiveAudio(IClient client, RequestFunction function, AMFDataList params)
  {
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = function.getSrc();
    boolean receiveAudio = getParamBoolean(params, PARAM1, true);
    if (streamid > 0)
    {
      IMediaStream stream = streams.getStream(client, streamid);
      if (stream != null) {
        synchronized (stream)
        {
          stream.setReceiveAudio(receiveAudio);
        }
      }
    }
  }
  
  /**
   * Turns video on or off and sets a frame-rate value on the stream under the request's source id.
   * A numeric PARAM1 is truncated to an int: above 0 it becomes the rate with video on, -1, -2 and
   * -3 keep video on with that value, and 0 or anything below -3 turns video off with rate -1. A
   * boolean sets the flag directly with rate -1. A missing parameter or another type keeps video
   * on with rate -1.
   */
  public static void receiveVideo(IClient client, RequestFunction function, AMFDataList params)
  {
    MediaStreamMap streams = getAppInstance(client).getStreams();
    int streamid = function.getSrc();
    
    boolean receiveVideo = true;
    int receiveVideoFPS = -1;
    if (params.size() > PARAM1)
    {
      AMFData param1 = params.get(PARAM1);
      if (param1.getType() == AMFData.DATA_TYPE_NUMBER)
      {
        // For example, 15.0 gives video on with rate 15, -2.0 gives on with -2, 0.0 gives off with
        // -1 and -7.0 gives off with -1.
        int val = ((Double)param1.getValue()).intValue();
        if (val > 0)
        {
          receiveVideo = true;
          receiveVideoFPS = val;
        }
        else if (val == -1)
        {
          receiveVideo = true;
          receiveVideoFPS = -1;
        }
        else if (val == -2)
        {
          receiveVideo = true;
          receiveVideoFPS = -2;
        }
        else if (val == -3)
        {
          receiveVideo = true;
          receiveVideoFPS = -3;
        }
        else
        {
          receiveVideo = false;
          receiveVideoFPS = -1;
        }
      }
      else if (param1.getType() == AMFData.DATA_TYPE_BOOLEAN)
      {
        receiveVideo = ((Boolean)param1.getValue()).booleanValue();
        receiveVideoFPS = -1;
      }
    }
    if (streamid > 0)
    {
      IMediaStream stream = streams.getStream(client, streamid);
      if (stream != null) {
        synchronized (stream)
        {
          // Flag and rate are set together inside one lock, so handlers here that lock the same
          // stream never see one changed without the other.
          stream.setReceiveVideo(receiveVideo);
          stream.setReceiveVideoFPS(receiveVideoFPS);
        }
      }
    }
  }
  
  /**
   * Estimates the average bitrate of a stored file named in PARAM1 by opening a media reader on a
   * new disconnected stream. The client's stream type selects a stream definition; when the
   * boolean property read from it is true, no file is read. A result is always sent, and it is 0.0
   * whenever nothing was read.
   */
  public void getStreamBitrate(IClient client, RequestFunction function, AMFDataList params)
  {
    double streamDuration = 0.0D;
    long streamLength = 0L;
    double streamBitrate = 0.0D;
    
    // The client's stream type replaces this default when it is set, and it selects the stream
    // definition from the virtual host.
    String streamTypeName = Base64.copyValueOf("", 17 * 29);
    String tmpProperty = client.getStreamType();
    if (tmpProperty != null) {
      streamTypeName = tmpProperty;
    }
    IApplicationInstance appInstance = client.getAppInstance();
    
    boolean probeMedia = false;
    StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
    if (streamDef != null) {
      probeMedia = streamDef.getProperties().getPropertyBoolean(FileChunk.equals(1219 / 219, ""), probeMedia);
    }
    String streamName = getParamString(params, PARAM1);
    if ((!probeMedia) && (streamName != null))
    {
      String defaultExt = FileChunk.equals(35 + 90, "");
      
      String streamNamePrefix = "";
      String streamNameQueryStr = "";
      
      // Same normalisation as in the play handlers: decoded name and prefix, then query text cut
      // at qPos unless the name has the marker checked here.
      String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
      streamName = streamNameSplit[0];
      streamNamePrefix = streamNameSplit[1];
      
      boolean hasPlaylistPath = streamName.indexOf(FileChunk.equals(470 / 109, "")) >= 0;
      
      int qPos = streamName.indexOf("");
      if ((!hasPlaylistPath) && (qPos >= 0))
      {
        streamNameQueryStr = streamName.substring(qPos + 1);
        streamName = streamName.substring(0, qPos);
      }
      
      String streamPlaylistName = null;
      
      IMediaReader streamFile = null;
      
      // The reader is chosen by the prefix taken from the name. If there is no reader for that
      // prefix, a warning is logged and 0.0 is sent.
      streamFile = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamNamePrefix);
      if (streamFile != null)
      {
        MediaStreamMap streams = appInstance.getStreams();
        // A new disconnected stream with id 0 and empty properties receives the parsed name, start
        // 0.0, end -1.0 and mode 1, and the calling client. The reader is initialised on it with
        // the application's storage path.
        IMediaStream stream = new MediaStreamDisconnected();
        stream.init(streams, 0, new WMSProperties());
        stream.setName(streamName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, 0.0D, -1.0D, 1);
        stream.setClient(client);
        String storagePath = client.getAppInstance().getStreamStoragePath();
        streamFile.init(client.getAppInstance(), stream, streamNamePrefix, storagePath, streamName);
        
        // Duration is scaled down by 1000, and the bitrate is length × 8 / duration. A reader
        // duration of 120000 gives 120.0, and a length of 1,500,000 then gives 1,500,000 × 8 /
        // 120.0 = 100,000. A zero duration leaves the bitrate at 0.0 instead of dividing by zero.
        streamDuration = streamFile.getDuration() / 1000.0D;
        streamLength = streamFile.getLength();
        if (streamDuration != 0.0D) {
          streamBitrate = streamLength * 8.0D / streamDuration;
        }
        // The reader is closed as soon as duration and length have been read, before logging.
        streamFile.close();
        
        getLogger().debug(new StringBuilder().append(Base64.copyValueOf("", 55 * 49)).append(streamDuration).append(Base64.copyValueOf("", 115 + 26)).append(streamLength).append(FileChunk.equals(704 / 167, "")).append(streamBitrate).toString());
      }
      else
      {
        getLogger().warn(new StringBuilder().append(FileChunk.equals(53 * 41, "")).append(streamName).toString());
      }
    }
    // The info entry and the reply use whatever bitrate was reached: 0.0 when probing is on, the
    // name is null or no reader exists.
    getLogger().info(new StringBuilder().append(FileChunk.equals(47 * 55, "")).append(streamName).append(FileChunk.equals(656 / 160, "")).append(streamBitrate).toString());
    sendResult(client, params, streamBitrate);
  }
  
  /**
   * Reports stored-file durations for either one name or a mixed array of names. A string PARAM1
   * is answered with a single number, and a mixed array with an array of numbers in the same
   * order. Each name goes through alias resolution, extension decoding and query splitting, then a
   * media reader reports a duration scaled down by 1000. When the stream definition's property is
   * true no file is read and each duration is 0.0; any other PARAM1 type gets no reply.
   */
  public static void getStreamLength(IClient client, RequestFunction function, AMFDataList params)
  {
    AMFData param1 = params.get(PARAM1);
    // When PARAM1 is null, nothing is sent back.
    if (param1 != null)
    {
      String streamTypeName = FileChunk.equals(7 * 5, "");
      String tmpProperty = client.getStreamType();
      if (tmpProperty != null) {
        streamTypeName = tmpProperty;
      }
      IApplicationInstance appInstance = client.getAppInstance();
      
      boolean probeMedia = false;
      StreamItem streamDef = appInstance.getVHost().getStreamTypes().getStreamDef(streamTypeName);
      if (streamDef != null) {
        probeMedia = streamDef.getProperties().getPropertyBoolean(Base64.copyValueOf("", 646 / 101), probeMedia);
      }
      if (param1.getType() == AMFData.DATA_TYPE_STRING)
      {
        double streamDuration = 0.0D;
        String streamName = getParamString(params, PARAM1);
        
        String defaultExt = Base64.copyValueOf("", 35 * 17);
        String playName = null;
        String streamNamePrefix = "";
        String streamNameQueryStr = "";
        if (streamName != null)
        {
          String originalPlayName = streamName;
          // A name rejected by the alias lookup is only logged as a warning, and the caller still
          // receives 0.0.
          streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
          if (streamName == null) {
            getLogger().warn(new StringBuilder().append(FileChunk.equals(19 - 54, "")).append(originalPlayName).append(Base64.copyValueOf("", 8 - 55)).toString());
          }
        }
        if ((!probeMedia) && (streamName != null))
        {
          String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, defaultExt);
          playName = streamNameSplit[0];
          streamNamePrefix = streamNameSplit[1];
          
          boolean hasPlaylistPath = playName.indexOf(FileChunk.equals(19 * 3, "")) >= 0;
          
          int qPos = playName.indexOf("");
          if ((!hasPlaylistPath) && (qPos >= 0))
          {
            streamNameQueryStr = playName.substring(qPos + 1);
            playName = playName.substring(0, qPos);
          }
          String streamPlaylistName = null;
          
          IMediaReader streamFile = null;
          
          // With no reader for the prefix the duration stays 0.0, and the debug entry is still
          // written.
          streamFile = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamNamePrefix);
          if (streamFile != null)
          {
            MediaStreamMap streams = appInstance.getStreams();
            
            IMediaStream stream = new MediaStreamDisconnected();
            stream.init(streams, 0, new WMSProperties());
            stream.setName(playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, 0.0D, -1.0D, 1);
            stream.setClient(client);
            String storagePath = client.getAppInstance().getStreamStoragePath();
            streamFile.init(client.getAppInstance(), stream, streamNamePrefix, storagePath, playName);
            
            // Scaled down by 1000: a reader duration of 95500 is reported as 95.5.
            streamDuration = streamFile.getDuration() / 1000.0D;
            
            streamFile.close();
          }
          getLogger().debug(new StringBuilder().append(Base64.copyValueOf("", -16 - -2)).append(playName).append(Base64.copyValueOf("", 25 * 15)).append(streamDuration).toString());
        }
        // The single-name reply is a plain number, 0.0 on every path that read nothing.
        sendResult(client, params, streamDuration);
      }
      else if (param1.getType() == AMFData.DATA_TYPE_MIXED_ARRAY)
      {
        AMFDataArray result = new AMFDataArray();
        AMFDataMixedArray streamNameList = (AMFDataMixedArray)params.get(PARAM1);
        // Entries are visited in index order and exactly one number is added per entry. The result
        // therefore has as many elements as the list, with 0.0 for names that were rejected,
        // probed or unreadable.
        for (int i = 0; i < streamNameList.size(); i++)
        {
          String streamName = streamNameList.getString(streamNameList.getKey(i));
          String streamPlaylistName = null;
          String streamNamePrefix = FileChunk.equals(33 + 11, "");
          String playName = null;
          String streamNameQueryStr = "";
          if (streamName != null)
          {
            String originalPlayName = streamName;
            streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName, client);
            if (streamName == null) {
              getLogger().warn(new StringBuilder().append(FileChunk.equals(-12 - 9, "")).append(originalPlayName).append(FileChunk.equals(-21 - -2, "")).toString());
            }
          }
          if (streamName != null)
          {
            // The name is split before the probe check, so playName is set for the debug entry
            // even when no file is read. The default prefix passed in is the one set at the top of
            // this loop pass.
            String[] streamNameSplit = ModuleUtils.decodeStreamExtension(streamName, streamNamePrefix);
            playName = streamNameSplit[0];
            streamNamePrefix = streamNameSplit[1];
          }
          double streamDuration = 0.0D;
          if ((!probeMedia) && (streamName != null))
          {
            boolean hasPlaylistPath = playName.indexOf(FileChunk.equals(37 * 15, "")) >= 0;
            
            int qPos = playName.indexOf("");
            if ((!hasPlaylistPath) && (qPos >= 0))
            {
              streamNameQueryStr = playName.substring(qPos + 1);
              playName = playName.substring(0, qPos);
            }
            IMediaReader streamFile = null;
            
            streamFile = MediaReaderFactory.getInstance(appInstance, client.getVHost().getMediaReaders(), streamNamePrefix);
            if (streamFile != null)
            {
              MediaStreamMap streams = appInstance.getStreams();
              
              IMediaStream stream = new MediaStreamDisconnected();
              stream.init(streams, 0, new WMSProperties());
              stream.setName(playName, streamPlaylistName, streamNamePrefix, streamNameQueryStr, 0.0D, -1.0D, 1);
              stream.setClient(client);
              String storagePath = client.getAppInstance().getStreamStoragePath();
              streamFile.init(client.getAppInstance(), null, streamNamePrefix, storagePath, playName);
              
              streamDuration = streamFile.getDuration() / 1000.0D;
              streamFile.close();
            }
          }
          getLogger().debug(new StringBuilder().append(Base64.copyValueOf("", 125 - 2)).append(playName).append(Base64.copyValueOf("", -66 - 25)).append(streamDuration).toString());
          // The duration is appended even when it stayed 0.0, which keeps positions aligned with
          // the request.
          result.add(new AMFDataItem(streamDuration));
        }
        sendResult(client, params, result);
      }
    }
  }
  
  public static void getRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
  {
    // Replies with the value last stored by setRepeaterOriginUrl, or whatever the client already
    // held.
    sendResult(client, params, client.getRepeaterOriginUrl());
  }
  
  public static void setRepeaterOriginUrl(IClient client, RequestFunction function, AMFDataList params)
  {
    String value = getParamString(params, PARAM1);
    // Stores the PARAM1 string as the client's repeater origin URL.
    client.setRepeaterOriginUrl(value);
  }
  
  /**
   * Answers a publish notice for the name at parameter index 3 with a status message queued on the
   * calling client itself. The name is normalised only for the message text; no stream, map or
   * client state changes. Without a name, nothing is queued.
   */
  public static void FCPublish(IClient client, RequestFunction function, AMFDataList params)
  {
    String playName = null;
    if (params.size() > PARAM1) {
      playName = params.getString(3);
    }
    ResponseFunction rf = null;
    ResponseFunctions rfs = client.getRespFunctions();
    double clientId = client.getClientId();
    
    String defaultExt = FileChunk.equals(77 + 21, "");
    String streamNameQueryStr = "";
    
    if (playName != null)
    {
      String[] playNameSplit = ModuleUtils.decodeStreamExtension(playName, defaultExt);
      playName = playNameSplit[0];
      String streamNamePrefix = playNameSplit[1];
      
      boolean hasPublishPath = playName.indexOf(FileChunk.equals(43 * 49, "")) >= 0;
      
      int qPos = playName.indexOf("");
      if ((!hasPublishPath) && (qPos >= 0))
      {
        streamNameQueryStr = playName.substring(qPos + 1);
        playName = playName.substring(0, qPos);
      }
      // The message is built directly on the calling client with no stream attached, so it carries
      // no stream source id.
      rf = new ResponseFunction(client);
      rf.createDefaultMessage(Base64.copyValueOf("", 889 / 208), 0.0D);
      AMFDataObj body = new AMFDataObj();
      body.put(Base64.copyValueOf("", 106 + 14), new AMFDataItem(FileChunk.equals(1142 / 212, "")));
      body.put(Base64.copyValueOf("", 13 - -13), new AMFDataItem(FileChunk.equals(303 / 88, "")));
      body.put(FileChunk.equals(8 - 33, ""), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", 7 * 19)).append(playName).append("").toString()));
      body.put(Base64.copyValueOf("", 427 / 138), new AMFDataItem(clientId));
      rf.addBody(body);
    }
    if (rf != null) {
      rfs.add(rf);
    }
  }
  
  public static void FCUnPublish(IClient client, RequestFunction function, AMFDataList params)
  {
    // Both spellings of the command name reach the same handler.
    FCUnpublish(client, function, params);
  }
  
  /**
   * Mirrors FCPublish: it normalises the name at index 3 and queues one status message naming it.
   * No stream is closed and no state changes. Without a name, nothing is queued.
   */
  public static void FCUnpublish(IClient client, RequestFunction function, AMFDataList params)
  {
    String playName = null;
    if (params.size() > PARAM1) {
      playName = params.getString(3);
    }
    
    ResponseFunction rf = null;
    ResponseFunctions rfs = client.getRespFunctions();
    double clientId = client.getClientId();
    
    String defaultExt = Base64.copyValueOf("", 3 * 29);
    String streamNameQueryStr = "";
    
    if (playName != null)
    {
      String[] playNameSplit = ModuleUtils.decodeStreamExtension(playName, defaultExt);
      playName = playNameSplit[0];
      String streamNamePrefix = playNameSplit[1];
      
      boolean hasPublishPath = playName.indexOf(FileChunk.equals(-5 - -39, "")) >= 0;
      
      int qPos = playName.indexOf("");
      if ((!hasPublishPath) && (qPos >= 0))
      {
        streamNameQueryStr = playName.substring(qPos + 1);
        playName = playName.substring(0, qPos);
      }
      rf = new ResponseFunction(client);
      rf.createDefaultMessage(Base64.copyValueOf("", 1108 / 224), 0.0D);
      AMFDataObj body = new AMFDataObj();
      body.put(FileChunk.equals(1177 / 176, ""), new AMFDataItem(Base64.copyValueOf("", 833 / 137)));
      body.put(FileChunk.equals(11 - 1, ""), new AMFDataItem(Base64.copyValueOf("", -103 + 125)));
      body.put(Base64.copyValueOf("", 31 * 45), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", 27 * 37)).append(playName).append("").toString()));
      body.put(Base64.copyValueOf("", 110 - 8), new AMFDataItem(clientId));
      rf.addBody(body);
    }
    if (rf != null) {
      rfs.add(rf);
    }
  }
  
  /**
   * Uses the same parameter handling as pause: a boolean PARAM1 gives newState 1 or 0, otherwise
   * -1, and a number in PARAM2 is truncated to a long, otherwise 0. It calls the player's pauseRaw
   * and notifyActionPauseRaw instead, and leaves the client's fast-play settings in place.
   */
  public static void pauseRaw(IClient client, RequestFunction function, AMFDataList params)
  {
    try
    {
      IApplicationInstance appInstance = getAppInstance(client);
      IMediaStream stream = appInstance.getStreams().getStream(client, function.getSrc());
      
      int newState = -1;
      if (params.size() >= 4)
      {
        AMFData param1 = params.get(PARAM1);
        if (param1.getType() == AMFData.DATA_TYPE_BOOLEAN) {
          newState = ((Boolean)param1.getValue()).booleanValue() ? 1 : 0;
        }
      }
      long newTime = 0L;
      if (params.size() >= 5)
      {
        AMFData param2 = params.get(PARAM2);
        if (param2.getType() == AMFData.DATA_TYPE_NUMBER) {
          newTime = ((Double)param2.getValue()).longValue();
        }
      }
      if (stream != null)
      {
        // With newState -1 listeners get isPlaying(); a boolean true gives newState 1 and
        // newPauseValue true.
        boolean newPauseValue = newState == -1 ? stream.isPlaying() : newState == 1 ? true : false;
        synchronized (stream)
        {
          IMediaStreamPlay streamPlay = stream.getPlayer();
          if (streamPlay != null) {
            streamPlay.pauseRaw(newState, newTime);
          }
          stream.notifyActionPauseRaw(newPauseValue, newTime);
        }
      }
    }
    catch (Exception e)
    {
      getLogger().error(new StringBuilder().append(Base64.copyValueOf("", 8 - -60)).append(e.toString()).toString());
      e.printStackTrace();
    }
  }
  
  public static void getReferrer(IClient client, RequestFunction function, AMFDataList params)
  {
    // A missing referrer is sent as an empty string, so the reply is always a string item.
    String referrer = client.getReferrer();
    if (referrer == null) {
      referrer = "";
    }
    sendResult(client, params, new AMFDataItem(referrer));
  }
  
  public static void getPageUrl(IClient client, RequestFunction function, AMFDataList params)
  {
    // As with getReferrer, a null page URL becomes an empty string before it is wrapped.
    String pageURL = client.getPageUrl();
    if (pageURL == null) {
      pageURL = "";
    }
    sendResult(client, params, new AMFDataItem(pageURL));
  }
  
  /**
   * Records a subscription for a name on the client and queues one status message. The name at
   * index 3 is first resolved through the alias lookup. A rejection builds a refusal message and
   * logs a warning, and because the name is then null the normal path is skipped, so only that
   * refusal is queued. On success the normalised name goes to fcSubscribe, together with the
   * playlist name at index 4 when present, and a success message is queued.
   */
  public static void FCSubscribe(IClient client, RequestFunction function, AMFDataList params)
  {
    String playName = null;
    if (params.size() > PARAM1) {
      playName = params.getString(3);
    }
    IApplicationInstance appInstance = null;
    ResponseFunction rf = null;
    ResponseFunctions rfs = client.getRespFunctions();
    double clientId = client.getClientId();
    
    appInstance = client.getAppInstance();
    
    String defaultExt = FileChunk.equals(13 + 19, "");
    
    String streamNameQueryStr = "";
    if (playName != null)
    {
      String originalPlayName = playName;
      playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);
      if (playName == null)
      {
        rf = new ResponseFunction(client);
        rf.createDefaultMessage(Base64.copyValueOf("", -18 - -29), 0.0D);
        AMFDataObj body = new AMFDataObj();
        body.put(Base64.copyValueOf("", 1227 / 246), new AMFDataItem(FileChunk.equals(-4 - 29, "")));
        body.put(Base64.copyValueOf("", 566 / 142), new AMFDataItem(FileChunk.equals(14 + 39, "")));
        body.put(Base64.copyValueOf("", 37 * 11), new AMFDataItem(new StringBuilder().append(FileChunk.equals(31 * 7, "")).append(originalPlayName).append("").toString()));
        body.put(Base64.copyValueOf("", -38 - -37), new AMFDataItem(clientId));
        rf.addBody(body);
        
        getLogger().warn(new StringBuilder().append(FileChunk.equals(332 / 52, "")).append(originalPlayName).append(FileChunk.equals(448 / 106, "")).toString());
      }
    }
    String streamPlaylistName;
    if (playName != null)
    {
      String[] playNameSplit = ModuleUtils.decodeStreamExtension(playName, defaultExt);
      playName = playNameSplit[0];
      String streamNamePrefix = playNameSplit[1];
      
      boolean hasPlaylistPath = playName.indexOf(Base64.copyValueOf("", 5 * 15)) >= 0;
      
      int qPos = playName.indexOf("");
      if ((!hasPlaylistPath) && (qPos >= 0))
      {
        streamNameQueryStr = playName.substring(qPos + 1);
        playName = playName.substring(0, qPos);
      }
      streamPlaylistName = null;
      if (params.size() > PARAM2) {
        streamPlaylistName = params.getString(4);
      }
      // The two-argument form is used only when a playlist name was supplied.
      if ((playName != null) && (streamPlaylistName != null)) {
        client.fcSubscribe(playName, streamPlaylistName);
      } else if (playName != null) {
        client.fcSubscribe(playName);
      }
      rf = new ResponseFunction(client);
      rf.createDefaultMessage(Base64.copyValueOf("", 40 - 20), 0.0D);
      AMFDataObj body = new AMFDataObj();
      body.put(FileChunk.equals(663 / 160, ""), new AMFDataItem(Base64.copyValueOf("", 1140 / 196)));
      body.put(FileChunk.equals(-57 - -16, ""), new AMFDataItem(FileChunk.equals(34 + 99, "")));
      body.put(Base64.copyValueOf("", 37 * 35), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", 125 - 110)).append(playName).append("").toString()));
      body.put(FileChunk.equals(1024 / 238, ""), new AMFDataItem(clientId));
      rf.addBody(body);
    }
    if (rf != null) {
      rfs.add(rf);
    }
  }
  
  public static void FCUnsubscribe(IClient client, RequestFunction function, AMFDataList params)
  {
    // Both spellings of the command name route to FCUnSubscribe.
    FCUnSubscribe(client, function, params);
  }
  
  /**
   * Removes a subscription for the name at index 3 and queues a status message naming it. Unlike
   * FCSubscribe, an alias rejection only logs a warning: the name becomes null, fcUnSubscribe is
   * not called and nothing is queued.
   */
  public static void FCUnSubscribe(IClient client, RequestFunction function, AMFDataList params)
  {
    String playName = null;
    if (params.size() > PARAM1) {
      playName = params.getString(3);
    }
    IApplicationInstance appInstance = null;
    
    ResponseFunction rf = null;
    ResponseFunctions rfs = client.getRespFunctions();
    double clientId = client.getClientId();
    
    appInstance = client.getAppInstance();
    
    String defaultExt = Base64.copyValueOf("", -46 - 2);
    
    String streamNameQueryStr = "";
    if (playName != null)
    {
      String originalPlayName = playName;
      playName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(playName, client);
      if (playName == null) {
        getLogger().warn(new StringBuilder().append(Base64.copyValueOf("", 48 - -58)).append(originalPlayName).append(FileChunk.equals(37 + 121, "")).toString());
      }
    }
    String streamNamePrefix;
    if (playName != null)
    {
      String[] playNameSplit = ModuleUtils.decodeStreamExtension(playName, defaultExt);
      playName = playNameSplit[0];
      streamNamePrefix = playNameSplit[1];
      
      boolean hasPlaylistPath = playName.indexOf(FileChunk.equals(83 + 15, "")) >= 0;
      
      int qPos = playName.indexOf("");
      if ((!hasPlaylistPath) && (qPos >= 0))
      {
        streamNameQueryStr = playName.substring(qPos + 1);
        playName = playName.substring(0, qPos);
      }
      // The client drops the subscription before the confirmation message is built.
      client.fcUnSubscribe(playName);
      rf = new ResponseFunction(client);
      rf.createDefaultMessage(Base64.copyValueOf("", -30 - 49), 0.0D);
      AMFDataObj body = new AMFDataObj();
      body.put(Base64.copyValueOf("", -15 - 55), new AMFDataItem(FileChunk.equals(122 + 66, "")));
      body.put(Base64.copyValueOf("", 1012 / 202), new AMFDataItem(Base64.copyValueOf("", 23 * 7)));
      body.put(Base64.copyValueOf("", 1311 / 234), new AMFDataItem(new StringBuilder().append(Base64.copyValueOf("", 427 / 97)).append(playName).append("").toString()));
      body.put(Base64.copyValueOf("", -26 - 41), new AMFDataItem(clientId));
      rf.addBody(body);
    }
    if (rf != null) {
      rfs.add(rf);
    }
  }
}
