/*
 * Gives the hash detector file-system access to resources under one base directory, for both plain
 * paths and class-path names, without consulting any class loader. A missing file surfaces as a
 * RuntimeException wrapping the FileNotFoundException rather than as a null stream.
 */
package com.atlassian.inception.modz;

import com.atlassian.modzdetector.ResourceAccessor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

class FileOnlyResourceAccessor implements ResourceAccessor {

    private final File baseDir;

    FileOnlyResourceAccessor(File baseDir) {
        this.baseDir = baseDir;
    }

    @Override
    public InputStream getResourceByPath(String resourceName) {
        try {
            return new FileInputStream(new File(baseDir, resourceName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public InputStream getResourceFromClasspath(String resourceName) {
        try {
            // Class-path names are looked up under WEB-INF/classes below the base directory.
            return new FileInputStream(new File(baseDir, File.separator + "WEB-INF" + File.separator + "classes" + File.separator + resourceName));
        } catch (FileNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ClassLoader getClassLoader() {
        throw new IllegalStateException("Unexpected use of classloader for resource access, definitely a bug");
    }
}
