package edu.emory.mathcs.backport.java.util.concurrent.locks;

/**
 * The server's read/write lock type (the server's own class, kept in the package of the locks it
 * builds on).
 */
public interface WMSReadWriteLock extends ReadWriteLock
{
}
