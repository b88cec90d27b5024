/*
 * Downloads one image per task. Each task has an id, and a higher id means a newer request. When
 * the download finishes, the image is shown through SwipeRewind only if this task is not older
 * than the image id SwipeRewind currently holds. Then older tasks are taken from the shared deque
 * and cancelled. The input stream is closed on every exit path and when the task is cancelled, so
 * an abandoned download does not keep its connection open.
 */
package com.priletra.tvoyotv.mobiletv.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.priletra.tvoyotv.mobiletv.helpers.SwipeRewind;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;

public class SwipeRewindAsyncTask extends AsyncTask<String, Void, Bitmap> {
    private int id;
    private SwipeRewind swipeRewind;
    private InputStream inputStream;
    private ArrayDeque<SwipeRewindAsyncTask> tasks;

    public SwipeRewindAsyncTask(int id, long time, SwipeRewind swipeRewind, ArrayDeque<SwipeRewindAsyncTask> tasks) {
        this.id = id;
        this.swipeRewind = swipeRewind;
        this.tasks = tasks;
    }

    public void closeInputStream() {
        try {
            if (inputStream != null)
                inputStream.close();
        } catch (Exception e) {
        } finally {
            inputStream = null;
        }
    }

    @Override
    protected Bitmap doInBackground(String... params) {
        Bitmap result = null;

        try {
            // Cancellation is checked before and after each blocking step so a cancelled task
            // stops early.
            if (isCancelled()) {
                return result;
            }

            String url = params[0];
            inputStream = (InputStream) new URL(url).getContent();

            if (isCancelled()) {
                closeInputStream();
                return result;
            }

            result = BitmapFactory.decodeStream(inputStream);

            // A cancelled task returns null; AsyncTask then calls onCancelled instead of
            // onPostExecute.
            if (isCancelled()) {
                return null;
            }

            return result;
        } catch (Exception e) {
        } finally {
            closeInputStream();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        super.onPostExecute(result);
        int imageId = swipeRewind.getImageId();
        // Stale results are dropped. Example: imageId 5 and id 3 means nothing is shown.
        if (id < imageId) {
            return;
        }

        if (result == null) {
            return;
        }

        swipeRewind.setAndShowImage(result);

        // cancel the pending older requests up to this one
        for (int i = imageId+1; i <= id; i++) {
            // The loop polls id - imageId tasks from the head of the deque. Example: imageId 2 and
            // id 5 poll three tasks. imageId is read before setAndShowImage.
            SwipeRewindAsyncTask olderTask = tasks.poll();
            if (olderTask != null) {
                olderTask.cancel(true);
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        // Closes the stream the background download is reading from.
        closeInputStream();
    }
}
