/*
 * Abstract source of a video for a Lipp: an id, optional thumbnail and a local file per quality,
 * which Lipp.setLippable copies into its session folder.
 */
package com.ixvetro.lipp.core.model;

import android.content.Context;

import java.io.File;
import java.io.Serializable;

public abstract class Lippable implements Serializable
{
    private static final long serialVersionUID = -5793296699173224016L;

    public abstract String getId();

    public abstract boolean hasThumbnail();

    public abstract String getThumbnail();

    public abstract File getLocalVideoForQuality(Context context, QualitableCloudObject.Quality quality);
}
