/*
 * Reflection helpers for private framework fields. Click and touch listeners sit in View's
 * mListenerInfo, and the scroll listener field is on AbsListView. Every failure ends in null, so a
 * null result can mean either that no listener is set or that it could not be read.
 */
package com.dralatec.traceback.attribution;

import android.view.View;
import android.widget.AbsListView;

import java.lang.reflect.Field;

/**
 * Reads the listeners a view holds, which the framework offers no getters for.
 */
final class ViewListeners {

    private ViewListeners() {
    }

    static View.OnClickListener getClickListener(View view) {
        // The cast sits outside the try in getListenerInfoField, so a field of another type raises
        // ClassCastException here.
        return (View.OnClickListener) getListenerInfoField(view, "mOnClickListener");
    }

    static View.OnTouchListener getTouchListener(View view) {
        return (View.OnTouchListener) getListenerInfoField(view, "mOnTouchListener");
    }

    /**
     * @return AbsListView's scroll listener field, made accessible, or null if it isn't there.
     */
    static Field getScrollField() {
        // Returns the Field itself, not a listener, so it can be read or set on any AbsListView.
        // It is looked up again on every call.
        try {
            Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
            field.setAccessible(true);
            return field;
        } catch (Exception e) {
            return null;
        }
    }

    private static Object getListenerInfoField(View view, String name) {
        try {
            Field infoField = View.class.getDeclaredField("mListenerInfo");
            infoField.setAccessible(true);
            Object info = infoField.get(view);
            // A null ListenerInfo yields null without a report; only reflection failures are
            // reported.
            if (info == null) {
                return null;
            }
            // getDeclaredField searches only the runtime class of the info object, not its
            // superclasses.
            Field field = info.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(info);
        } catch (Exception e) {
            ErrorReporter.report("ViewListeners", "listener not readable: " + name, e, false);
            return null;
        }
    }
}
