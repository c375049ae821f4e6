package com.dalrovik.harmonize;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Base of the screen's track info tasks; the screen keeps the running one so it can cancel it.
 * TrackInfoTask and AssetInfoTask read a track's tags (TagTask), LiveInfoTask reads a stream
 * server's status page. Each answers its listener on the main thread, and a cancelled task does
 * not answer at all.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads a track's tags with the platform's MediaMetadataRetriever and answers an
     * InfoLoadTaskListener: the tags, or parseError when the source can't be read.
     */
    abstract static class TagTask<Params> extends InfoLoadTask<Params, String[]> {

        // The retriever's keys in the order onTrackInfo takes them. The retriever has no key for
        // a description or a stream title, so those are answered as null.
        private static final int[] KEYS = {
                MediaMetadataRetriever.METADATA_KEY_TITLE,
                MediaMetadataRetriever.METADATA_KEY_ALBUM,
                MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_DATE,
                MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER };

        private final InfoLoadTaskListener listener;

        TagTask(InfoLoadTaskListener listener) {
            this.listener = listener;
        }

        // Gives the source to the retriever; throws when it can't be opened
        abstract void setDataSource(MediaMetadataRetriever retriever, Params source) throws IOException;

        @Override
        protected String[] doInBackground(Params... sources) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, sources[0]);
                String[] tags = new String[KEYS.length];
                for (int i = 0; i < KEYS.length; i++)
                    tags[i] = retriever.extractMetadata(KEYS[i]);
                return tags;
            }
            catch (IOException | RuntimeException e) {
                // Unreadable: a missing file, an unknown format or a network error
                return null;
            }
            finally {
                try {
                    retriever.release();
                }
                catch (IOException e) {
                    // Nothing is left to free
                }
            }
        }

        @Override
        protected void onPostExecute(String[] tags) {
            if (tags == null)
                listener.onTrackInfo(null, null, null, null, null, null, null, true);
            else
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3], tags[4], null, null, false);
        }
    }
}
