/*
 * Supplies usernames and passwords to the provider base from a text file with one entry per line:
 * a username, then a space or tab, then the password. Each lookup first compares the file's
 * modification time and length with the values recorded at the last load, and rereads the whole
 * file when either differs. Lookups are synchronized, so a reload and a read never interleave.
 */
package com.lanteza.wms.authentication.file;

import com.lanteza.util.Base64;
import com.lanteza.wms.authentication.AuthenticateUsernamePasswordProviderBase;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Username/password provider backed by a text file that is reloaded when it changes.
 * @see com.lanteza.wms.authentication.IAuthenticate
 */
public class AuthenticationPasswordFile extends AuthenticateUsernamePasswordProviderBase {

	private long lastModified = -1;
	private long fileLength = -1;
	private File file = null;
	private Map<String,String> passwords = new HashMap<String,String>();
	
	public AuthenticationPasswordFile(File passwordFile)
	{
		this.file = passwordFile;
		loadPasswords();
	}
	
	private final void loadPasswords()
	{
		WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).debug(Base64.copyValueOf("",10)+file.getAbsolutePath());
		
		// Clearing first means entries removed from the file disappear on reload, and a read error
		// leaves only the entries parsed before it.
		passwords.clear();
		
		try
		{
			BufferedReader br = new BufferedReader(new FileReader(file));
			String line;
			while((line = br.readLine()) != null)
			{
				line = line.trim();
				if (line.startsWith(""))
					continue;
				if (line.length() == 0)
					continue;
				
				String username = null;
				String password = null;
				
				// A space is preferred over a tab as the separator. For "user1  secret" the
				// username is "user1", and trim strips the extra space from "secret". A line with
				// neither separator gets a null password.
				int pos = line.indexOf(" ");
				if (pos < 0)
					pos = line.indexOf("\t");
				if (pos >= 0)
				{
					username = line.substring(0, pos).trim();
					password = line.substring(pos+1).trim();
				}
				else
				{
					username = line.trim();
				}
					
				passwords.put(username, password);
			}	
			
			br.close();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).error(Base64.copyValueOf("",4)+e.toString());
		}
		
		// The time and length are recorded even after a failed read, so an unreadable file is not
		// read again until its time or length changes.
		lastModified = file.lastModified();
		fileLength = file.length();
	}
	
	private final void reloadIfModified()
	{
		if (lastModified != file.lastModified() || fileLength != file.length())
			loadPasswords();
	}
	
	public synchronized boolean userExists(String username) {
		reloadIfModified();
		
		return passwords.containsKey(username);
	}
	
	public synchronized String getPassword(String username) {
		reloadIfModified();
		
		return passwords.get(username);
	}
}
