/*
 * Orders file entries so every directory sorts before every plain file, and entries of the same
 * kind sort by name in String natural order.
 */
package com.ixlelin.FileBrowser;

import java.util.Comparator;

public class FileComparator implements Comparator<FileInfo> {
    @Override
    public int compare(FileInfo lhs, FileInfo rhs) {
        if (lhs.IsDirectory && !rhs.IsDirectory) {
            return -1000;
        }
        if (!lhs.IsDirectory && rhs.IsDirectory) {
            return 1000;
        }
        return lhs.Name.compareTo(rhs.Name);
    }

}
