package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The server's reentrant read/write lock (the server's own class, kept in the package of the
 * locks it builds on).
 */
public class WMSReentrantReadWriteLock extends ReentrantReadWriteLock implements WMSReadWriteLock
{
}
