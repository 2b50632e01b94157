/*
 * Starts demo publishing streams when the server initializes and closes them when it shuts down.
 * onServerInit looks up a vhost, reads a server property that lists publisher definitions, and
 * splits it into definitions, each of which is split into name/value options. Those options set an
 * application name, a stream name, a file entry and a randomize flag. A file entry with one
 * particular extension is read as a playlist file from the application's storage directory, while
 * any other extension gives a single entry. The resulting file list may be shuffled and is then
 * queued on a repeating publish Stream. Each created stream is kept in the publishers list, which
 * onServerShutdownStart walks to close every stream before clearing the list.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2 {
	
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;
	
	/**
	 * Filled by onServerInit, one entry per definition whose stream was created, and emptied by
	 * onServerShutdownStart.
	 */
	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();
	
	public ServerListenerStreamDemoPublisher()
	{
	}

	@Override
	public void onServerCreate(IServer server) {

	}

	@Override
	public void onServerConfigLoaded(IServer server) {

	}

	@Override
	public void onServerInit(IServer server) {
		try
		{
			// Without this vhost no definition can be published, so the method logs a warning and
			// returns.
			IVHost vhost = VHostSingleton.getInstance(FileChunk.equals(1613/249, ""));
			if (vhost == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(114+43, ""));
				return;
			}
			
			WMSProperties serverProps = server.getProperties();
			// A missing property means nothing is configured, so only a warning is logged.
			String publisherList = serverProps.getPropertyStr(FileChunk.equals(464/81, ""), null);
			if (publisherList == null)
			{
				WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", -44-(-39)));
				return;
			}
			
			// Definitions are separated by one delimiter and options inside a definition by
			// another; empty or all-blank definitions and options are skipped.
			String playlistArr[] = publisherList.split(Base64.copyValueOf("", 33-(-24)));
			for(int i=0; i<playlistArr.length; i++)
			{
				String playlistDefStr = playlistArr[i].trim();
				if (playlistDefStr.length() == 0)
					continue;
				
				String appName = null;
				String streamName = null;
				String filenameStr = null;
				// Default extension handed to decodeStreamExtension when the file entry does not
				// carry its own.
				String defExt = FileChunk.equals(547/116, "");
				boolean randomized = false;
				List<String> files = new ArrayList<String>();
				
				String optionArr[] = playlistDefStr.split(Base64.copyValueOf("", 432/80));
				for(int o=0; o<optionArr.length; o++) {
					String option = optionArr[o];
					
					option = option.trim();
					if (option.length() == 0)
						continue;
					
					int equals = option.indexOf("");
					if (equals < 0)
						continue;
					
					String name = option.substring(0,equals).trim();
					String value = option.substring(equals+1).trim();
					
					// Option names are compared case-insensitively. An unrecognized name is logged
					// and ignored, and a repeated name overwrites the earlier value.
					if (name.equalsIgnoreCase(FileChunk.equals(423/71, "")))
					{
						appName = value;
					}
					else if (name.equalsIgnoreCase(Base64.copyValueOf("", 225/73)))
					{
						streamName = value;
					}
					else if (name.equalsIgnoreCase(FileChunk.equals(59-35, "")))
					{
						filenameStr = value;
					}
					else if (name.equalsIgnoreCase(Base64.copyValueOf("", 212/36)))
					{
						randomized = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
					}
					else
					{
						WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 347/87)+playlistDefStr+FileChunk.equals(25*29, "")+name);
					}
				}
				
				if (filenameStr != null)
				{
					// The code uses element 0 of the result as the file name and element 1 as the
					// extension.
					String ret[] = ModuleUtils.decodeStreamExtension(filenameStr, defExt);
					filenameStr = ret[0];
					String ext = ret[1];
					
					// A playlist file is read through the named application's instance, so an
					// unknown application or missing instance only logs a warning and adds no
					// files.
					if (ext.equalsIgnoreCase(FileChunk.equals(34+51, "")))
					{
						IApplication app = vhost.getApplication(appName);
						if (app == null)
						{
							WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 14-40)+playlistDefStr+Base64.copyValueOf("", 1201/185)+appName);
						}
						else
						{
							IApplicationInstance appInstance = app.getAppInstance(Base64.copyValueOf("", 91+126));
							if (appInstance == null)
							{
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(260/54, "")+playlistDefStr+Base64.copyValueOf("", 596/100)+appName);
							}
							else
							{
								String storageDir = appInstance.getStreamStoragePath();
								// The playlist path is the instance's stream storage path with the
								// file name appended.
								String filename = storageDir+""+filenameStr;
								
								File playlistFile = new File(filename);
								if (!playlistFile.exists())
								{
									WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 775/221)+playlistDefStr+FileChunk.equals(100-35, "")+filename);
								}
								else
								{
									String fileList = "";
									
									try
									{
										BufferedReader in = new BufferedReader(new FileReader(playlistFile));
										String line = null;
										while((line = in.readLine()) != null)
										{
											line = line.trim();
											if (line.startsWith("") || line.length()==0) 
												continue;
											// Kept lines go into files in order and are also
											// joined into fileList for the info log. If reading
											// fails, an error is logged but the lines read so far
											// stay in the list.
											files.add(line);
											
											if (fileList.length() > 0)
												fileList += "";
											fileList += line;
										}
										
									}
									catch(Exception e)
									{
										WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(6-54, "")+playlistDefStr+Base64.copyValueOf("", -56-(-9))+filename+FileChunk.equals(39-(-4), "")+e.toString());
									}
									
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 15-(-48))+fileList);
								}
							}
						}

					}
					else
					{
						files.add(ext+""+filenameStr);
					}

				}
				
				// randomized
				if (randomized && files.size() > 0)
				{
					// Shuffles by repeatedly removing a random element, seeded with the current
					// time. For example, with three files nextInt(3) picks the first, nextInt(2)
					// the second, and nextInt(1) always takes the one left.
					Random random = new Random(System.currentTimeMillis());
					List<String> shuffledFiles = new ArrayList<String>();
					while(files.size() > 0)
					{
						shuffledFiles.add(files.remove(random.nextInt(files.size())));
					}
					files = shuffledFiles;
				}


				// errors
				if (appName == null)
				{
					// Only the first missing required option is reported, and the definition is
					// skipped without creating a stream. When all three are set, a stream is
					// created even if the file list ended up empty.
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.equals(54-(-36), "")+playlistDefStr+FileChunk.equals(188/45, ""));
				}
				else if (streamName == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 104+44)+playlistDefStr+Base64.copyValueOf("", -7-(-19)));
				}
				else if (filenameStr == null)
				{
					WMSLoggerFactory.getLogger(loggerClass).warn(Base64.copyValueOf("", 896/207)+playlistDefStr+Base64.copyValueOf("", 55*5));
				}
				else 
				{
					// creat the publisher
					try
					{
						DemoPublisher publisher = new DemoPublisher();
						// The raw definition text is stored as the publisher's name.
						publisher.name = playlistDefStr;
						
						publisher.stream = Stream.createInstance(vhost, appName, streamName);
						// The stream is set to repeat, so the queued files keep cycling until the
						// stream is closed at shutdown.
						publisher.stream.setRepeat(true);
						
						int fileIndex = 0;
						for(Iterator<String> it=files.iterator(); it.hasNext();) {
							String fileName = it.next();
							// Files are queued in list order, each from position 0 with length -1.
							// The last argument is true only for the first file and false for the
							// rest.
							publisher.stream.play(fileName, 0, -1, fileIndex==0? true : false);
							fileIndex++;
						}
						
						WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.equals(-41-(-44), "")+appName+Base64.copyValueOf("", 41*29) +filenameStr+FileChunk.equals(66+105, "")+streamName);
						// A publisher is recorded only after its stream was created and all files
						// were queued; an exception logs an error and moves on to the next
						// definition.
						publishers.add(publisher);
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(12+12, "")+playlistDefStr+FileChunk.equals(41*17, "")+e.toString());
						continue;
					}
				}

			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.equals(3*59, "")+e.toString());
		}
	}

	@Override
	public void onServerShutdownStart(IServer server) {
		try
		{
			for(DemoPublisher publisher : publishers)
			{
				// Entries whose stream was already closed and cleared are skipped.
				if (publisher.stream == null)
					continue;
				
				WMSLoggerFactory.getLogger(loggerClass).info(Base64.copyValueOf("", 1388/247)+publisher.stream.getPublisher().getAppInstance().getContextStr()+""+publisher.stream.getName());
				try
				{
					// Each close waits for the stream to finish. A failure is ignored so that the
					// remaining streams are still closed, and the field is cleared only after a
					// successful close.
					publisher.stream.closeAndWait();
					publisher.stream = null;
				}
				catch(Exception e) {}
			}
			// Clearing the list drops every publisher, including any whose close failed.
			publishers.clear();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.copyValueOf("", 65+69)+e.toString());
		}
	}

	@Override
	public void onServerShutdownComplete(IServer server) {

	}
	
	/**
	 * Pairs a publish Stream with the definition text it was built from.
	 */
	class DemoPublisher
	{
		Stream stream = null;
		String name = null;
	}

}
