/*
 * Parses a shared-object message body and applies each event in it to the named shared object
 * through SharedObjectActions. The header gives the object name and a persistence flag, then
 * events follow, each as a type byte and a four-byte length, until the data runs out. One
 * deserialize context is created per message and passed to every event it contains.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.sharedobject.SharedObjectActions;
import com.lanteza.wms.vhost.IVHost;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;

public class RequestProcessSO
{

    public static void execute(IVHost vhost, IClient client, RequestFunction function) {
        byte[] data = function.getData();
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);

        try
        {
            byte type = 0;

            // Messages other than type 19 carry one extra leading byte, which is skipped before
            // the name is read.
            if (function.getType() != 19)
            {
                dis.read();
            }

            String soName = dis.readUTF();
            // Of the three header ints only the middle one is used: exactly 2 marks the object
            // persistent, and the other two are read just to advance the stream.
            dis.readInt();
            boolean persistent = dis.readInt() == 2;
            dis.readInt();

            AMFDataContextDeserialize context = AMFData.createContextDeserialize();
            // events are read until the data runs out (EOFException)
            while(true)
            {
                type = dis.readByte();
                int len = dis.readInt();

                switch(type)
                {

                    // Use and release carry no payload of their own, so nothing more is read for
                    // them.
                    case 1:	// Use SO
                        SharedObjectActions.connect(client,soName,persistent,context);
                        break;

                    case 2:		// Release SO
                        SharedObjectActions.disconnect(client,soName,persistent,context);
                        break;

                    case 3:		// Change SO Value
                    {
                        String propName = dis.readUTF();
                        // The event length covers the two-byte UTF length prefix and the name, so
                        // both are subtracted to leave the value size; e.g. len 20 with name
                        // "score" gives 20 - 7 = 13 bytes. The size is clamped to the bytes left,
                        // and if it is zero or less setValue receives null.
                        len = len - (2 + propName.length());
                        if (len > bais.available())
                            len = bais.available();

                        byte buf[] = null;
                        if (len > 0)
                        {
                            buf = new byte[len];
                            dis.read(buf);
                        }
                        SharedObjectActions.setValue(client,soName,persistent,propName,buf,context);
                        break;
                    }

                    case 6:		// Method Call
                    {
                        dis.readByte();
                        String propName = dis.readUTF();
                        // Here the length also covers the single byte read before the name, hence
                        // 3 instead of 2.
                        len = len - (3 + propName.length());
                        if (len > bais.available())
                            len = bais.available();
                        byte buf[] = null;
                        if (len > 0)
                        {
                            buf = new byte[len];
                            dis.read(buf);
                        }
                        SharedObjectActions.send(client,soName,persistent,propName, buf,context);
                        break;
                    }

                    case 10:		// Delete property
                    {
                        String propName = dis.readUTF();
                        SharedObjectActions.delete(client,soName,persistent,propName,context);
                        break;
                    }

                    default:
                    {
                        // Unknown event types are only logged; nothing beyond the length field is
                        // read for them.
                        WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.copyValueOf("", 29 * 43) + type);
                        break;
                    }
                }
            }
        }
        catch(EOFException e)	{}
        catch(Exception e)
        {
            // Running out of data raises EOFException, which ends the loop normally and is
            // ignored; any other exception is logged with its message and stops the remaining
            // events.
            WMSLoggerFactory.getLogger(RequestProcessSO.class).error(Base64.copyValueOf("", 21 * 43) + e.getMessage());
        }

    }

}
