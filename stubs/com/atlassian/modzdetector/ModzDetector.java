// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

/**
 * Compares files against a registry, a properties file of key = MD5, opening each file through
 * the mapper and reporting it by the mapper's path.
 */
public class ModzDetector
{
    public static final FileFilter OPEN_FILTER = file -> true;

    private final MD5HashAlgorithm hashAlgorithm;
    private final StreamMapper streamMapper;

    /**
     * Every resource is opened through the mapper, so the accessor is not read here.
     */
    public ModzDetector(ResourceAccessor resourceAccessor, MD5HashAlgorithm hashAlgorithm, StreamMapper streamMapper)
    {
        this.hashAlgorithm = hashAlgorithm;
        this.streamMapper = streamMapper;
    }

    /**
     * In key order: a key whose file the mapper cannot open is removed, one whose hash differs is
     * modified.
     */
    public Modifications getModifiedFiles(InputStream registry) throws ModzRegistryException
    {
        Properties hashes = load(registry);
        Modifications modifications = new Modifications();
        for (String key : new TreeSet<>(hashes.stringPropertyNames()))
        {
            int nameStart = key.indexOf('.') + 1;
            try (InputStream stream = streamMapper.mapStream(key.substring(0, nameStart), key.substring(nameStart)))
            {
                if (stream == null)
                {
                    modifications.removedFiles.add(streamMapper.getResourcePath(key));
                }
                else if (!hashAlgorithm.getHash(stream).equals(hashes.getProperty(key)))
                {
                    modifications.modifiedFiles.add(streamMapper.getResourcePath(key));
                }
            }
            catch (IOException e)
            {
                throw new ModzRegistryException("Could not read the file of '" + key + "'", e);
            }
        }
        return modifications;
    }

    /**
     * The sorted paths of the files under dir, in folders the filter accepts, that the filter
     * accepts and the registry does not hold.
     */
    public List<String> getAddedFiles(InputStream registry, File dir, FileFilter filter) throws ModzRegistryException
    {
        Properties hashes = load(registry);
        List<File> files = new ArrayList<>();
        collectFiles(dir, filter, files);
        List<String> added = new ArrayList<>();
        for (File file : files)
        {
            String key = streamMapper.getResourceKey(file);
            if (!hashes.containsKey(key))
            {
                added.add(streamMapper.getResourcePath(key));
            }
        }
        Collections.sort(added);
        return added;
    }

    static void collectFiles(File dir, FileFilter filter, List<File> found)
    {
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        for (File child : children)
        {
            if (child.isDirectory() && filter.accept(child))
            {
                collectFiles(child, filter, found);
            }
            else if (child.isFile() && filter.accept(child))
            {
                found.add(child);
            }
        }
    }

    private Properties load(InputStream registry) throws ModzRegistryException
    {
        Properties hashes = new Properties();
        try
        {
            hashes.load(registry);
        }
        catch (IOException | IllegalArgumentException e)
        {
            throw new ModzRegistryException("Could not read the registry", e);
        }
        return hashes;
    }
}
