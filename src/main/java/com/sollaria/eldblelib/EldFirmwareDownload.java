/*
 * Downloads a firmware file with DownloadManager and reports the outcome in two ways. On
 * completion, a one-shot receiver pushes the file's URI into the manager's downloadStatusQ. A
 * caller can also poll CheckDownloadStatus with the id that DownloadData returned.
 * CheckDownloadStatus reads the downloadManager field that DownloadData sets, so DownloadData must
 * run first.
 */
package com.sollaria.eldblelib;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

/**
 * Downloads a firmware file through Android's DownloadManager. When the download completes,
 * "file:" and a URI that ContentResolver.openInputStream reads go into the manager's
 * downloadStatusQ, where EldFirmwareUpdater waits for them.
 */
public class EldFirmwareDownload
{
    /**
     * Set by DownloadData; CheckDownloadStatus queries through it.
     */
    private DownloadManager downloadManager;
    /**
     * Stays -1 until enqueue returns an id; the receiver compares every completion broadcast
     * against this value.
     */
    private long downloadId = -1;

    public long DownloadData(Uri fileUri, final EldManager manager)
    {
        final Context context = manager.mAppContext;
        downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Registered before enqueue, so a download that finishes quickly cannot complete before
        // anything is listening.
        BroadcastReceiver downloadReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context receiverContext, Intent intent)
            {
                // ACTION_DOWNLOAD_COMPLETE is sent for every download in the system, so broadcasts
                // for other ids are ignored and the receiver stays registered.
                if(intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1) != downloadId)
                {
                    return;
                }
                // Unregisters on its own download's completion, so each DownloadData call gets
                // exactly one answer.
                context.unregisterReceiver(this);
                // DownloadManager gives null here when the download did not succeed; in that case
                // nothing is queued.
                Uri downloadedFile = downloadManager.getUriForDownloadedFile(downloadId);
                if(downloadedFile != null)
                {
                    manager.downloadStatusQ.offer("file:" + downloadedFile);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // From API 33 on, registerReceiver takes an export flag; RECEIVER_EXPORTED lets the
        // system's download-complete broadcast reach this receiver.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        {
            context.registerReceiver(downloadReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else
        {
            context.registerReceiver(downloadReceiver, filter);
        }
        DownloadManager.Request request = new DownloadManager.Request(fileUri);
        // Saves into the app's external files directory as eld_firmware.bin, so each new download
        // uses that same name.
        request.setDestinationInExternalFilesDir(context, null, "eld_firmware.bin");
        downloadId = downloadManager.enqueue(request);
        return downloadId;
    }

    /**
     * "STATUS_SUCCESSFUL Filename:name" when done, a text holding "ERROR" when the download failed
     * or is unknown, else the name of its status.
     */
    public String CheckDownloadStatus(long id)
    {
        // Looks up only this id; a cursor that is null or empty is answered as an error.
        Cursor cursor = downloadManager.query(new DownloadManager.Query().setFilterById(id));
        try
        {
            if(cursor == null || !cursor.moveToFirst())
            {
                return "ERROR: no download " + id;
            }
            int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
            switch(status)
            {
                case DownloadManager.STATUS_SUCCESSFUL:
                    String localUri = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_LOCAL_URI));
                    // A null local URI gives "STATUS_SUCCESSFUL Filename:" with an empty name.
                    return "STATUS_SUCCESSFUL Filename:" + (localUri == null ? "" : Uri.parse(localUri).getLastPathSegment());
                case DownloadManager.STATUS_PENDING:
                    return "STATUS_PENDING";
                case DownloadManager.STATUS_RUNNING:
                    return "STATUS_RUNNING";
                case DownloadManager.STATUS_PAUSED:
                    return "STATUS_PAUSED";
                default:
                    // Every other status, STATUS_FAILED among them, ends up here with its number
                    // appended, e.g. "STATUS_FAILED ERROR 16".
                    return "STATUS_FAILED ERROR " + status;
            }
        }
        finally
        {
            // Closed in finally, so each return path above releases the cursor.
            if(cursor != null)
            {
                cursor.close();
            }
        }
    }
}
