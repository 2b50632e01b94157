package com.lanteza.wms.stream.file;

/**
 * A playlist parser plug-in, loaded by class name through PlaylistParserFactory.
 */
public interface PlaylistParser
{
}
