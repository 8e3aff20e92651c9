package com.garvalio.rayvan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * What the track-info screens share: the audio file of the starting intent (a file: URI or a
 * path) is loaded while dialog 3 shows progress; dialog 2 shows the text the screen puts together
 * from its track fields.
 */
abstract class TrackInfoActivity extends Activity {

    /** Dialog 2's text. */
    private CharSequence infoText;

    /** The screen's own load callback for the item. */
    abstract AudioLoader.AudioCallback loadCallback(AudioItem item);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri file = getIntent().getData();
        AudioItem item = new AudioItem(file.getLastPathSegment(), file.getPath(), "", "");
        showDialog(3);
        AudioLoader.load(item, loadCallback(item));
    }

    /** On the main thread: failed if the item could not be read, else the info or its fallback. */
    final void showResult(LoadResult result, Runnable failed, Runnable noInfo, InfoCallback info) {
        if (!result.read) {
            failed.run();
        } else if (result.trackInfo == null) {
            noInfo.run();
        } else {
            info.onTrackInfo(result.trackInfo);
        }
    }

    final void clearInfoText() {
        infoText = null;
    }

    /** Dialog 2's text: a line for each label (a string id) and its value, blank values left out. */
    final void setInfoText(Object... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < labelsAndValues.length; i += 2) {
            String value = (String) labelsAndValues[i + 1];
            if (!TextUtils.isEmpty(value)) {
                if (text.length() > 0) {
                    text.append('\n');
                }
                text.append(getString((Integer) labelsAndValues[i])).append(": ").append(value);
            }
        }
        infoText = text;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            return progress;
        }
        if (id == 2) {
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null).create();
        }
        return super.onCreateDialog(id);
    }
}
