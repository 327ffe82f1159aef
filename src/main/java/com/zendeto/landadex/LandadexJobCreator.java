/*
 * Maps a scheduled job's tag to the job that runs it: "UPLOAD_LOGS" yields a new UploadLogsJob,
 * and any other tag yields null, so no job is created for that tag.
 */
package com.zendeto.landadex;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.evernote.android.job.Job;
import com.evernote.android.job.JobCreator;

public class LandadexJobCreator implements JobCreator {

    @Override
    @Nullable
    public Job create(@NonNull String tag) {
        switch (tag) {
            case "UPLOAD_LOGS":
                return new UploadLogsJob();
            default:
                return null;
        }
    }
}
