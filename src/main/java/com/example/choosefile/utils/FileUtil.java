/*
 * File helpers of the picker: a FileInfo from a file, the suffix classes of the six tabs, sizes as
 * text and the type icon of a file.
 */
package com.example.choosefile.utils;

import android.content.Context;

import com.example.choosefile.R;
import com.example.choosefile.model.FileInfo;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileUtil {
    public static final String[] DOCUMENT = {"doc", "docx", "xls", "xlsx", "ppt", "pptx", "pdf", "txt", "wps", "et", "dps", "rtf", "csv"};
    public static final String[] IMAGE = {"bmp", "jpg", "jpeg", "png", "gif", "webp", "tif", "svg"};
    public static final String[] VIDEO = {"mp4", "avi", "mov", "mkv", "flv", "wmv", "3gp", "rmvb", "m4v"};
    public static final String[] AUDIO = {"mp3", "wav", "aac", "amr", "flac", "m4a", "ogg", "wma"};
    /**
     * ALL is built from these arrays during static initialization in textual order, so they must
     * stay declared above it.
     */
    public static final String[] COMPRESS = {"zip", "rar", "7z", "tar", "gz"};
    /** The 全部 tab: the union of the five classes. */
    public static final String[] ALL = concat(DOCUMENT, IMAGE, VIDEO, AUDIO, COMPRESS);

    /**
     * Sums the lengths first, then copies each list in turn; the five classes give 13+8+9+8+5 = 43
     * entries, in argument order.
     */
    private static String[] concat(String[]... lists) {
        int n = 0;
        for (String[] list : lists) n += list.length;
        String[] all = new String[n];
        int i = 0;
        for (String[] list : lists) {
            System.arraycopy(list, 0, all, i, list.length);
            i += list.length;
        }
        return all;
    }

    public static FileInfo getFileInfoFromFile(File file) {
        FileInfo fileInfo = new FileInfo();
        fileInfo.setFileName(file.getName());
        fileInfo.setFilePath(file.getAbsolutePath());
        fileInfo.setFileSize(file.length());
        fileInfo.setFileSizeHelp(FormetFileSize(file.length()));
        fileInfo.setTimestamp(file.lastModified());
        // The timestamp is kept raw for sorting, while the text uses the default time zone;
        // checked stays 0, and a missing file gives size 0 ("0B") and time 0.
        fileInfo.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(file.lastModified())));
        return fileInfo;
    }

    /** True when the name ends in "." and one of the suffixes, whatever the case. */
    public static boolean checkSuffix(String fileName, String[] suffixes) {
        // A null name matches nothing; "PHOTO.JPG" matches "jpg", but "xjpg" does not, because the
        // dot is required.
        if (fileName == null) return false;
        String name = fileName.toLowerCase(Locale.ROOT);
        for (String suffix : suffixes) {
            if (name.endsWith("." + suffix.toLowerCase(Locale.ROOT))) return true;
        }
        return false;
    }

    /**
     * Units step at powers of 1024 and "#.00" rounds half-even to two places: 1536 gives "1.50KB",
     * and 1048575 gives "1024.00KB" since 1023.999 rounds up.
     */
    public static String FormetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.00");
        if (size == 0) return "0B";
        if (size < 1024) return size + "B";
        if (size < 1048576) return df.format((double) size / 1024) + "KB";
        if (size < 1073741824) return df.format((double) size / 1048576) + "MB";
        return df.format((double) size / 1073741824) + "GB";
    }

    /**
     * The path goes straight to checkSuffix, since only its ending matters; the classes are tested
     * in a fixed order, and a name in none of them gets the generic icon.
     */
    public static int getFileTypeImageId(Context context, String path) {
        if (checkSuffix(path, DOCUMENT)) return R.mipmap.file_document;
        if (checkSuffix(path, IMAGE)) return R.mipmap.file_image;
        if (checkSuffix(path, VIDEO)) return R.mipmap.file_video;
        if (checkSuffix(path, AUDIO)) return R.mipmap.file_audio;
        if (checkSuffix(path, COMPRESS)) return R.mipmap.file_compress;
        return R.mipmap.file_other;
    }
}
