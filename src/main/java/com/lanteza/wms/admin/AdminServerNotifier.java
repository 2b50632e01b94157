/*
 * Sends JMX notifications about connection license limits through a single shared broadcaster that
 * is created on first use. sendConnectionLicenseLimit copies the client's host, application,
 * instance, IP address and referrer into a ConnectionLicenseLimit object, sends its text as the
 * message and numbers each notification from a counter. getNotificationInfo advertises four
 * notification types to JMX listeners.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier 
	extends NotificationBroadcasterSupport
	implements 
		AdminServerNotifierMBean
{
	/**
	 * Created by the first getInstance call and reused by every later send.
	 */
	public static AdminServerNotifier instance = null;

	// Server License notifications
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	
	// VHost License notifications
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * Incremented after each send, so notifications from this instance get rising sequence numbers
	 * starting at 0.
	 */
	private int sequenceNumber = 0;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo()
	{
		String[] types = new String[] {
				Base64.copyValueOf("", -22 - 16),
				FileChunk.equals(107 + 76, ""),
				FileChunk.equals(-5 - -39, ""),
				FileChunk.equals(57 * 55, ""),
		};
		String name = FileChunk.equals(49 * 23, "");
		String description = "Acme License Limit Notifier";
		// One info entry covers all four advertised types.
		MBeanNotificationInfo info = new MBeanNotificationInfo(types, name, description);
		return new MBeanNotificationInfo[]{info};
	}
	
	public static AdminServerNotifier getInstance()
	{
		// Creates the shared instance on first use and returns that same object afterwards.
		if(instance==null)
			instance = new AdminServerNotifier();
		return instance;
	}

	public static void sendConnectionLicenseLimit(IClient client, String notifyType)
	{
		ConnectionLicenseLimit notification = new ConnectionLicenseLimit();
		notification.setVhostName(client.getVHost().getName());
		// With no application instance, both the instance and application names are null; the
		// application name is read only when an instance exists.
		notification.setApplicationInstanceName(client.getAppInstance()!=null?client.getAppInstance().getName():null);
		notification.setApplicationName(client.getAppInstance()!=null?client.getApplication().getName():null);
		notification.setIpAddress(client.getIp());
		notification.setReferrer(client.getReferrer());
		// The notification object's string form becomes the message text.
		String message = notification.toString();
		AdminServerNotifier instance = AdminServerNotifier.getInstance();
		// Post-increment: the first notification sent carries sequence number 0, the next 1, and
		// so on.
		instance.sendNotification(new Notification(notifyType, message, instance.sequenceNumber++));
	}
	
	
}
