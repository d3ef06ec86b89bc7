/*
 * Records analytics events, page durations and per-activity session durations, and passes each as
 * a string to the app's StatCollector under a name starting with "Event.". startPage and endPage
 * pair up through a map keyed by page name. resume and pause pair up through one shared timestamp.
 * An end or pause without a matching start stores nothing.
 */
package com.lorsalix.mamamia.sync;

import android.content.Context;

import com.lorsalix.mamamia.AppMain;

import java.util.HashMap;
import java.util.Map;

/**
 * Analytics events (ids like "AccountLogInAct_LogIn"), page and session times. Each is stored
 * locally in the StatCollector under the prefix "Event.".
 */
public class EventTracker
{
    private static final Map<String, Long> pageStarts = new HashMap<>();
    /**
     * -1 means no resume is pending, so pause stores no session time.
     */
    private static long resumeTime = -1;

    public static void init(Context ctx)
    {
        pageStarts.clear();
        resumeTime = -1;
    }

    private static void store(String name, String value)
    {
        AppMain app = AppMain.getInstance();
        // With no app instance the event is dropped.
        if (app != null)
            app.getStatCollector().track("Event." + name, value);
    }

    public static void track(Context ctx, String eventId)
    {
        store(eventId, null);
    }

    public static void onEvent(Context ctx, String eventId)
    {
        track(ctx, eventId);
    }

    /** An event with attributes and a numeric value (e.g. a time in ms). */
    public static void track(Context ctx, String eventId, HashMap<String, String> params, int value)
    {
        // For example, params {a=b} with value 120 is stored as "{a=b}#120", and null params with
        // the same value as "{}#120".
        store(eventId, (params == null ? "{}" : params.toString()) + "#" + value);
    }

    public static synchronized void startPage(String page)
    {
        pageStarts.put(page, System.currentTimeMillis());
    }

    public static synchronized void endPage(String page)
    {
        // The start is removed, so a second endPage without a new startPage stores nothing.
        Long start = pageStarts.remove(page);
        if (start != null)
            store("Page." + page, String.valueOf(System.currentTimeMillis() - start));
    }

    public static synchronized void resume(Context ctx)
    {
        resumeTime = System.currentTimeMillis();
    }

    public static synchronized void pause(Context ctx)
    {
        // For example, a resume at 1000 ms and a pause at 4000 ms store "3000" under "Session."
        // plus the activity's class name.
        if (resumeTime != -1)
            store("Session." + ctx.getClass().getSimpleName(), String.valueOf(System.currentTimeMillis() - resumeTime));
        resumeTime = -1;
    }
}
