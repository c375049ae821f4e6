package com.dalrovik.harmonize;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track from the descriptor the screen opened; the descriptor is
 * closed once read.
 */
final class AssetInfoTask extends InfoLoadTask.TagTask<AssetFileDescriptor> {

    AssetInfoTask(InfoLoadTaskListener listener) {
        super(listener);
    }

    @Override
    void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor asset) throws IOException {
        try {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        }
        finally {
            asset.close();
        }
    }
}
