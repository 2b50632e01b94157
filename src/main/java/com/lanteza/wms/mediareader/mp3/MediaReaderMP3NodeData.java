package com.lanteza.wms.mediareader.mp3;

/**
 * Per-file data that an MP3 reader may keep with its node; the reader holds a field of this type
 * and fills nothing in it yet.
 */
public class MediaReaderMP3NodeData
{
}
