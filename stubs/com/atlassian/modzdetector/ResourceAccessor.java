// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.io.InputStream;

public interface ResourceAccessor
{
    InputStream getResourceByPath(String resourceName);

    InputStream getResourceFromClasspath(String resourceName);

    ClassLoader getClassLoader();
}
