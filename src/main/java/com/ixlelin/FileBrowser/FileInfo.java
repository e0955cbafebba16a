/*
 * Plain holder for one listed entry; its public fields carry no checks.
 */
package com.ixlelin.FileBrowser;

/**
 * One entry of a folder listing: its name, its full path and whether it is a folder.
 */
public class FileInfo {
    public String Name;
    public String Path;
    public boolean IsDirectory;
}
