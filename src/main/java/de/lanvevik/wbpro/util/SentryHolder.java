/*
 * Sends breadcrumbs, messages and exceptions to Sentry, or, when Sentry is off, appends them as
 * timestamped text to wbpro.crash.log on external storage. init must run first: it stores the mode
 * in a static flag and either starts Sentry with the DSN or opens the log file, and every other
 * method branches on that flag. The mode, writer and date format are static, so all instances
 * share them and the latest init decides. Write errors are caught and printed, never rethrown.
 */
package de.lanvevik.wbpro.util;

import android.os.Environment;

import com.joshdholtz.sentry.Sentry;

import de.lanvevik.wbpro.BuildConfig;
import de.lanvevik.wbpro.WBProApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class can automatically write caught exceptions into a file on the external storage,
 * if Sentry is deactivated.
 */

public class SentryHolder {
    private static boolean USE_SENTRY = false;

    private static final String FILENAME = "wbpro.crash.log";

    private static SimpleDateFormat dateFormat;
    private static FileWriter fileWriter;

    /**
     * Stamps each Sentry event with the app's version name as its release.
     */
    private Sentry.SentryEventCaptureListener captureListener = new Sentry.SentryEventCaptureListener() {
        @Override
        public Sentry.SentryEventBuilder beforeCapture(Sentry.SentryEventBuilder builder) {
            return builder.setRelease(BuildConfig.VERSION_NAME);
        }
    };

    public void init(WBProApplication app, String dsn, boolean useSentry) {
        USE_SENTRY = useSentry;
        if (useSentry) {
            Sentry.init(app, dsn);
            Sentry.setCaptureListener(captureListener);
        } else {
            try {
                File logFile = new File(Environment.getExternalStorageDirectory(), FILENAME);
                // Append mode keeps earlier entries across app starts.
                fileWriter = new FileWriter(logFile, true);
                dateFormat = DateFormatting.ddMMyyyy_HHmmss;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addBreadcrumb(String category, String message) {
        if (USE_SENTRY) {
            Sentry.addBreadcrumb(category, message);
        } else {
            try {
                // Writes "timestamp: [category] message" plus a blank line, with the timestamp as
                // dd.MM.yyyy-HH:mm:ss. Flushing hands each entry to the file at once instead of
                // leaving it in the writer's buffer.
                fileWriter.append(String.format("%1$s: [%2$s] %3$s\n\n", dateFormat.format(new Date()), category, message));
                fileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void captureException(Throwable exception) {
        if (USE_SENTRY) {
            Sentry.captureException(exception);
        } else {
            try {
                // Writes a header line tagged "exception", then the stack trace, then a blank line
                // that separates it from the next entry.
                fileWriter.append(String.format("%1$s: [%2$s] %3$s\n", dateFormat.format(new Date()), "exception", "Exception caught"));
                exception.printStackTrace(new PrintWriter(fileWriter));
                fileWriter.append('\n');
                fileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void captureMessage(String message, Sentry.SentryEventLevel sentryEventLevel) {
        if (USE_SENTRY) {
            Sentry.captureMessage(message, sentryEventLevel);
        } else {
            try {
                // Tags the entry with the level's enum name in brackets.
                fileWriter.append(String.format("%1$s: [%2$s] %3$s\n\n", dateFormat.format(new Date()),
                        sentryEventLevel.name(), message));
                fileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void addHttpBreadcrumb(String url, String method, int statusCode) {
        if (USE_SENTRY) {
            Sentry.addHttpBreadcrumb(url, method, statusCode);
        } else {
            try {
                // Produces, for example, "[http] code 404: GET <url>" after the timestamp.
                fileWriter.append(String.format("%1$s: [http] code %2$d: %3$s %4$s\n\n", dateFormat.format(new Date()),
                        statusCode, method, url));
                fileWriter.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
