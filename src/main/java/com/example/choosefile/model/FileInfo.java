/*
 * One file row of the picker: its name, path, size and the size as text, the modification time as
 * text and as a timestamp for sorting, and whether the row is checked (1) or not (0). Parcelable,
 * since ForFile hands whole lists to the fragments in their arguments.
 */
package com.example.choosefile.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.alibaba.fastjson.annotation.JSONType;

// The picker's answer carries name, path, size, size text and time only.
@JSONType(includes = {"fileName", "filePath", "fileSize", "fileSizeHelp", "time"})
public class FileInfo implements Parcelable {
    private String fileName;
    private String filePath;
    private long fileSize;
    private String fileSizeHelp;
    private String time;
    private long timestamp;
    private int checked;

    public FileInfo() {
    }

    protected FileInfo(Parcel in) {
        fileName = in.readString();
        filePath = in.readString();
        fileSize = in.readLong();
        fileSizeHelp = in.readString();
        time = in.readString();
        timestamp = in.readLong();
        checked = in.readInt();
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(filePath);
        dest.writeLong(fileSize);
        dest.writeString(fileSizeHelp);
        dest.writeString(time);
        dest.writeLong(timestamp);
        dest.writeInt(checked);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileSizeHelp() {
        return fileSizeHelp;
    }

    public void setFileSizeHelp(String fileSizeHelp) {
        this.fileSizeHelp = fileSizeHelp;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getChecked() {
        return checked;
    }

    public void setChecked(int checked) {
        this.checked = checked;
    }
}
