/*
 * Stream mapper for web application files that also converts between files, registry keys and
 * reported relative paths.
 */
package com.atlassian.inception.modz;

import com.atlassian.modzdetector.StreamMapper;

import java.io.File;
import java.io.InputStream;

public interface WebAppStreamMapper extends StreamMapper {

    public InputStream mapStream(String prefix, String name);

    public String getResourceKey(File file);

    String getResourcePath(String resourceKey);

}
