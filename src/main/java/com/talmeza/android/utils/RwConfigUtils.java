/*
 * Shows the current user's notification page in a dialog, or reports completion at once when there
 * is none. With no user, a non-positive noteId or an empty noteUrl, callback.onDismiss(null) runs
 * immediately. Otherwise the page loads uncached in a WebView and the callback runs when the
 * dialog is dismissed. Either way the callback runs once, and it must accept a null dialog.
 */
package com.talmeza.android.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import com.talmeza.android.RwApp;
import com.talmeza.android.data.RwTaskLogNote;
import com.talmeza.android.model.RwUser;

import java.util.Random;

public class RwConfigUtils {
    static final String TAG = "RwConfigUtils";

    public static void showNotification(Activity activity, DialogInterface.OnDismissListener callback) {
        RwUser user = RwApp.current.user;
        if (user == null) {
            callback.onDismiss(null);
            return;
        }

        int noteId = user.noteId;
        String noteUrl = user.noteUrl;
        if (noteId <= 0 || TextUtils.isEmpty(noteUrl)) { // no notification
            callback.onDismiss(null);
            return;
        }
        // random query parameter to bypass caching
        noteUrl += "?salt=" + new Random().nextLong();
        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
        // make web page
        WebView wv = new WebView(activity);
        // Turning off the cache and clearing it make the page load fresh each time.
        wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);;
        wv.clearCache(true);
        wv.loadUrl(noteUrl);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // keep navigation inside this web view
                view.loadUrl(url);
                return true;
            }
        });
        alert.setView(wv);
        alert.setNegativeButton("Close", (dialog, id) -> {
            dialog.dismiss();
        });
        // The callback is attached to the dialog, so it fires on Close and also on back or
        // outside-tap dismissal.
        alert.setOnDismissListener(callback);
        alert.show();
        // log the note
        RwTaskLogNote.logNote(noteId);
    }
}
