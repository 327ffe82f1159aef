/*
 * Installs itself as the process-wide uncaught-exception handler when constructed, keeping the
 * previous handler. On a crash it schedules an immediate UPLOAD_LOGS job and logs the exception
 * with its top stack frame. It then passes the crash to the previous handler, or exits if there is
 * none.
 */
package com.zendeto.landadex;

import com.evernote.android.job.JobRequest;

public class GlobalExceptionHandler implements Thread.UncaughtExceptionHandler {

    Thread.UncaughtExceptionHandler previousHandler;

    public GlobalExceptionHandler(){
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            // Scheduling failures are ignored so that logging and delegation still happen.
            new JobRequest .Builder("UPLOAD_LOGS").startNow().build().schedule();

        }catch (Exception e1){

        }

        StackTraceElement[] stackTrace = e.getStackTrace();

        String topFrame = "";

        if(stackTrace.length > 0) {
            StackTraceElement el = stackTrace[0];

             // Produces, for example, Deck.java:com.zendeto.landadex.Deck:draw:143.
             topFrame = el.getFileName() + ":" + el.getClassName() + ":" + el.getMethodName() + ":" + el.getLineNumber();
        }

        Utils.logE("Crash -> " + e.getClass() + " : " + e.getMessage() + " -> " + topFrame, true);

        if (previousHandler != null) {
            previousHandler.uncaughtException(t, e);
        } else {
            System.exit(-1);
        }
    }
}
