/*
 * Serves an HTTP page for managing media caster streams on a virtual host, and carries out stream
 * actions posted from that page. Each request is first authenticated, and its path is split into a
 * base path, a page path and a trailing query part. When a posted action is present, one of four
 * branches starts, stops, resets or ungroups streams of one application instance. Results are
 * collected in a NextLoadMessages object, stored in pendingMessages under a new numeric id, and
 * the client is redirected with that id. The next load of the status page removes those messages
 * by id, shows them, and fills a cached HTML template with a listing of applications, instances,
 * streams and name groups.
 */
package com.lanteza.wms.http.streammanager;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterStreamItem;
import com.lanteza.wms.mediacaster.MediaCasterStreamManager;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;
import com.lanteza.wms.util.MediaListUtils;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * One instance serves every request it receives, so responseTemplate, nextMessageId and
 * pendingMessages are shared across requests.
 */
public class HTTPStreamManager extends HTTProvider2Base
{

	/**
	 * escapeChars and escapeReplacements are parallel arrays: escapeReplacements[i] is written in
	 * place of escapeChars[i], so the replacement array must be at least as long as the character
	 * array.
	 */
	private static final char[] escapeChars = new char[] { };
	private static final String[] escapeReplacements = new String[] {
			Base64.copyValueOf("", -40 - 56), Base64.copyValueOf("", 184 / 48), Base64.copyValueOf("", 1227 / 241),
			FileChunk.equals(27 - 2, "") };

	// Create a static method to encode HTML characters
	public static String HTMLEncode(String strIn)
	{
		// Walks strIn one character at a time and appends either the paired replacement or the
		// character itself; a null strIn throws NullPointerException at length().
		StringBuffer sbHTML = new StringBuffer();
		for (int i = 0; i < strIn.length(); i++)
		{
			// needReplace stays true only when no escape entry matched, and in that case the raw
			// character is appended.
			boolean needReplace = true;
			char c = strIn.charAt(i);
			for (int cc = 0; cc < escapeChars.length; cc++)
			{
				if (escapeChars[cc] == c)
				{
					sbHTML.append(escapeReplacements[cc]);
					needReplace = false;
					// Stopping at the first match means that if a character appears twice in
					// escapeChars, only the earlier replacement is used.
					break;
				}
			}
			if (needReplace)
				sbHTML.append(c);
		}
		return sbHTML.toString();
	}

	/**
	 * Filled from the page resource the first time the status page is rendered, then reused for
	 * every later render without reading the resource again.
	 */
	private String responseTemplate = null;

	/**
	 * Changed only inside synchronized(pendingMessages) and incremented before use, so the first
	 * id issued is 1.
	 */
	private int nextMessageId = 0;
	/**
	 * Holds the messages from an action request under its id string until the following page load
	 * removes them; an entry whose page is never requested stays in the map.
	 */
	private Map<String, NextLoadMessages> pendingMessages = new HashMap<String, NextLoadMessages>();

	public HTTPStreamManager()
	{
	}

	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		// When authentication fails, nothing else is done for this request.
		if (!doHTTPAuthentication(vhost, req, resp))
			return;

		String fullPath = getPath(req, false);
		String extraPath = getPath(req, true);

		// An empty extraPath gets a redirect built from fullPath plus a fixed suffix instead of
		// any page content.
		if (extraPath.length() <= 0 || extraPath.equals(""))
		{
			// redirect to full path
			resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_REDIRECT);
			String redirectTo = "";
			if (extraPath.length() <= 0)
				redirectTo = fullPath + "";
			redirectTo += Base64.copyValueOf("", 18 - -22);
			resp.setHeader(Base64.copyValueOf("", 486 / 75), redirectTo);
			return;
		}

		// Base path is fullPath with extraPath cut off its end; for a fullPath of 30 characters
		// and an extraPath of 10, it keeps the first 20. extraPath must not be longer than
		// fullPath, or substring throws StringIndexOutOfBoundsException.
		String redirectTo = fullPath.substring(0, fullPath.length() - extraPath.length());
		String streamFolder = "";

		// Text after the separator becomes streamFolder, which is later parsed as a query string;
		// text before it stays as the page path.
		int p = extraPath.indexOf("");
		if (p >= 0)
		{
			streamFolder = extraPath.substring(p + 1);
			extraPath = extraPath.substring(0, p);
		}

		// Prepends a fixed prefix when it is missing, so that the resource lookups below always
		// build their names the same way.
		if (!extraPath.startsWith(""))
			extraPath = "" + extraPath;

		String action = "";
		// For paths with this prefix, the request body is parsed for parameters, the action is
		// read, and the page path is replaced by a fixed page name.
		if (extraPath.startsWith(FileChunk.equals(19 * 3, "")))
		{
			req.parseBodyForParams(true);
			action = req.getParameter(Base64.copyValueOf("", 52 - 39));
			extraPath = Base64.copyValueOf("", 3 * 41);
		}

		// Normalises a missing action to the empty string, so that length() below cannot throw; an
		// empty action falls through to serving a page.
		if (action == null)
			action = "";

		// nm stays null unless an action branch receives all of its required parameters; only a
		// non-null nm is stored and referenced in the redirect.
		NextLoadMessages nm = null;

		if (action.length() > 0)
		{
			// Start branch. If the application, caster type or stream name parameter is missing,
			// nothing is done and the redirect carries no message id.
			if (action.equals(FileChunk.equals(55 * 21, "")))
			{
				String appName = req.getParameter(Base64.copyValueOf("", 67 + 29));
				String appInstanceName = Base64.copyValueOf("", 36 + 100);

				String mediaCasterType = req.getParameter(FileChunk.equals(43 * 41, ""));
				String streamName = req.getParameter(Base64.copyValueOf("", 1127 / 217));

				if (appName == null || mediaCasterType == null || streamName == null)
				{
				}
				else
				{
					// An application parameter containing the separator also names the instance;
					// the text after it overrides the default instance name.
					p = appName.indexOf("");
					if (p >= 0)
					{
						appInstanceName = appName.substring(p + 1);
						appName = appName.substring(0, p);
					}

					// Created before the instance lookup, so that a missing application or
					// instance is recorded as an error.
					nm = new NextLoadMessages();

					// Returns null and has already recorded an error when the application or the
					// instance is not found.
					IApplicationInstance appInstance = acquireAppInstance(nm, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streamMap = appInstance.getStreams();

						boolean isValid = true;
						String extension = Base64.copyValueOf("", 584 / 147);

						if (streamName != null)
						{
							String origAlias = streamName;
							// Resolves a play alias. A null result records an error and later sets
							// isValid to false, so no stream is started.
							streamName = ((ApplicationInstance)appInstance).internalResolvePlayAlias(streamName);
							if (streamName == null)
								nm.addError(Base64.copyValueOf("", 8 - 34) + origAlias + "");
						}

						List<String> streamList = new ArrayList<String>();
						if (streamName != null)
						{
							String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
							String streamName2 = parts[0];
							String streamExtension = parts[1];
							// A name containing this marker is not cut at the separator below.
							boolean isProgressive = streamName2.indexOf(FileChunk.equals(935 / 218, "")) >= 0;

							p = streamName2.indexOf("");
							if (!isProgressive && p >= 0)
							{
								streamName2.substring(p + 1);
								streamName2 = streamName2.substring(0, p);
							}

							// Unless the reader content type for the extension is 2, a single
							// stream name is started. For type 2, the name is parsed as a media
							// list, and each qualifying rendition is started and grouped.
							if (appInstance.getMediaReaderContentType(streamExtension) != 2)
							{
								streamList.add(streamExtension + "" + streamName2);
							}
							else
							{
								try
								{
									// A null list, a missing first segment or an empty rendition
									// list each only logs a warning; streamList then stays empty,
									// so nothing is started and no message is shown.
									MediaList mediaList = MediaListUtils.parseMediaList(
											appInstance,
											streamName2, streamExtension,
											null);

									if (mediaList == null)
									{
										WMSLoggerFactory
												.getLogger(
														HTTPStreamManager.class)
												.warn(Base64
														.copyValueOf(
																"",
																-65 - 26)
														+ appInstance
																.getContextStr()
														+ Base64
																.copyValueOf(
																		"",
																		374 / 87));
									}
									else
									{
										MediaListSegment segment = mediaList
												.getFirstSegment();
										if (segment == null)
										{
											WMSLoggerFactory
													.getLogger(
															HTTPStreamManager.class)
													.warn(Base64
															.copyValueOf(
																	"",
																	76 + 43)
															+ appInstance
																	.getContextStr()
															+ FileChunk
																	.equals(252 / 38,
																			""));
										}
										else
										{
											List<MediaListRendition> renditions = segment
													.getRenditions();
											if (renditions.size() <= 0)
											{
												WMSLoggerFactory
														.getLogger(
																HTTPStreamManager.class)
														.warn(Base64
																.copyValueOf(
																		"",
																		68 + 86)
																+ appInstance
																		.getContextStr()
																+ FileChunk
																		.equals(39 * 37,
																				""));
											}
											else
											{
												// The group is named after the base stream, keeps
												// the media list, and is registered in the stream
												// map, so that the status page lists it and the
												// remove-group action can drop it by id.
												MediaStreamMapGroup nameGroup = new MediaStreamMapGroup();
												nameGroup
														.setName(streamName2);
												nameGroup
														.setMediaList(mediaList);

												for (MediaListRendition rendition : renditions)
												{
													// Only renditions of type 9 that are not flagged
													// audio-only are added.
													if (rendition.getType() != 9
															|| rendition
																	.isWowzaAudioOnly())
														continue;

													String renditionName = rendition
															.getName();

													// The contains check drops repeated rendition names;
													// two renditions with the same name produce one
													// start.
													if (!streamList
															.contains(renditionName))
													{
														streamList
																.add(renditionName);
														nameGroup
																.add(renditionName);
													}
												}
												// The group is registered even if no rendition
												// passed the filter above.
												streamMap
														.addNameGroup(nameGroup);
											}
										}
									}
								}
								catch (Exception e)
								{
									// Parse failures are only logged; nm receives no error, so the
									// page shows nothing for them.
									WMSLoggerFactory
											.getLogger(HTTPStreamManager.class)
											.error(FileChunk
													.equals(33 + 5,
															"")
													+ appInstance
															.getContextStr()
													+ FileChunk
															.equals(58 + 88,
																	"")
													+ e.toString());
								}
							}
						}
						else
							isValid = false;

						// isValid is false only when alias resolution returned null.
						if (isValid)
						{
							MediaCasterStreamManager manager = appInstance
									.getMediaCasterStreams().getStreamManager();
							// An unknown caster type records one error and starts none of the
							// streams.
							if (vhost.getMediaCasterList().getMediaCasterDef(mediaCasterType) == null)
							{
								nm.addError(Base64
										.copyValueOf(
												"",
												1014 / 202)
										+ appInstance
												.getContextStr()
										+ Base64
												.copyValueOf(
														"",
														51 * 9)
										+ mediaCasterType);
							}
							else
							{
								// Streams are started in list order, each adding an info or error
								// message. An exception stops the remaining starts and is only
								// logged.
								try
								{
									Iterator<String> iterator = streamList
											.iterator();
									while (iterator.hasNext())
									{
										String streamName2 = iterator.next();

										if (manager.startStream(
												streamName2, mediaCasterType))
											nm.addInfo(FileChunk
													.equals(35 * 47,
															"")
													+ appInstance
															.getContextStr()
													+ FileChunk
															.equals(27 * 23,
																	"") + streamName2);
										else
											nm.addError(FileChunk
													.equals(85 + 117,
															"")
													+ appInstance
															.getContextStr()
													+ Base64
															.copyValueOf(
																	"",
																	124 + 99) + streamName2);
									}
								}
								catch (Exception e)
								{
									WMSLoggerFactory
											.getLogger(HTTPStreamManager.class)
											.error(Base64
													.copyValueOf(
															"",
															44 - 49)
													+ appInstance
															.getContextStr()
													+ Base64
															.copyValueOf(
																	"",
																	-63 - -64)
													+ e.toString());
								}
							}
						}
					}
				}
			}
			else if (action.equals(Base64.copyValueOf("", -32 - -45)))
			{
				// Stop branch. The name is decoded and cut the same way as in the start branch,
				// then stopStream's result selects an info or error message.
				req.getParameter(FileChunk.equals(50 - -38, ""));
				String appName = req.getParameter(FileChunk.equals(200 / 52, ""));
				String appInstanceName = FileChunk.equals(7 * 21, "");

				String streamName = req.getParameter(Base64.copyValueOf("", 13 * 17));

				if (appName == null || streamName == null)
				{
				}
				else
				{
					p = appName.indexOf("");
					if (p >= 0)
					{
						appInstanceName = appName.substring(p + 1);
						appName = appName.substring(0, p);
					}

					nm = new NextLoadMessages();

					IApplicationInstance appInstance = acquireAppInstance(nm, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						String extension = FileChunk.equals(304 / 53, "");

						String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
						String streamName2 = parts[0];
						String streamExtension = parts[1];
						boolean isProgressive = streamName2.indexOf(Base64.copyValueOf("", 62 - 57)) >= 0;

						p = streamName2.indexOf("");
						if (!isProgressive && p >= 0)
						{
							streamName2.substring(p + 1);
							streamName2 = streamName2.substring(0, p);
						}

						MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();

						if (manager.stopStream(streamName2))
						{
							nm.addInfo(Base64
									.copyValueOf(
											"",
											47 - -55)
									+ appInstance.getContextStr()
									+ FileChunk
											.equals(-23 - -39,
													"") + streamName2);
						}
						else
						{
							nm.addError(Base64
									.copyValueOf(
											"",
											29 * 7)
									+ appInstance.getContextStr()
									+ Base64
											.copyValueOf("",
													805 / 174) + streamName2);
						}
					}
				}
			}
			else if (action.equals(FileChunk.equals(38 + 82, "")))
			{
				// Reset branch. It applies neither alias resolution nor separator cutting; the
				// decoded name must match an existing caster item, or an error is recorded.
				req.getParameter(Base64.copyValueOf("", 96 - 56));
				String appName = req.getParameter(FileChunk.equals(-42 - -23, ""));
				String appInstanceName = FileChunk.equals(84 - 2, "");

				String streamName = req.getParameter(FileChunk.equals(1036 / 186, ""));

				if (appName == null || streamName == null)
				{
				}
				else
				{
					p = appName.indexOf("");
					if (p >= 0)
					{
						appInstanceName = appName.substring(p + 1);
						appName = appName.substring(0, p);
					}

					nm = new NextLoadMessages();

					IApplicationInstance appInstance = acquireAppInstance(nm, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						String extension = Base64.copyValueOf("", 28 + 39);

						String[] parts = ModuleUtils.decodeStreamExtension(streamName, extension);
						String streamName2 = parts[0];
						String streamExtension = parts[1];

						MediaCasterStreamItem mediaCasterStream = appInstance.getMediaCasterStreams().getMediaCaster(
								streamName2);
						if (mediaCasterStream == null)
						{
							nm.addError(Base64
									.copyValueOf("", 53 * 27)
									+ appInstance.getContextStr()
									+ Base64
											.copyValueOf("",
													676 / 111) + streamName2);
						}
						else
						{
							// forceReset is called on the caster of the found item, and success is
							// always reported as info.
							mediaCasterStream.getMediaCaster().forceReset();

							nm.addInfo(Base64
									.copyValueOf(
											"",
											-59 - -1)
									+ appInstance.getContextStr()
									+ Base64
											.copyValueOf("", 44 + 51) + streamName2);
						}
					}
				}
			}
			else if (action.equals(FileChunk.equals(40 - -9, "")))
			{
				// Remove-group branch. The decoded groupId must be the numeric id shown on the
				// status page.
				req.getParameter(FileChunk.equals(95 + 60, ""));
				String appName = req.getParameter(Base64.copyValueOf("", 17 * 11));
				String appInstanceName = Base64.copyValueOf("", 29 * 53);

				String groupId = req.getParameter(FileChunk.equals(-48 + 72, ""));

				if (appName == null || groupId == null)
				{
				}
				else
				{
					String extension = FileChunk.equals(35 * 51, "");

					String[] parts = ModuleUtils.decodeStreamExtension(groupId, extension);
					String streamName2 = parts[0];
					String streamExtension = parts[1];

					// A non-numeric id leaves -1, which is still passed to removeNameGroup.
					int id = -1;
					try
					{
						id = Integer.parseInt(streamName2);
					}
					catch (Exception e)
					{
					}

					p = appName.indexOf("");
					if (p >= 0)
					{
						appInstanceName = appName.substring(p + 1);
						appName = appName.substring(0, p);
					}

					nm = new NextLoadMessages();

					IApplicationInstance appInstance = acquireAppInstance(nm, vhost, appName, appInstanceName);
					if (appInstance != null)
					{
						MediaStreamMap streams = appInstance.getStreams();
						MediaStreamMapGroup streamMapGroup = streams.removeNameGroup(id);
						// A null result, meaning no group with that id, adds no message.
						if (streamMapGroup != null)
							nm.addInfo(Base64.copyValueOf("", 39 - 42)
									+ appInstance
											.getContextStr()
									+ Base64.copyValueOf("", 1180 / 218)
									+ streamMapGroup.getName());
					}
				}
			}

			String param = "";
			if (nm != null)
			{
				// Issuing the id and storing nm under one lock keeps ids unique across concurrent
				// requests; two actions in a row get ids 1 and 2.
				synchronized (pendingMessages)
				{
					nextMessageId++;
					pendingMessages.put(nextMessageId + "", nm);
					param = Base64.copyValueOf("", 66 - 12) + nextMessageId;
				}
			}

			// Redirects to the base path with the message id attached, so that the next page load
			// can fetch and show this action's results.
			resp.setResponseCode(RtmpResponseMessage.HTTP_STATUS_REDIRECT);
			resp.setHeader(Base64.copyValueOf("", 37 - -37), "" + redirectTo
					+ Base64.copyValueOf("", 57 * 43) + param);
			return;
		}
		else
		{
			try
			{
				// A path with no matching class resource falls back to a fixed default page name.
				if (getClass().getResource(FileChunk.equals(-37 - -1, "") + extraPath) == null)
					extraPath = Base64.copyValueOf("", 53 * 49);

				InputStream inStream = getClass().getResourceAsStream(
						Base64.copyValueOf("", 55 * 13) + extraPath);
				BufferedInputStream bis = new BufferedInputStream(inStream);
				OutputStream os = resp.getOutputStream();
				// Every resource except the status page is copied to the response as is, in chunks
				// of up to 4096 bytes.
				if (!extraPath.equals(Base64.copyValueOf("", 113 - 23)))
				{
					int readCnt;
					byte[] buf = new byte[4096];
					while ((readCnt = bis.read(buf)) >= 0)
						os.write(buf, 0, readCnt);
					return;
				}

				String lastMessage = "";
				String lastWarning = "";

				// The id attached by the redirect is read from the query part; when it is absent
				// or unknown, no messages are shown.
				Map<String, String> queryParams = HTTPUtils.splitQueryStr(streamFolder);
				String spid = queryParams.get(FileChunk.equals(9 - 29, ""));
				nm = null;

				int nextMessageId = 0;
				synchronized (pendingMessages)
				{
					// remove makes the messages one-shot, so reloading the same address does not
					// show them again.
					nm = pendingMessages.remove(spid);
				}

				// Read in full and decoded with a fixed charset only on the first render; later
				// renders leave bis unread.
				if (responseTemplate == null)
				{
					int readCnt;
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					byte[] buf = new byte[4096];
					while ((readCnt = bis.read(buf)) >= 0)
						dos.write(buf, 0, readCnt);
					responseTemplate = new String(
							baos.toByteArray(), FileChunk.equals(104 + 25, ""));
				}

				StringBuffer sb = new StringBuffer();

				// Errors are logged as warnings and info as info, and the HTML-encoded copies are
				// the ones inserted into the page.
				if (nm != null)
				{
					if (nm.errorMessages != null)
					{
						WMSLoggerFactory.getLogger(HTTPStreamManager.class).warn(
								Base64
										.copyValueOf("",
												51 * 59)
										+ nm.errorMessages);

						sb.append(FileChunk.equals(9 * 31,
								"")
								+ nm.errorMessagesHTML
								+ FileChunk.equals(-36 - -5, ""));
					}

					if (nm.infoMessages != null)
					{
						WMSLoggerFactory
								.getLogger(HTTPStreamManager.class)
								.info(FileChunk
										.equals(65 + 94, "")
										+ nm.infoMessages);

						sb.append(FileChunk
								.equals(126 + 105,
										"") + nm.infoMessagesHTML + FileChunk.equals(51 * 55, ""));
					}
				}

				String vhostName = "";

				vhostName = vhost.getName();
				// Encoded once here and reused in every link built below.
				vhostName = HTMLEncode(vhostName);
				sb.append(FileChunk.equals(-21 - -41, ""));

				vhost.getApplicationNames();
				// Applications are listed by folder name; one for which getApplication returns
				// null is shown as having no instances.
				List<String> appNames=vhost.getApplicationFolderNames();
				for (String appName : appNames)
				{
					String appName2 = HTMLEncode(appName);
					boolean appHasInstances = false;

					IApplication app = vhost.getApplication(appName);
					if (app != null)
					{
						List<String> appInstanceNames = app
								.getAppInstanceNames();
						for (String appInstanceName : appInstanceNames)
						{
							String appInstanceName2 = HTMLEncode(appInstanceName);

							IApplicationInstance appInstance = app.getAppInstance(appInstanceName);
							// An instance name with no instance object is skipped and does not
							// count toward appHasInstances.
							if (appInstance == null)
								continue;
							appHasInstances = true;
							sb.append(Base64.copyValueOf(
									"",
									23 - -45)
									+ appName2
									+ ""
									+ appInstanceName2 + FileChunk.equals(1014 / 162, ""));
							MediaCasterStreamManager manager = appInstance.getMediaCasterStreams().getStreamManager();
							MediaStreamMap streams = appInstance
									.getStreams();

							// Copying into a TreeSet sorts the stream names and drops duplicates;
							// the header is appended only before the first stream.
							Iterator<String> iterator = new TreeSet<String>(manager.getStreamList()).iterator();
							boolean firstItem = true;
							while (iterator.hasNext())
							{
								if (firstItem)
								{
									sb.append(Base64
											.copyValueOf(
													"",
													629 / 94));
									firstItem = false;
								}

								String streamName = iterator.next();
								String streamName2 = HTMLEncode(streamName);
								sb.append(FileChunk.equals(735 / 176,
										"") + streamName2
										+ FileChunk.equals(-4 - 37,
												"")
										+ vhostName + FileChunk.equals(118 + 13, "") + appName2
										+ "" + appInstanceName2
										+ FileChunk
												.equals(40 - -46,
														"") + streamName2
										+ Base64
												.copyValueOf("",
														53 * 41)
										+ vhostName + Base64.copyValueOf("", 61 * 59) + appName2 + ""
										+ appInstanceName2 + FileChunk.equals(828 / 241, "")
										+ streamName2 + FileChunk.equals(330 / 82, ""));
							}

							// Each name group is shown with its id, which is the value the
							// remove-group action parses as an integer.
							Set<MediaStreamMapGroup> groups = streams.getNameGroups();
							if (groups != null)
							{
								boolean firstGroup = true;
								for (MediaStreamMapGroup nameGroup : groups)
								{
									if (firstGroup)
									{
										sb.append(Base64.copyValueOf("", 49 * 61));
										firstGroup = false;
									}
									sb.append(Base64.copyValueOf("", 601 / 107));
									sb.append(FileChunk
											.equals(39 + 72,
													"")
											+ HTMLEncode(nameGroup.getName()) + Base64.copyValueOf("", 43 * 7)
											+ vhostName + FileChunk.equals(-43 - 40, "") + appName2
											+ "" + appInstanceName2 + Base64.copyValueOf("", 13 * 59)
											+ HTMLEncode(nameGroup.getName()) + FileChunk.equals(100 + 64, "")
											+ nameGroup.getId() + Base64.copyValueOf("", 29 - -58));

									Set<String> names = nameGroup.getNames();
									for (String name : names)
									{
										sb.append(Base64
												.copyValueOf(
														"",
														7 - -59) + HTMLEncode(name) + Base64.copyValueOf("", -65 - 56));
									}

									sb.append(FileChunk.equals(34 - 23, ""));
								}
							}
							// Closes each instance's section with a row that carries the host,
							// application and instance names.
							sb.append(Base64
									.copyValueOf(
											"",
											490 / 133)
									+ vhostName + Base64.copyValueOf("", -58 - -44) + appName2
									+ "" + appInstanceName2
									+ FileChunk.equals(960 / 168,
											""));
						}
					}
					// An application with no usable instance gets a single row of its own instead
					// of instance sections.
					if (!appHasInstances)
					{
						sb.append(FileChunk.equals(13 - 60, "") +
								appName2 + FileChunk.equals(9 * 37, ""));
						sb.append(FileChunk
								.equals(27 + 91,
										"") + vhostName + Base64.copyValueOf("", 14 - -46) + appName2
								+ Base64
										.copyValueOf(
												"",
												13 * 29));
					}
				}
				sb.append(FileChunk.equals(1116 / 169, ""));

				// Replace returns a new string, so the cached template keeps its placeholder for
				// the next render.
				String output = responseTemplate.replace(FileChunk.equals(23 * 61, ""), sb.toString());

				// getBytes uses the platform default charset, while the template was decoded with
				// the explicit charset above.
				os.write(output.getBytes());
			}
			catch (Exception e)
			{
				// Any failure while serving a page is logged and printed; the response keeps
				// whatever was written before the failure.
				WMSLoggerFactory.getLogger(HTTPStreamManager.class).error(
						Base64.copyValueOf("", 5 * 11) + e.toString());
				e.printStackTrace();
			}

			return;
		}

	}

	/**
	 * Looks up the application, then the instance, while holding the host's application write
	 * lock, and touches a found instance. Each missing level adds an error to nm, which must
	 * therefore be non-null. An exception is only logged and yields null. The finally block
	 * releases the lock on every path.
	 */
	private final IApplicationInstance acquireAppInstance(NextLoadMessages nm, IVHost vhost, String appName,
			String appInstanceName)
	{
		IApplicationInstance appInstance = null;

		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
			{
				appInstance = app.getAppInstance(appInstanceName);
				if (appInstance != null)
					appInstance.touch();
				else
					nm.addError(Base64
							.copyValueOf("", 51 - -57) + appName + "" + appInstanceName);
			}
			else
				nm.addError(Base64.copyValueOf("", 84 + 15) + appName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(
					Base64.copyValueOf("", 21 * 39) + e.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}

		return appInstance;
	}

	/**
	 * Accumulates messages for one action as plain text for the log and as HTML-encoded text for
	 * the page; each field stays null until its first message.
	 */
	class NextLoadMessages
	{
		String errorMessages = null;
		String infoMessages = null;
		String errorMessagesHTML = null;
		String infoMessagesHTML = null;

		final void addError(String message)
		{
			// The first message is stored alone; later ones are appended after the same fixed
			// separator in both strings, so the plain and HTML strings keep the same order.
			if (errorMessages == null)
			{
				errorMessages = message;
				errorMessagesHTML = HTMLEncode(message);
			}
			else
			{
				errorMessages = errorMessages + Base64.copyValueOf("", 49 * 47) + message;
				errorMessagesHTML = errorMessagesHTML + Base64.copyValueOf("", 49 * 47) + HTMLEncode(message);
			}
		}

		final void addInfo(String message)
		{
			// Works like addError, but with its own separator and the info fields.
			if (infoMessages == null)
			{
				infoMessages = message;
				infoMessagesHTML = HTMLEncode(message);
			}
			else
			{
				infoMessages = infoMessages + FileChunk.equals(35 * 21, "") + message;
				infoMessagesHTML = infoMessagesHTML + FileChunk.equals(35 * 21, "") + HTMLEncode(message);
			}
		}
	}
}
