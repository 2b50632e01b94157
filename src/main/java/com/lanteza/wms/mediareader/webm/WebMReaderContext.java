/*
 * Holds the listener that WebMReaderParser reports tracks and blocks to. It starts as the base
 * class with empty methods, so a parse with no listener set discards all it finds.
 */
package com.lanteza.wms.mediareader.webm;

/**
 * The state of one parse: who is told what the parser finds.
 */
public class WebMReaderContext
{
	private WebMReaderParserNotifyBase parserListener = new WebMReaderParserNotifyBase();

	public WebMReaderParserNotifyBase getParserListener()
	{
		return parserListener;
	}

	public void setParserListener(WebMReaderParserNotifyBase parserListener)
	{
		this.parserListener = parserListener;
	}
}
