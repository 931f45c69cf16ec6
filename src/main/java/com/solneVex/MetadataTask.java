package com.solneVex;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups the pages hold (and cancel) while the progress dialog is up.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {
}
