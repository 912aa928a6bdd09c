/*
 * Sleeps mInterval milliseconds on a background thread and publishes progress, which AsyncTask
 * delivers on the UI thread to the registered OnExecuteProgressUpdate. This repeats until the task
 * is cancelled, then mIsTerminate is set.
 */
package net.evravan.live_reporter_plus;

import android.os.AsyncTask;

public class ContinuouslyCounter extends AsyncTask<Void, Void, Void> {

    private boolean mIsTerminate = false;
    private static final int INTERVAL = 100;    //milli second
    private int mInterval = INTERVAL;
    private OnExecuteProgressUpdate mOnExecuteProgressUpdate = null;

    public ContinuouslyCounter() {
    }

    public void setOnExecuteProgressUpdate(OnExecuteProgressUpdate onExecuteProgressUpdate) {
        mOnExecuteProgressUpdate = onExecuteProgressUpdate;
    }

    /**
     * Milliseconds, read before each sleep, so a change takes effect on the next cycle.
     */
    public void setInterval(int interval)
    {
        mInterval = interval;
    }

    @Override
    protected Void doInBackground(Void... params) {
        while (!isCancelled()) {
            try {
                Thread.sleep(mInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            publishProgress((Void) null);
        }
        mIsTerminate = true;
        return null;
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        if (mOnExecuteProgressUpdate != null) {
            mOnExecuteProgressUpdate.onExecuteProgressUpdate();
        }
    }
}
