/*
 * Strategy for running an AsyncTask with typed parameters; each implementation picks how it runs.
 */
package com.lordavo.guide.qrscanner.qrcode.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {

  <T> void execute(AsyncTask<T,?,?> task, T... args);

}
