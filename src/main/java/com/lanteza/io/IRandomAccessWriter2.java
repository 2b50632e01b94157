package com.lanteza.io;

/**
 * The type of the random-access file writers (DirectRandomAccessWriter).
 */
public interface IRandomAccessWriter2
{
}
