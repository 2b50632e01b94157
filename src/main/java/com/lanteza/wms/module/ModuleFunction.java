/*
 * Wraps one reflected Method, the object it runs on and a name used in log lines, and calls that
 * method with several fixed argument shapes. The shapes cover client requests with AMF parameters,
 * HTTP streamer sessions with requests, responses or byte arrays, application stream data,
 * packetizer segment details and PlayReady key info. Each invoke overload passes its arguments
 * straight to Method.invoke and discards any return value. Any Exception is caught and logged with
 * the function name, the throwable's text and its top stack frame, then printed to standard error,
 * so such a failure never reaches the caller.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.lang.reflect.Method;

/**
 * The fields are neither private nor final, so code in the same package can read or replace them
 * after construction.
 */
public class ModuleFunction {
   Class targetClass = null;
   /**
    * The method every overload calls. Its parameter list must match the arguments of the overload
    * used, or Method.invoke throws IllegalArgumentException, which is only logged.
    */
   Method targetMethod = null;
   /**
    * Used only to name the handler in error log lines.
    */
   String functionName = null;
   /**
    * Receiver for all overloads except the one taking a trailing Object. It may be null only when
    * targetMethod is static, since Method.invoke throws NullPointerException for a null receiver
    * of an instance method.
    */
   Object target = null;

   /**
    * Stores its arguments as given, with no checks. A null sourceMethod shows up as a
    * NullPointerException inside each invoke, which is caught and logged.
    */
   public ModuleFunction(Class sourceClass, Method sourceMethod, String funcName, Object classInstance) {
      this.targetClass = sourceClass;
      this.targetMethod = sourceMethod;
      this.functionName = funcName;
      this.target = classInstance;
   }

   /**
    * Passes the function name first, so the target method must take four parameters in the order
    * String, client, request, params.
    */
   public void invoke(String func, IClient client, RequestFunction request, AMFDataList params) {
      try {
         this.targetMethod.invoke(this.target, func, client, request, params);
      } catch (Exception e) {
         // Method.invoke wraps exceptions thrown by the target in InvocationTargetException, so
         // taking the cause reports the handler's own exception. Reflection errors such as
         // IllegalArgumentException have no cause and are reported as themselves.
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         // Fallback text, kept when the throwable carries no stack frames.
         String stack = FileChunk.equals(944 / 140, "sicge|b");
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         // Only the top frame is used, which is where the throwable was raised. An empty trace,
         // which a JVM may produce when it omits traces, keeps the fallback.
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         // Builds one error line from fixed text pieces, the function name, the throwable's
         // toString (class name plus message) and the frame text.
         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("f~g}xq=", 5 * 3) + this.functionName + Base64.copyValueOf("dto", 111 - 2) + ve.toString() + FileChunk.equals(546 / 178, "9$") + stack);
         // Also prints the full trace to standard error, since the log line holds only the top
         // frame. The exception then goes no further.
         ve.printStackTrace();
      }

   }

   /**
    * Unlike the other overloads, the receiver is chosen per call, so one wrapper can serve many
    * instances. The stored target is ignored here.
    */
   public void invoke(IClient client, RequestFunction request, AMFDataList params, Object object) {
      try {
         // the last argument is the instance the method is invoked on
         this.targetMethod.invoke(object, client, request, params);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("cyswulr", 32 - 10);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(327 / 101, "jjsilm!") + this.functionName + FileChunk.equals(398 / 60, "/=(") + ve.toString() + FileChunk.equals(4 + 67, "}h") + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Three-argument session handler. Targets whose fourth parameter is a byte array need the next
    * overload instead, since Method.invoke checks the argument count.
    */
   public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
      try {
         this.targetMethod.invoke(this.target, session, httpRequest, httpResponse);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("\"6244+3", 67 + 52);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(-56 - -43, "::#9<=q") + this.functionName + Base64.copyValueOf("*>%", 362 / 113) + ve.toString() + FileChunk.equals(49 * 7, "mx") + stack);
         ve.printStackTrace();
      }

   }

   /**
    * header travels as one element of the varargs array, because a byte array is not an Object
    * array and so is never spread into separate arguments.
    */
   public void invoke(HTTPStreamerSessionCupertino session, IHTTPRequest httpRequest, IHTTPResponse httpResponse, byte[] header) {
      try {
         this.targetMethod.invoke(this.target, session, httpRequest, httpResponse, header);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("z~z||c{", 60 + 115);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("(,5+.#o", 41 - -56) + this.functionName + FileChunk.equals(-26 - 18, "}ov") + ve.toString() + Base64.copyValueOf("f}", 109 + 111) + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Same shape as the Cupertino session overload but for a SanJose session. The Java compiler
    * picks the overload from the static session type at the call site.
    */
   public void invoke(HTTPStreamerSessionSanJose session, IHTTPRequest httpRequest, IHTTPResponse httpResponse) {
      try {
         // Errors that Method.invoke throws directly, such as ExceptionInInitializerError, are not
         // Exceptions, so they pass through the catch and reach the caller.
         this.targetMethod.invoke(this.target, session, httpRequest, httpResponse);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("2&\"$$;#", 35 * 13);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("=; 83<r", 23 - -61) + this.functionName + Base64.copyValueOf("8(3", 67 - 50) + ve.toString() + FileChunk.equals(-94 + 124, "$?") + stack);
         ve.printStackTrace();
      }

   }

   /**
    * The byte array named size is forwarded unchanged as the second argument.
    */
   public void invoke(HTTPStreamerSessionCupertino session, byte[] size) {
      try {
         this.targetMethod.invoke(this.target, session, size);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("qkmig~d", 822 / 180);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("ecx`{t:", 113 - 101) + this.functionName + FileChunk.equals(-45 - 59, "1#:") + ve.toString() + FileChunk.equals(-61 - 29, "<'") + stack);
         ve.printStackTrace();
      }

   }

   /**
    * header is autoboxed to Long and duration is boxed explicitly to Integer. Method.invoke
    * unboxes them again, so the target may declare long and int parameters or the wrapper types.
    * For example, a duration of 10 arrives as Integer 10 or int 10.
    */
   public void invoke(HTTPStreamerSessionCupertino session, IHTTPStreamerCupertinoIndex httpRequest, CupertinoEncInfo httpResponse, long header, int duration) {
      try {
         this.targetMethod.invoke(this.target, session, httpRequest, httpResponse, header, Integer.valueOf(duration));
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("z~z||c{", 45 * 43);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf(";=\":=2p", 116 + 126) + this.functionName + Base64.copyValueOf(".2)", 29 - 22) + ve.toString() + Base64.copyValueOf(" ;", 72 + 82) + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Handles a SanJose session with a byte array, mirroring the two-argument Cupertino overload.
    */
   public void invoke(HTTPStreamerSessionSanJose session, byte[] header) {
      try {
         this.targetMethod.invoke(this.target, session, header);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = FileChunk.equals(-28 + 118, "/5731(.");
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("<8!72?s", 47 * 27) + this.functionName + FileChunk.equals(100 + 51, ">\"9") + ve.toString() + Base64.copyValueOf("9$", 358 / 101) + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Forwards the stream name and raw bytes. The array is passed by reference, so any change the
    * handler makes to it is visible to the caller.
    */
   public void invoke(IApplicationInstance appInstance, String streamName, byte[] data) {
      try {
         this.targetMethod.invoke(this.target, appInstance, streamName, data);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = FileChunk.equals(119 + 84, ">\"&  '?");
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(64 - 23, "`d}cfk'") + this.functionName + FileChunk.equals(136 / 45, "*>%") + ve.toString() + Base64.copyValueOf("1,", 9 * 19) + stack);
         ve.printStackTrace();
      }

   }

   /**
    * segmentDuration is autoboxed to Long and packetArraySize to Integer, as in the five-argument
    * session overload.
    */
   public void invoke(ILiveStreamPacketizer streamPacketizer, String playlist, CupertinoEncInfo segmentName, long segmentDuration, int packetArraySize) {
      try {
         this.targetMethod.invoke(this.target, streamPacketizer, playlist, segmentName, segmentDuration, Integer.valueOf(packetArraySize));
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("tlhjjqi", -29 - -30);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("gaf~yv<", 47 - 33) + this.functionName + Base64.copyValueOf(",<'", 906 / 158) + ve.toString() + FileChunk.equals(49 * 43, "!<") + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Calls the target with a Smooth Streaming session and PlayReady key info. Any return value of
    * the target is discarded.
    */
   public void invoke(HTTPStreamerSessionSmoothStreamer session, PlayReadyKeyInfo httpRequest) {
      try {
         this.targetMethod.invoke(this.target, session, httpRequest);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = FileChunk.equals(19 * 35, "ltprriq");
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(39 * 55, "(,5+.#o") + this.functionName + Base64.copyValueOf("nri", 55 - -48) + ve.toString() + Base64.copyValueOf("{b", 35 * 43) + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Takes the same key info type, but paired with an application instance and stream name instead
    * of a session.
    */
   public void invoke(IApplicationInstance appInstance, String streamName, PlayReadyKeyInfo httpRequest) {
      try {
         this.targetMethod.invoke(this.target, appInstance, streamName, httpRequest);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("vjnhh\u007fg", 171 / 50);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("8<%;>3\u007f", 37 * 61) + this.functionName + Base64.copyValueOf("`pk", 15 * 7) + ve.toString() + Base64.copyValueOf("9$", 186 / 52) + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Same arguments as the first overload without the leading function name, with the stored
    * target as receiver.
    */
   public void invoke(IClient client, RequestFunction request, AMFDataList params) {
      try {
         this.targetMethod.invoke(this.target, client, request, params);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = Base64.copyValueOf("&:>88/7", 37 * 55);
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         WMSLoggerFactory.getLogger(ModuleFunction.class).error(Base64.copyValueOf("{}bz}r0", -54 - 24) + this.functionName + FileChunk.equals(29 * 33, "4$?") + ve.toString() + FileChunk.equals(75 + 5, "jq") + stack);
         ve.printStackTrace();
      }

   }

   /**
    * Single-argument form. A null object is passed as a null argument, which reflection accepts
    * for a reference parameter but rejects with IllegalArgumentException for a primitive one, and
    * that rejection is then logged.
    */
   public void invoke(Object object) {
      try {
         this.targetMethod.invoke(this.target, object);
      } catch (Exception e) {
         Throwable ve = e.getCause() != null ? e.getCause() : e;
         String stack = FileChunk.equals(1178 / 232, "phlff}e");
         StackTraceElement[] stackTraceElements = ve.getStackTrace();
         if(stackTraceElements != null && stackTraceElements.length > 0) {
            StackTraceElement se = stackTraceElements[0];
            stack = se.getClassName() + "." + se.getMethodName() + "(" + se.getFileName() + ":" + se.getLineNumber() + ")";
         }

         // As in every overload, the error line ends with the top frame text, or with the fallback
         // when the trace was empty.
         WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.equals(47 * 41, "nf\u007fe`i%") + this.functionName + Base64.copyValueOf(");\"", 114 + 46) + ve.toString() + FileChunk.equals(781 / 201, "9$") + stack);
         ve.printStackTrace();
      }

   }
}
