/*
 * Deprecated set of hooks around a view click (before, override, after and a button click), a
 * dialog factory for an activity, a dialog-change flag and a generic execute over an argument
 * array.
 */
package com.dornetor.sdk.base.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;

/**
 * dornetor sdk library interface.
 */
@Deprecated
public interface LibraryInterface {
    void beforeOnclick(View view, Context context);
    boolean overrideOnclick(View view);
    Dialog getDialog(Activity act);
    void afterOnclick(View view, Context context);
    boolean changeDialog();
    void buttonOnClick(View view, Context context);
    void dynamicExecute(Object[] params);
}
