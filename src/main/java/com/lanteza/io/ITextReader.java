package com.lanteza.io;

/**
 * The type of the text file readers (DirectTextFileReader).
 */
public interface ITextReader
{
}
