package com.zendeto.landadex;

import android.app.Application;
import android.content.ContextWrapper;

import com.evernote.android.job.JobManager;
import com.orm.SugarContext;
import com.pixplicity.easyprefs.library.Prefs;

/**
 * Sets up what the program's code expects before its first call: Prefs, Sugar ORM, the job
 * manager with the program's jobs, and the crash handler.
 */
public class LandadexApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // The preferences are stored under the package name, in private mode.
        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();
        SugarContext.init(this);
        // The job creator is added at once, so jobs the scheduler starts in this process can be
        // created.
        JobManager.create(this).addJobCreator(new LandadexJobCreator());
        // Constructing the handler is what installs it; no reference is kept here.
        new GlobalExceptionHandler();
    }
}
