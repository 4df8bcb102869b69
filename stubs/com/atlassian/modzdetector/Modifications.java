// Stand-in for the hash-registry library: a small working replacement with only the members that
// the modz package uses.
package com.atlassian.modzdetector;

import java.util.ArrayList;
import java.util.List;

/**
 * The paths found modified and removed against a registry.
 */
public class Modifications
{
    public List<String> modifiedFiles = new ArrayList<>();
    public List<String> removedFiles = new ArrayList<>();

    /**
     * A new result holding this one's paths followed by other's.
     */
    public Modifications append(Modifications other)
    {
        Modifications merged = new Modifications();
        merged.modifiedFiles.addAll(modifiedFiles);
        merged.modifiedFiles.addAll(other.modifiedFiles);
        merged.removedFiles.addAll(removedFiles);
        merged.removedFiles.addAll(other.removedFiles);
        return merged;
    }
}
