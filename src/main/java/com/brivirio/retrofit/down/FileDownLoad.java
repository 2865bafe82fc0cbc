/*
 * Downloads a list of files in order on one background thread, which the constructor starts, so
 * building the object begins the work. Each file is first written to its MD5 name plus ".part" and
 * renamed only after the body is fully written. A file under its final name is therefore complete.
 * Byte progress, per-file counts and the final outcome reach the listener through a main-looper
 * Handler. When the context is a finishing Activity, the loop stops before the next file and
 * reports a cancel.
 */
package com.brivirio.retrofit.down;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brivirio.util.UDefine;
import com.brivirio.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads the files one after another on a worker thread, started by the constructor. Each file
 * is saved in its folder under Util.getHashCode of its name. The listener is called on the main
 * thread.
 */
public class FileDownLoad {
    private final Context mContext;
    private final ArrayList<DownLoadData> mList;
    private final OnDownloadTaskListener mListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public FileDownLoad(Context context, int nType, ArrayList<DownLoadData> list, OnDownloadTaskListener listener) {
        mContext = context;
        mList = list;
        mListener = listener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }).start();
    }

    private boolean isCancelled() {
        // Only an Activity context can cancel; with any other Context the whole list runs.
        return mContext instanceof Activity && ((Activity) mContext).isFinishing();
    }

    private void download() {
        OkHttpClient client = UDefine.getHeader(mContext);
        int nSaveSize = 0, nErrorSize = 0;
        for (DownLoadData data : mList) {
            // Checked only between files, so a file in flight is finished first.
            if (isCancelled()) {
                final int nSaved = nSaveSize;
                post(new Runnable() {
                    public void run() {
                        mListener.onDownloadCancel(nSaved);
                    }
                });
                return;
            }
            if (save(client, data))
                nSaveSize++;
            else
                nErrorSize++;

            // onDownloadCount gets the zero-based index of the file just handled and the errors so
            // far. After the third file, with one failure, it gets 2 and 1.
            final int nSaved = nSaveSize, nError = nErrorSize;
            post(new Runnable() {
                public void run() {
                    mListener.onDownloadCount(nSaved + nError - 1, nError);
                }
            });
        }

        // After the whole list, any failure reports onDownloadError with both counts, otherwise
        // onDownloadcompleted; an empty list reports completion at once.
        final int nSaved = nSaveSize, nError = nErrorSize;
        post(new Runnable() {
            public void run() {
                if (nError > 0)
                    mListener.onDownloadError(nSaved, nError);
                else
                    mListener.onDownloadcompleted();
            }
        });
    }

    private boolean save(OkHttpClient client, DownLoadData data) {
        File folder = new File(data.strSavePath);
        folder.mkdirs();
        String strName = Util.getHashCode(data.strSaveFileName);
        File part = new File(folder, strName + ".part");
        try (Response response = client.newCall(new Request.Builder().url(data.strUrl).build()).execute()) {
            if (!response.isSuccessful())
                return false;
            // contentLength is -1 when the server sends no length, and it is passed on as nMax.
            final long nMax = response.body().contentLength();
            long nNow = 0;
            byte[] buffer = new byte[8192];
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(part)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    nNow += n;
                    final long nRead = nNow;
                    // One update is posted per read of up to 8192 bytes, with both sizes cast to
                    // int for the listener.
                    post(new Runnable() {
                        public void run() {
                            mListener.onDownloadSize((int) nRead, (int) nMax);
                        }
                    });
                }
            }
            // The file counts as saved only when the rename succeeds.
            return part.renameTo(new File(folder, strName));
        } catch (Exception e) {
            // Any exception in the request, read or write deletes the partial file and counts the
            // file as an error.
            part.delete();
            return false;
        }
    }

    private void post(Runnable runnable) {
        mHandler.post(runnable);
    }

    public interface OnDownloadTaskListener {
        void onDownloadcompleted();

        void onDownloadCount(int nSaveSize, int nErrorSize);

        void onDownloadSize(int nNow, int nMax);

        void onDownloadError(int nSaveSize, int nErrorSize);

        void onDownloadCancel(int nSaveSize);
    }
}
