package com.dalrovik.harmonize;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by a local file path or an http(s) URL.
 */
final class TrackInfoTask extends InfoLoadTask.TagTask<String> {

    TrackInfoTask(InfoLoadTaskListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, String path) {
        // The retriever reads a URL only through the overload taking request headers
        if (path.startsWith("http://") || path.startsWith("https://"))
            retriever.setDataSource(path, new HashMap<String, String>());
        else
            retriever.setDataSource(path);
    }
}
