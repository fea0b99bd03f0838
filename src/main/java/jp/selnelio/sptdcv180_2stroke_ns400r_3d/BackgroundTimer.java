package jp.selnelio.sptdcv180_2stroke_ns400r_3d;

import android.os.AsyncTask;

/**
 * One-shot timer: execute(delay) waits delay milliseconds off the main thread, then calls the
 * listener on the main thread. A timer cancelled before then never calls it.
 */
public class BackgroundTimer extends AsyncTask<Integer, Void, Void> {

    public interface onTimerListener {
        void onTimer();
    }

    private onTimerListener listener;
    private long StartTime;

    public void setonTimerListener(onTimerListener l) {
        listener = l;
    }

    @Override
    protected void onPreExecute() {
        // execute() runs on the caller's thread, so the delay counts from the call
        StartTime = System.currentTimeMillis();
    }

    @Override
    protected Void doInBackground(Integer... delay) {
        // execute() runs the timers one after another, so only the rest of the delay is waited
        long rest = StartTime + delay[0] - System.currentTimeMillis();
        // A timer that waited its turn past its delay skips the sleep and fires at once.
        if (rest > 0) {
            // Interruption only cuts the sleep short; AsyncTask does not call onPostExecute for a
            // cancelled task.
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
                // cancel(true)
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (listener != null) listener.onTimer();
    }
}
