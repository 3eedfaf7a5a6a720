/*
 * Applies the voice effect of the filter stored for voiceKey to that voice's original file,
 * writing the modified file on a background thread. The previous modified file is removed first.
 * Success requires applyEffect to return the FMOD process-ok string, and any exception counts as
 * failure. The listener gets voiceKey back, so it can tell which voice finished.
 */
package com.ixvetro.lipp.utils.media;

import android.os.AsyncTask;

import com.ixvetro.lipp.core.model.Lipp;
import com.qualavel.android.FMODAPI;

public class FilterLippTask extends AsyncTask<Void, Void, Boolean> {

    private FilterLippListener listener;
    private Lipp lipp;
    private final int voiceKey;
  
    public FilterLippTask(FilterLippListener listener, Lipp lipp, int voiceKey) {
        this.listener = listener;
        this.lipp = lipp;
        this.voiceKey = voiceKey;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        boolean success = false;
        // Remove the previous filtered file ...
        lipp.deleteModifiedVoiceFile(voiceKey);
        try {
            // The effect reads the original voice path and writes to the modified voice path.
            String result = lipp.getLippFilter(voiceKey).effect.applyEffect(lipp.getOriginalVoiceFile(voiceKey).getPath(), lipp.getModifiedVoiceFile(voiceKey).getPath());
            success = FMODAPI.RESULT_PROCESS_OK.equals(result);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(listener != null)
            listener.onFilterLippEnd(voiceKey, success);
    }

    /******************************************************************************************
     * Listener stuff
     ******************************************************************************************/

    public interface FilterLippListener {
        void onFilterLippEnd(int voiceKey, boolean success);
    }
}
