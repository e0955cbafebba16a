/*
 * Builds each app folder path from the external storage root and creates those folders at
 * start-up. getRootDirectory returns null when storage is not mounted. init checks for that before
 * creating anything, but the other getters append to it unchecked, so with no storage they return
 * strings that start with "null". writeStrToFile saves text into a folder it creates on demand,
 * and noMedia marks the root with an empty .nomedia file.
 */
package com.ixlelin.data;

import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class PathConfig {
    public static String FILEPATH;
    /**
     * Appended to the storage directory path, so its leading slash joins the two and its trailing
     * slash ends the root in a separator.
     */
    public static String YKREADERSDPATH = "/IxleLin/";
    
    public static void init() {
        
        // Nothing is created while external storage is unavailable.
        if(null != PathConfig.getRootDirectory()) {
            mkDirs(PathConfig.getRootDirectory());
            mkDirs(PathConfig.getBookCoverDirectory());
    
            mkDirs(PathConfig.cacheDirectory());
            mkDirs(PathConfig.getBookDirectory());
    
            mkDirs(PathConfig.getImageCache());
            mkDirs(PathConfig.getCoverPageCache());
            mkDirs(PathConfig.getLibBookCoverCache());
            
            PathConfig.mkDirs(PathConfig.getLibBookFilePath());
            PathConfig.mkDirs(PathConfig.getReaderBookFilePath());
            
            // A .nomedia file in the root keeps the Android media scanner from indexing the cached
            // covers and images.
            noMedia(getRootDirectory());
        }

    }
    
    public static String getRootDirectory() {
        // The result ends with "/IxleLin/", so the getters append names without adding a
        // separator.
        return "mounted".equals(Environment.getExternalStorageState()) ? 
                Environment.getExternalStorageDirectory() + YKREADERSDPATH : null;
    }
    
    /**
     * Returns the bare storage path with no trailing separator, unlike getRootDirectory.
     */
    public static String getSDCardDirectory() {
        return "mounted".equals(Environment.getExternalStorageState()) ? 
                Environment.getExternalStorageDirectory().getPath() : null;
    }

    /**
     * Returns the path of the file booklist.obj inside the root, not a folder.
     */
    public static String getBookListDirectory() {
        return (getRootDirectory() + "booklist.obj");
    }

    public static String cacheDirectory() {
        return getRootDirectory() + "cache/";
    }

    public static String getBookCoverDirectory() {
        return getRootDirectory() + "cover/";
    }

    public static String getBookDirectory() {
        return getRootDirectory() + "books/";
    }

    public static String getImageCache() {
        return getRootDirectory() + "images/";
    }

    public static String getCoverPageCache() {
        // Nested under the image folder, for example root + "images/coverpage/".
        return getImageCache() + "coverpage/";
    }

    public static String getLibBookCoverCache() {
        return getImageCache() + "libbookcover/";
    }

    public static String getLibBookFilePath() {
        return getRootDirectory() + "files/";
    }

    public static String getReaderBookFilePath() {
        return getRootDirectory() + "readerfile/";
    }

    /**
     * Creates the folder and any missing parents, and ignores the boolean that mkdirs returns.
     */
    public static void mkDirs(String path) {
        File dirs = new File(path);
        if (!dirs.exists()) {
            dirs.mkdirs();
        }
    }

    /**
     * Writes bookcontent to bookdirName + "/" + bookfileNameCid, creating the folder first and
     * overwriting any existing file. It returns true only when the write, the flush and the close
     * all finish without an exception. The text is encoded in the platform default charset.
     */
    public static boolean writeStrToFile(String bookcontent, String bookdirName,
            String bookfileNameCid) {
        boolean isSaveNetFile = false;
        try {
            File filePath = new File(bookdirName);
            if (!filePath.exists()) {
                filePath.mkdirs();
            }
            File bookfileName = new File(bookdirName + "/" + bookfileNameCid);

            FileOutputStream fos = new FileOutputStream(bookfileName);
            try {
                Writer os = new OutputStreamWriter(fos);
                os.write(bookcontent);
                // Flushing moves the writer's buffered characters into fos; without it, closing
                // fos alone could leave the text unwritten.
                os.flush();
            } finally {
                // Closing in finally releases the file even when write or flush throws.
                fos.close();
            }
            // Reached only when the write, the flush and the close all returned normally.
            isSaveNetFile = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return isSaveNetFile;
    }

    /**
     * rootPath has to end in a separator, as getRootDirectory's result does, or the file name is
     * glued to the folder name.
     */
    private static void noMedia(String rootPath) {
        File rootDir = new File(rootPath + ".nomedia");
        if (!rootDir.exists()) {
            try {
                rootDir.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
