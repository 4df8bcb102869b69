// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.io.File;
import java.io.InputStream;

/**
 * Maps registry keys, a prefix ("cp." or "fs.") then a '/'-separated name, to files and to the
 * paths that reports show.
 */
public interface StreamMapper
{
    /**
     * The resource's contents, or null when there is no such resource.
     */
    InputStream mapStream(String prefix, String name);

    String getResourceKey(File file);

    String getResourcePath(String resourceKey);
}
