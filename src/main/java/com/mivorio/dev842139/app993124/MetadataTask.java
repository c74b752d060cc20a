package com.mivorio.dev842139.app993124;

import android.os.AsyncTask;

/**
 * A lookup of a track's info off the main thread, which a screen cancels when its dialog goes.
 * @param <Source> where the info is read from.
 * @param <Info> what is found.
 */
abstract class MetadataTask<Source, Info> extends AsyncTask<Source, Void, Info> {
}
