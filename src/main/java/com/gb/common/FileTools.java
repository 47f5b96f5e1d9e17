/*
 * Lists the files whose names match a glob pattern inside one folder and returns them as File
 * objects. The String form splits a path into its parent folder and last name component, and only
 * that last component is treated as a pattern. Every overload ends in the Path version, which
 * reads the folder through a directory stream.
 */
package com.gb.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileTools
{
    
    public static List<File> expandWildcards(String pathStr)
    {
        Path path = FileSystems.getDefault().getPath(pathStr);
        Path folder = path.getParent();
        // A bare pattern such as "*.txt" has no parent: the current folder is listed.
        if (folder == null) folder = FileSystems.getDefault().getPath("");
        Path filename = path.getFileName();
        return expandWildcards(folder, filename.toString());
    }

    public static List<File> expandWildcards(String folderPath, String pattern)
    {
        return expandWildcards(new File(folderPath), pattern);
    }

    
    public static List<File> expandWildcards(File folder, String pattern)
    {
        return expandWildcards(folder.toPath(), pattern);
    }
    

    public static List<File> expandWildcards(Path folder, String pattern)
    {
        ArrayList<File> ret = new ArrayList<File>();
        
        DirectoryStream<Path> ds = null;
        try
        {
            // Any IOException, including a missing folder or a path that is not a directory,
            // yields an empty list rather than an error.
            ds = Files.newDirectoryStream(folder, pattern);
        }
        catch (IOException e)
        {
            // ignore
            return ret;
        }

        Iterator<Path> it = ds.iterator();
        while(it.hasNext())
        {
            Path file = it.next();
            ret.add(file.toFile());
        }
        try
        {
            ds.close();
        }
        catch (IOException e)
        {
            // ignore
        }
        return ret;
    }
    
}
