package com.lanteza.wms.stream.file;

public class Playlist
{
}
