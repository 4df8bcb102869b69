// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

/**
 * A registry, or a file it names, could not be read.
 */
public class ModzRegistryException extends Exception
{
    public ModzRegistryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
