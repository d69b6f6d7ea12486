package com.ixlerel.dev14664.app746455;

import android.os.AsyncTask;

/**
 * A task the track-info dialog runs: it works off the main thread, reports on it, and reports
 * nothing once cancelled.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
