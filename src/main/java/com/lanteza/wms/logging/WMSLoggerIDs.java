/*
 * Holds the fixed identifiers used when writing log records: field keys, category names, event
 * names, numeric status codes and protocol labels, all as public static final members. The named
 * String and int members are compile-time constants, so classes that use them get the values
 * copied in when they are compiled, and they must be recompiled after any value here changes. The
 * three arrays FD_ALL, CAT_ALL and EVT_ALL work differently. They are filled once, during class
 * initialization, by calls into Base64 and FileChunk, so their contents exist only at run time.
 * None of their initializers refers to the named constants.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Declares no instance fields and no methods, so every member is read through the class name;
 * reading a named constant does not even trigger class initialization, because its value is
 * inlined, while the first read of an array does.
 */
public class WMSLoggerIDs
{
    /**
     * Field-key constants whose written values, such as x-ctx-override, spell the Java name with
     * hyphens in place of underscores; keeping that pattern when adding a key lets a Java name and
     * its logged key be matched by eye.
     */
    public static final String FD_x_event = "x-event";
    public static final String FD_x_category = "x-category";
    public static final String FD_date = "date";
    public static final String FD_time = "time";
    public static final String FD_tz = "";
    public static final String FD_x_ctx = "x-ctx";
    public static final String FD_x_ctx_override = "x-ctx-override";
    public static final String FD_x_vhost = "x-vhost";
    public static final String FD_x_app = "x-app";
    public static final String FD_x_appinst = "x-appinst";
    public static final String FD_c_ip = "";
    public static final String FD_c_proto = "c-proto";
    public static final String FD_s_uri = "s-uri";
    public static final String FD_c_referrer = "c-referrer";
    public static final String FD_c_user_agent = "c-user-agent";
    public static final String FD_c_client_id = "c-client-id";
    /**
     * The cs- and sc- keys come in pairs, here cs-bytes and sc-bytes and below cs-stream-bytes and
     * sc-stream-bytes, and each side of a pair is a distinct key string.
     */
    public static final String FD_cs_bytes = "cs-bytes";
    public static final String FD_sc_bytes = "sc-bytes";
    public static final String FD_x_sname = "x-sname";
    public static final String FD_x_file_size = "x-file-size";
    public static final String FD_x_file_length = "x-file-length";
    public static final String FD_x_spos = "x-spos";
    public static final String FD_cs_stream_bytes = "cs-stream-bytes";
    public static final String FD_sc_stream_bytes = "sc-stream-bytes";
    public static final String FD_s_ip = "";
    public static final String FD_x_duration = "x-duration";
    public static final String FD_x_status = "x-status";
    public static final String FD_cs_uri_stem = "cs-uri-stem";
    public static final String FD_cs_uri_query = "cs-uri-query";
    public static final String FD_x_sname_query = "x-sname-query";
    public static final String FD_x_file_name = "x-file-name";
    public static final String FD_x_file_ext = "";
    public static final String FD_x_suri_query = "x-suri-query";
    public static final String FD_x_suri_stem = "x-suri-stem";
    public static final String FD_x_suri = "x-suri";
    public static final String FD_x_severity = "x-severity";
    public static final String FD_x_comment = "x-comment";
    public static final String FD_s_port = "s-port";
    public static final String FD_x_stream_id = "x-stream-id";

    /**
     * Filled when the class is first initialized, from calls to Base64.copyValueOf and
     * FileChunk.equals that each take a string and an int. Every int argument is a constant
     * expression folded with Java integer arithmetic, so 1286 / 229 becomes 5 and -66 - -10
     * becomes -56. The array has 37 entries while 39 FD_ constants are declared above, so this
     * code gives no position-by-position match between them. If any call throws, class
     * initialization fails with ExceptionInInitializerError, and later uses of the class that need
     * initialization fail too.
     */
    public static final String[] FD_ALL = { Base64.copyValueOf("", -66 - -10),
            FileChunk.equals(1286 / 229, ""), FileChunk.equals(1040 / 157, ""),
            Base64.copyValueOf("iwre", 38 + 119), Base64.copyValueOf("", 45 * 55),
            Base64.copyValueOf("", -4 - -62), Base64.copyValueOf("", 42 + 40),
            FileChunk.equals(31 * 29, ""), Base64.copyValueOf("", 47 - -64),
            Base64.copyValueOf("", 100 + 107), Base64.copyValueOf("", 532 / 78),
            Base64.copyValueOf("", 27 * 3), Base64.copyValueOf("", 55 * 27),
            FileChunk.equals(-58 - -19, ""), Base64.copyValueOf("", 8 + 33),
            FileChunk.equals(39 - -60, ""), Base64.copyValueOf("", 307 / 70),
            FileChunk.equals(120 + 112, ""), FileChunk.equals(546 / 93, ""),
            Base64.copyValueOf("", 35 * 15), Base64.copyValueOf("", -17 - -16),
            Base64.copyValueOf("", 64 - 28), FileChunk.equals(10 + 6, ""),
            FileChunk.equals(929 / 150, ""), Base64.copyValueOf("", -54 - -64),
            FileChunk.equals(75 + 87, ""), FileChunk.equals(62 - 8, ""),
            FileChunk.equals(15 * 25, ""), Base64.copyValueOf("", 359 / 64),
            FileChunk.equals(90 + 93, ""), FileChunk.equals(3 * 51, ""),
            FileChunk.equals(-42 - -16, ""), FileChunk.equals(-62 - 27, ""),
            Base64.copyValueOf("", -64 - 40), FileChunk.equals(1123 / 190, ""),
            FileChunk.equals(62 + 51, ""), FileChunk.equals(5 * 45, "") };

    /**
     * Category constants whose written values repeat the part of the Java name after CAT_, e.g.
     * CAT_smoothstreaming holds smoothstreaming.
     */
    public static final String CAT_server = "server";
    public static final String CAT_vhost = "vhost";
    public static final String CAT_application = "application";
    public static final String CAT_session = "session";
    public static final String CAT_stream = "stream";
    public static final String CAT_rtsp = "";
    public static final String CAT_cupertino = "cupertino";
    public static final String CAT_sanjose = "sanjose";
    public static final String CAT_smoothstreaming = "smoothstreaming";
    public static final String CAT_dvrchunk = "dvrchunk";
    public static final String CAT_webm = "";
    public static final String CAT_transcoder = "transcoder";
    public static final String CAT_mpegdash = "mpegdash";

    /**
     * Built at class initialization in the same way as FD_ALL, here from 12 calls, against 13 CAT_
     * constants declared above, so the array and the named categories cannot be assumed to line
     * up. The int arguments fold the same way: 645 / 102 gives 6 and 70 - 63 gives 7.
     */
    public static final String[] CAT_ALL = { FileChunk.equals(53 - 2, ""), Base64.copyValueOf("pogz~", 645 / 102),
            FileChunk.equals(43 * 19, ""), Base64.copyValueOf("", 23 * 63),
            Base64.copyValueOf("", 208 / 43), FileChunk.equals(57 * 21, ""),
            FileChunk.equals(7 * 55, ""), Base64.copyValueOf("", 23 + 75),
            FileChunk.equals(70 - 63, "c~{icyce"), Base64.copyValueOf("", 5 - 57),
            FileChunk.equals(17 - 31, ""), Base64.copyValueOf("", 641 / 93) };

    /**
     * Event constants whose written values mostly repeat the Java suffix with hyphens, but the
     * decoder and encoder ones add hyphens the Java name lacks, e.g. EVT_decoderaudiostart holds
     * decoder-audio-start, so neither form can be derived mechanically from the other.
     */
    public static final String EVT_connect_pending = "connect-pending";
    public static final String EVT_connect = "connect";
    public static final String EVT_connect_burst = "connect-burst";
    public static final String EVT_disconnect = "disconnect";
    public static final String EVT_publish = "publish";
    public static final String EVT_unpublish = "unpublish";
    public static final String EVT_play = "play";
    public static final String EVT_pause = "pause";
    public static final String EVT_setbuffertime = "setbuffertime";
    public static final String EVT_create = "create";
    public static final String EVT_destroy = "destroy";
    public static final String EVT_setstreamtype = "setstreamtype";
    public static final String EVT_unpause = "unpause";
    public static final String EVT_seek = "seek";
    public static final String EVT_stop = "stop";
    public static final String EVT_record = "record";
    public static final String EVT_recordstop = "recordstop";
    public static final String EVT_server_start = "server-start";
    public static final String EVT_server_stop = "server-stop";
    public static final String EVT_vhost_start = "vhost-start";
    public static final String EVT_vhost_stop = "vhost-stop";
    public static final String EVT_app_start = "app-start";
    public static final String EVT_app_stop = "app-stop";
    public static final String EVT_comment = "comment";
    public static final String EVT_announce = "announce";
    public static final String EVT_describe = "describe";
    public static final String EVT_decoderaudiostart = "decoder-audio-start";
    public static final String EVT_decoderaudiostop = "decoder-audio-stop";
    public static final String EVT_decodervideostart = "decoder-video-start";
    public static final String EVT_decodervideostop = "decoder-video-stop";
    public static final String EVT_encoderaudiostart = "encoder-audio-start";
    public static final String EVT_encoderaudiostop = "encoder-audio-stop";
    public static final String EVT_encodervideostart = "encoder-video-start";
    public static final String EVT_encodervideostop = "encoder-video-stop";
    /**
     * Uses a CTRL_ prefix instead of EVT_, and its value keeps upper-case letters, unlike the
     * all-lower-case event values above.
     */
    public static final String CTRL_playlist_node = "CTRL-playlist-node";

    /**
     * Filled at class initialization from 34 calls, the same count as the EVT_ constants above.
     * Because the entries come from Base64 and FileChunk and not from those constants, an equal
     * length alone does not show that order or text match. Sample argument folding: 1544 / 227
     * gives 6 and 29 - -4 gives 33.
     */
    public static final String[] EVT_ALL = { FileChunk.equals(600 / 128, ""),
            Base64.copyValueOf("", 78 - 44), Base64.copyValueOf("", 104 + 80),
            FileChunk.equals(127 - 59, ""), Base64.copyValueOf("53%$ 9#", 125 - 56),
            Base64.copyValueOf("", 29 - -4), FileChunk.equals(15 - 2, ""),
            Base64.copyValueOf("", 1544 / 227), FileChunk.equals(107 + 99, ";! 0' 1"),
            FileChunk.equals(-9 - 43, ""), Base64.copyValueOf("", 597 / 151),
            FileChunk.equals(3 * 63, ""), Base64.copyValueOf("", 584 / 104),
            Base64.copyValueOf("", 29 * 9), Base64.copyValueOf("lestfv(usgy", 53 * 3),
            Base64.copyValueOf("", 2 - 27), FileChunk.equals(-15 - 57, ""),
            FileChunk.equals(55 - -29, ""), FileChunk.equals(61 * 29, ""),
            FileChunk.equals(-58 - -6, ""), FileChunk.equals(9 * 37, ""),
            FileChunk.equals(90 - 25, ""), Base64.copyValueOf("act|{er", 29 * 9),
            FileChunk.equals(474 / 69, ""), Base64.copyValueOf("", 481 / 93),
            FileChunk.equals(649 / 125, ""), FileChunk.equals(33 * 11, ""),
            FileChunk.equals(11 - -46, ""), FileChunk.equals(15 * 43, ""),
            FileChunk.equals(117 - 57, ""), FileChunk.equals(-40 - 35, ""),
            FileChunk.equals(5 * 59, ""), FileChunk.equals(61 * 9, ""),
            Base64.copyValueOf("", 9 * 23) };

    /**
     * The status numbers are reused across event groups with different meanings. For example, 409
     * is STAT_connect_resource_limit for a connect but STAT_publish_in_use for a publish, so a
     * logged status has to be read together with its event.
     */
    public static final int STAT_connect_pending_wating = 100;
    public static final int STAT_connect_successful = 200;
    /**
     * Has the same value, 302, as STAT_connect_redirect, so a connect record showing 302 cannot
     * tell these two outcomes apart by number alone.
     */
    public static final int STAT_connect_application_not_available = 302;
    public static final int STAT_connect_unknown_protocol = 400;
    public static final int STAT_connect_rejected_by_application = 401;
    public static final int STAT_connect_rejected_by_module = 403;
    public static final int STAT_connect_application_not_found = 404;
    public static final int STAT_connect_resource_limit = 409;
    public static final int STAT_connect_license_limit = 413;
    public static final int STAT_connect_redirect = 302;
    public static final int STAT_connect_internal_error = 500;
    public static final int STAT_connect_bad_gateway = 502;
    public static final int STAT_connect_service_unavailable = 503;
    public static final int STAT_play_successful = 200;
    public static final int STAT_play_bad_request = 400;
    public static final int STAT_play_rejected_by_application = 401;
    public static final int STAT_play_rejected_by_module = 403;
    public static final int STAT_play_stream_not_found = 404;
    public static final int STAT_play_unsupported_media_type = 415;
    public static final int STAT_play_internal_error = 500;
    public static final int STAT_publish_successful = 200;
    public static final int STAT_publish_bad_request = 400;
    public static final int STAT_publish_rejected_by_application = 401;
    public static final int STAT_publish_in_use = 409;
    public static final int STAT_publish_unsupported_media_type = 415;
    public static final int STAT_publish_internal_error = 500;
    /**
     * The stop group defines only 200 and 408, and the STAT_general_ pair below repeats 200 and
     * 500 with no event prefix.
     */
    public static final int STAT_stop_successful = 200;
    public static final int STAT_stop_client_disconnect = 408;
    public static final int STAT_general_successful = 200;
    public static final int STAT_general_internal_error = 500;

    /**
     * Protocol labels. The HTTP-based ones put the delivery kind in parentheses after the scheme,
     * e.g. PROTO_HTTPSMOOTH holds http (smooth) and PROTO_HTTPSSMOOTH holds https (smooth). These
     * values contain spaces and parentheses, which matters wherever a log record is split on
     * whitespace.
     */
    public static final String PROTO_RTMP = "";
    public static final String PROTO_RTMPS = "";
    public static final String PROTO_RTMPT = "";
    public static final String PROTO_RTMPTS = "";
    public static final String PROTO_RTMPE = "rtmpe";
    /**
     * Unlike PROTO_RTMPE, whose value is the bare scheme, this label carries a parenthesized
     * HTTP-1.1 suffix.
     */
    public static final String PROTO_RTMPTE = "rtmpte (HTTP-1.1)";
    public static final String PROTO_RTSP = "";
    public static final String PROTO_HTTPSTREAMER = "http (streamer)";
    public static final String PROTO_HTTPCUPERTINO = "http (cupertino)";
    public static final String PROTO_HTTPSMOOTH = "http (smooth)";
    public static final String PROTO_HTTPSANJOSE = "http (sanjose)";
    public static final String PROTO_HTTPDVRCHUNK = "";
    public static final String PROTO_HTTPSSTREAMER = "https (streamer)";
    public static final String PROTO_HTTPSCUPERTINO = "https (cupertino)";
    public static final String PROTO_HTTPSSMOOTH = "https (smooth)";
    public static final String PROTO_HTTPSSANJOSE = "https (sanjose)";
    /**
     * The label says dvr, not the dvrchunk spelling used in this constant's name and in
     * CAT_dvrchunk, so the two strings differ.
     */
    public static final String PROTO_HTTPSDVRCHUNK = "https (dvr)";

}
