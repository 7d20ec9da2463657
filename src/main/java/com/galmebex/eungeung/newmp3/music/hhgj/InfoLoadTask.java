package com.galmebex.eungeung.newmp3.music.hhgj;

import android.os.AsyncTask;

/**
 * A track-info lookup running in the background; the screens keep the running one to cancel it.
 * Its result reaches the listener on the main thread, and a cancelled task delivers none.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
