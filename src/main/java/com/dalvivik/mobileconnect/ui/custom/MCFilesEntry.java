/*
 * Holds one row of a file listing: its name, extra text, path, size, time and date string. Static
 * helpers classify a path string by its shape alone: a server root, a directory or a file with an
 * extension. They map that result to a drawable and format byte counts in 1024-based units. The
 * instance methods use the entry's name, not its path, for every classification.
 */
package com.dalvivik.mobileconnect.ui.custom;

import com.dalvivik.mobileconnect.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MCFilesEntry 
{ 
    /**
     * The map is keyed by lowercase extension and wrapped as unmodifiable, so no lookup can change
     * it.
     */
    private static final Map<String, Integer> icons;
    static
    {
        Map<String, Integer> _icons = new HashMap<String, Integer>();
        
        _icons.put("aif", R.drawable.fileicon_aif);
        _icons.put("aifc", R.drawable.fileicon_aifc);
        _icons.put("aiff", R.drawable.fileicon_aiff);
        _icons.put("doc", R.drawable.fileicon_doc);
        _icons.put("docx", R.drawable.fileicon_docx);
        _icons.put("gif", R.drawable.fileicon_gif);
        _icons.put("jpeg", R.drawable.fileicon_jpeg);
        _icons.put("jpg", R.drawable.fileicon_jpg);
        _icons.put("m4a", R.drawable.fileicon_m4a);
        _icons.put("m4v", R.drawable.fileicon_m4v);
        _icons.put("mov", R.drawable.fileicon_mov);
        _icons.put("mp3", R.drawable.fileicon_mp3);
        _icons.put("mp4", R.drawable.fileicon_mp4);
        _icons.put("pdf", R.drawable.fileicon_pdf);
        _icons.put("png", R.drawable.fileicon_png);
        _icons.put("ppt", R.drawable.fileicon_ppt);
        _icons.put("pptx", R.drawable.fileicon_pptx);
        _icons.put("tif", R.drawable.fileicon_tif);
        _icons.put("tiff", R.drawable.fileicon_tiff);
        _icons.put("txt", R.drawable.fileicon_txt);
        _icons.put("wav", R.drawable.fileicon_wav);
        _icons.put("xls", R.drawable.fileicon_xls);
        _icons.put("xlsx", R.drawable.fileicon_xlsx);
        
        icons = Collections.unmodifiableMap(_icons);
    }

    /**
     * The thresholds are strict, so exactly 1024 prints "1024 bytes" while 1536 prints "1.50 KB".
     * Zero prints "0 bytes" and one prints "1 byte". String.format uses the default locale, so the
     * decimal separator can vary.
     */
    public static String sizeToString(long size) {
        if (size > 1024L * 1024 * 1024 * 1024) {
            double d = ((double)size) / (1024.0 * 1024 * 1024 * 1024);
            return String.format("%.2f TB", d);
        }
        else if (size > 1024L * 1024 * 1024) {
            double d = ((double)size) / (1024.0 * 1024 * 1024);
            return String.format("%.2f GB", d);
        }
        else if (size > 1024L * 1024) {
            double d = ((double)size) / (1024.0 * 1024);
            return String.format("%.2f MB", d);
        }
        else if (size > 1024L) {
            double d = ((double)size) / 1024.0;
            return String.format("%.2f KB", d);
        }else {
        	return String.format("%d byte%s", size, (size > 1 ? "s" : ""));
        }
    }

    private String name;

    private String additional;

    private String path;

    private long size;

    private long time;

    private String date;

    /**
     * The empty name is what MCFilesListAdapter treats as a placeholder row.
     */
    public MCFilesEntry() {
        this.name = "";
        this.additional = "";
        this.path = "";
        this.size = 0;
        this.time = 0;
        this.date = "";
    }

    public MCFilesEntry(String name, String additional, String pathapp, long size, long time, String date) { 
        this.name = name;
        this.additional = additional;
        this.path = pathapp;
        this.size = size;
        this.time = time;
        this.date = date;
    }

    @Override
    public String toString() { 
        return this.name;
    }

    public String getName() {
        return this.name;
    }

    public static boolean isServer(String path) {
        Pattern pattern = Pattern.compile("//[^/]+/?$");
        Matcher matcher = pattern.matcher(path);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

    /**
     * Any name without an extension counts as a directory, so "README" is a folder but "a.txt" is
     * not.
     */
    public static boolean isDirectory(String path) {
        return path.endsWith("/") || !hasFileExtension(path);
    }

    public static boolean hasFileExtension(String filename) {
        String ext = getFileExtension(filename);
        return ext != null ? !ext.isEmpty() : false;
    }

    /**
     * Uses the text after the last slash and then after its last dot, in lowercase:
     * "dir/Photo.JPG" gives "jpg", "a.tar.gz" gives "gz", and "name." gives an empty string.
     */
    public static String getFileExtension(String fullname) {
        // Check if the name is not a folder and it has an extension
        if (fullname.endsWith("/"))
            return "";
        String name = fullname.substring(fullname.lastIndexOf('/') + 1);
        name = name.toLowerCase();
        if (name != null && name.lastIndexOf('.') > -1) {
            String extension = name.substring(name.lastIndexOf('.') + 1);
            return extension.toLowerCase();
        }
        return "";
    }

    public boolean isFolder() {
        return MCFilesEntry.isDirectory(this.name);
    }

    /**
     * Strips at most one trailing slash for display.
     */
    public String getNameString() {
        if (this.name.endsWith("/")) {
            return this.name.substring(0, this.name.length() - 1);
        }
        else {
            return this.name;
        }
    }

    public String getNameExt() {
        return getFileExtension(this.name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIcon() {
        return MCFilesEntry.getIcon(this.name);
    }

    /**
     * The server check comes first because "//host/" also ends with a slash and would otherwise
     * get the folder icon. An extension that is not in the map falls back to the generic drawable.
     */
    public static int getIcon(String path) {
        if (MCFilesEntry.isServer(path))
            return R.drawable.fileicon_server;
        if (MCFilesEntry.isDirectory(path))
            return R.drawable.fileicon_folder;
        String ext = getFileExtension(path);
        if (!ext.isEmpty())
        {
            if (icons.containsKey(ext))
                return icons.get(ext);
        }
        return R.drawable.fileshares;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAdditional() {
        return this.additional;
    }

    public void setAdditional(String additional) {
        this.additional = additional;
    }

    /**
     * Directories return an empty string, which leaves the adapter's description showing only the
     * date.
     */
    public String getSizeString() {
        if (!MCFilesEntry.isDirectory(this.name)) {
            return sizeToString(size);
        }
        return "";
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
