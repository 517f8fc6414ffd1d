/*
 * Stand-in for the Sentry client library com.joshdholtz.sentry, which no registry serves. It keeps
 * only the members this app calls (CallbackHolder, SentryHolder) and hands every event on to the
 * served io.sentry:sentry package.
 */
package com.joshdholtz.sentry;

import android.content.Context;

import io.sentry.Breadcrumb;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;

/**
 * Forwards every call to the static io.sentry client, whereas the real library sends its own HTTP
 * requests. Here init ignores the context, and the builder that the capture listener returns goes
 * unused; only its edits to the event count.
 */
public final class Sentry {

    public enum SentryEventLevel {
        FATAL, ERROR, WARNING, INFO, DEBUG
    }

    public interface SentryEventCaptureListener {
        SentryEventBuilder beforeCapture(SentryEventBuilder builder);
    }

    /** Lets the capture listener change an event before it is sent. */
    public static final class SentryEventBuilder {
        private final SentryEvent event;

        SentryEventBuilder(SentryEvent event) {
            this.event = event;
        }

        public SentryEventBuilder setRelease(String release) {
            event.setRelease(release);
            return this;
        }
    }

    private static volatile SentryEventCaptureListener captureListener;

    private Sentry() {
    }

    public static void init(Context context, String dsn) {
        io.sentry.Sentry.init(options -> {
            options.setDsn(dsn);
            options.setBeforeSend((event, hint) -> {
                SentryEventCaptureListener listener = captureListener;
                if (listener != null) {
                    listener.beforeCapture(new SentryEventBuilder(event));
                }
                return event;
            });
        });
    }

    public static void setCaptureListener(SentryEventCaptureListener listener) {
        captureListener = listener;
    }

    public static void addBreadcrumb(String category, String message) {
        Breadcrumb breadcrumb = new Breadcrumb(message);
        breadcrumb.setCategory(category);
        io.sentry.Sentry.addBreadcrumb(breadcrumb);
    }

    public static void addHttpBreadcrumb(String url, String method, int statusCode) {
        io.sentry.Sentry.addBreadcrumb(Breadcrumb.http(url, method, statusCode));
    }

    public static void captureException(Throwable throwable) {
        io.sentry.Sentry.captureException(throwable);
    }

    public static void captureMessage(String message, SentryEventLevel level) {
        io.sentry.Sentry.captureMessage(message, SentryLevel.valueOf(level.name()));
    }
}
