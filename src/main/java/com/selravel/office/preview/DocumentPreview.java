/*
 * Downloads a document named by the options, shows it inside a container through the reader
 * manager, draws an optional text watermark over it, and deletes the local copy on close. The
 * constructor reads every option with defaults and, when a file URL is given and no video URL,
 * derives the local path and calls download. download either opens an existing file at once or
 * fetches it on a worker thread whose success posts to handler, so openDocument runs on the
 * handler's thread. Results go through OfficeUtils.sendResult to the script callback and the
 * optional listener.
 */
package com.selravel.office.preview;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.selravel.office.constant.FileInfoKey;
import com.selravel.office.constant.OptionKey;
import com.selravel.office.constant.ResultCode;
import com.selravel.office.reader.ReaderCallback;
import com.selravel.office.reader.ReaderManager;
import com.selravel.office.reader.ReaderStatus;
import com.selravel.office.util.FileUtils;
import com.selravel.office.util.OfficeUtils;
import com.selravel.office.util.WaterMarkDrawable;
import com.taobao.weex.bridge.JSCallback;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 文档管理器，负责文档的下载、打开与添加水印。
 */
public class DocumentPreview {
    private Context context;
    private ReaderCallback listener;
    private JSCallback callback;
    private FrameLayout container;
    private JSONObject options;
    private JSONObject requestHeaders;
    private String fileType;
    private String fileUrl;
    private String fileName;
    private String filePath;

    private Boolean deleteFileOnClose;
    private Boolean showProgressDialog;
    private String downloadTitle;
    private String downloadBody;
    private String newFileName;
    private Integer waterMarkDegree;
    private Integer waterMarkFontSize;
    private Boolean canScreenshot;
    private String videoUrl;
    private ProgressDialog progressDialog;
    private String waterMarkText;
    private String waterMarkTextSep;
    private String waterMarkFontColor;

    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object; code 0x125, posted from download's worker thread, becomes an
     * openDocument call on that thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x125:
                    // 文件下载完成，打开文档
                    openDocument();
                    break;
            }
        }
    };

    /**
     * Same as the five-argument constructor, with no listener.
     */
    public DocumentPreview(Context context, JSCallback callback, FrameLayout container,
                           JSONObject options) {
        this(context, callback, container, options, null);
    }

    /**
     * Reads every option once and fills defaults, then may start the download. The listener is
     * set first, so a download or open started here reports to it. Casts context to Activity, so
     * a non-Activity context throws ClassCastException here.
     */
    public DocumentPreview(Context context, JSCallback callback, FrameLayout container,
                           JSONObject options,
                           ReaderCallback listener) {
        this.listener = listener;
        this.context = context;
        this.callback = callback;
        this.container = container;
        this.options = options;
        this.fileUrl = options.getString(OptionKey.url.name());
        this.fileType = options.getString(OptionKey.fileType.name());
        this.fileName = options.getString(OptionKey.fileName.name());
        this.deleteFileOnClose = options.getBoolean(OptionKey.isDeleteFile.name());
        // Missing Boolean options default to true and missing Integers to fixed values below (font
        // size 13, angle -30), so later code unboxes them without null checks.
        deleteFileOnClose = deleteFileOnClose == null ? true : deleteFileOnClose;

        this.downloadTitle = options.getString(OptionKey.docDownloadTitle.name());
        this.downloadTitle = downloadTitle == null ? "加载文档" : downloadTitle;
        this.downloadBody = options.getString(OptionKey.docDownloadBody.name());
        this.downloadBody = downloadBody == null ? "请稍后..." : downloadBody;
        this.requestHeaders = options.getJSONObject(OptionKey.docRequestHeaders.name());
        this.canScreenshot = options.getBoolean(OptionKey.canScreenshot.name());
        this.canScreenshot = canScreenshot == null ? true : canScreenshot;
        this.showProgressDialog = options.getBoolean(OptionKey.showProgressDialog.name());
        this.showProgressDialog = showProgressDialog != null ? showProgressDialog : true;
        this.waterMarkText = options.getString(OptionKey.waterMarkText.name());
        this.waterMarkTextSep = options.getString(OptionKey.waterMarkTextSep.name());
        this.waterMarkFontColor = options.getString(OptionKey.waterMarkFontColor.name());
        this.waterMarkFontSize = options.getInteger(OptionKey.waterMarkFontSize.name());
        this.waterMarkFontSize = waterMarkFontSize == null ? 13 : waterMarkFontSize;
        this.waterMarkDegree = options.getInteger(OptionKey.waterMarkDegree.name());
        this.waterMarkDegree = waterMarkDegree == null ? -30 : waterMarkDegree;
        this.videoUrl = options.getString(OptionKey.videoUrl.name());
        // The empty branch means no download is set up when a video URL is present or the file URL
        // is empty; newFileName and filePath then stay null.
        if (!TextUtils.isEmpty(videoUrl) || TextUtils.isEmpty(fileUrl)) {
        } else {
            // filePath must be set here before download, which checks it first.
            Map<String, String> fileInfo = OfficeUtils.getFileInfo(context, fileUrl, fileName, fileType);
            this.newFileName = fileInfo.get(FileInfoKey.newFileName.name());
            this.filePath = fileInfo.get(FileInfoKey.filePath.name());
            download();
        }
        // FLAG_SECURE is set or cleared on the hosting window, so screenshots are blocked or
        // allowed for the whole Activity, not only this container.
        if (!canScreenshot) {
            ((Activity) context).getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        } else {
            ((Activity) context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * 下载文档
     */
    private void download() {
        // A file already at filePath is reused with no request and no progress dialog.
        if (new File(filePath).exists()) {
            openDocument();
        } else {
            if (showProgressDialog) {
                // Kept in the field so openDocument can cancel it once the file is ready.
                progressDialog = OfficeUtils.showProgressDialog(context, progressDialog, downloadTitle, downloadBody,
                        true, callback);
            }
            // The download runs off the calling thread, so its callback hands control back through
            // handler instead of touching views.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    OfficeUtils.downloadFile(context, callback, listener, fileUrl, newFileName, requestHeaders,
                            progressDialog, new ReaderCallback() {
                        @Override
                        public void callback(Context context, int resultCode, String message, JSONObject params) {
                            // Only code A1001 leads to opening; this callback ignores every other
                            // code.
                            if (resultCode == ResultCode.A1001.getCode()) {
                                handler.sendEmptyMessage(0x125);
                            }
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * 添加水印
     */
    private void addWaterMark() {
        // Without watermark text no view is added.
        if (!TextUtils.isEmpty(waterMarkText)) {
            TextView waterMark = new TextView(context);
            // String.split treats the separator as a regular expression, so characters such as |
            // or . must be escaped in the option; with no separator, "Name\nID" gives two lines.
            String textSep = TextUtils.isEmpty(waterMarkTextSep) ? "\n" : this.waterMarkTextSep;
            List<String> waterMarks = Arrays.asList(waterMarkText.split(textSep));
            waterMark.setBackground(new WaterMarkDrawable(context, waterMarks, waterMarkDegree,
                    waterMarkFontSize, waterMarkFontColor));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            // Added as the container's last child, which a FrameLayout draws above earlier
            // children, and sized to fill it so the pattern covers the document.
            container.addView(waterMark, params);
        }
    }

    /**
     * 获取文件路径
     */
    public String getFilePath() {
        // Null when the constructor set up no download, that is with a video URL or an empty file
        // URL.
        return filePath;
    }

    /**
     * 获取文件类型
     */
    public String getFileType() {
        return fileType;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    /**
     * 打开文档
     */
    public void openDocument() {
        // Cancelled whether opening follows a download or finds the file already present.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        if (!TextUtils.isEmpty(videoUrl)) {
            // A video URL short-circuits to result A1009 without opening any reader.
            OfficeUtils.sendResult(callback, context, listener, ResultCode.A1009);
        } else if (!TextUtils.isEmpty(fileUrl)) {
            JSONObject readParams = new JSONObject(5);
            // The url key given to the reader carries the local path, not the remote URL; the four
            // view options are copied as given, null when absent.
            readParams.put(OptionKey.url.name(), filePath);
            readParams.put(OptionKey.readViewWidth.name(), options.get(OptionKey.readViewWidth.name()));
            readParams.put(OptionKey.readViewHeight.name(), options.get(OptionKey.readViewHeight.name()));
            readParams.put(OptionKey.readBgColor.name(), options.get(OptionKey.readBgColor.name()));
            readParams.put(OptionKey.targetPage.name(), options.get(OptionKey.targetPage.name()));
            ReaderManager.getInstance().open((Activity) context, container, readParams, new ReaderCallback() {
                @Override
                public void callback(Context context, int resultCode,
                                     String message, JSONObject params) {
                    // Reader file-open success is reported as S200, with name, path, URL and type
                    // added to the reader's params, or to a new object when it passed null.
                    if (resultCode == ReaderStatus.INIT_SUCCESS_FILE_OPEN.getCode()) {
                        if (params == null) {
                            params = new JSONObject(4);
                        }
                        params.put(FileInfoKey.fileName.name(), newFileName);
                        params.put(FileInfoKey.filePath.name(), filePath);
                        params.put(FileInfoKey.fileUrl.name(), fileUrl);
                        params.put(FileInfoKey.fileType.name(), fileType);
                        OfficeUtils.sendResult(callback, DocumentPreview.this.context, listener, ResultCode.S200,
                                params);
                    } else {
                        // Every other reader code and message passes through unchanged.
                        OfficeUtils.sendResult(callback, DocumentPreview.this.context, listener, resultCode,
                                message, params);
                    }
                }
            });
            // Called right after open returns, so the watermark is added whatever the reader later
            // reports.
            addWaterMark();
        }
    }

    /**
     * 关闭，删除临时文件
     */
    public void close() {
        // Skipped when deletion is turned off or no local path was ever derived.
        if (deleteFileOnClose && filePath != null) {
            // 删除当前文件
            FileUtils.deleteFile(filePath);
            // 原始文件为OFD格式时，对应的PDF文件也一起删除
            String fileType = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();
            // The extension is taken after the last dot: for /data/doc.OFD it is ofd, so
            // /data/doc.pdf is deleted too.
            if ("ofd".equalsIgnoreCase(fileType)) {
                String pdfFilePath = filePath.substring(0, filePath.lastIndexOf(".")) + ".pdf";
                FileUtils.deleteFile(pdfFilePath);
            }
            // A1008 is sent only when the deletion step ran.
            OfficeUtils.sendResult(callback, context, listener, ResultCode.A1008);
        }
        // A1010 is sent on every close, after A1008 when that was sent.
        OfficeUtils.sendResult(callback, context, listener, ResultCode.A1010);
    }
}
