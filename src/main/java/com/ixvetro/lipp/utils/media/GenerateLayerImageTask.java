/*
 * Renders a View into the Lipp's layer image file, then resizes that file in place to the width
 * and height of the Lipp's quality, on a background thread. The resize runs only when rendering
 * succeeded, and the listener gets a single flag for both steps.
 */
package com.ixvetro.lipp.utils.media;

import android.os.AsyncTask;
import android.view.View;

import com.ixvetro.lipp.core.model.Lipp;
import com.ixvetro.lipp.utils.LippUtils;

public class GenerateLayerImageTask extends AsyncTask<Void, Void, Boolean> {

    private GenerateLayerImageListener listener;
    private View input;
    private Lipp lipp;

    public GenerateLayerImageTask(GenerateLayerImageListener listener, View input, Lipp lipp) {
        this.listener = listener;
        this.input = input;
        this.lipp = lipp;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Save the view to an image ...
        boolean proceed = LippUtils.Media.generateImageFromView(input, lipp.layerImage);
        if(proceed) {
            // ... then resize the image
            proceed = LippUtils.Media.resizeImage(lipp.layerImage, lipp.layerImage,
                    lipp.quality.width(), lipp.quality.height());
        }
        return proceed;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(listener != null)
            listener.onGenerateLayerImageEnd(success);
    }

    /******************************************************************************************
     * Listener stuff
     ******************************************************************************************/

    public interface GenerateLayerImageListener {
        void onGenerateLayerImageEnd(boolean success);
    }
}
