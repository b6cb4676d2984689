package com.evsalix.harmonizenevergiveupjune;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread and reports whether it is gone.
 */
final class DeleteFileTask extends AsyncTask<String, Void, Boolean> {

  interface DeleteCallback {
    void onDeleted(boolean okay);
  }

  private final DeleteCallback callback;

  DeleteFileTask(DeleteCallback callback) {
    this.callback = callback;
  }

  @Override
  protected Boolean doInBackground(String... paths) {
    final File file = new File(paths[0]);
    return file.delete() || !file.exists();
  }

  @Override
  protected void onPostExecute(Boolean okay) {
    callback.onDeleted(okay);
  }
}
