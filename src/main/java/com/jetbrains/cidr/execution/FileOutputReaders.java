/*
 * Follows temporary stdout and stderr files with two readers and forwards their text, tagged with
 * the matching output type, to the subclass's onTextAvailable. init must run first: it stores the
 * encoding and creates both files, which getOutFile and getErrFile then expose so output can be
 * written into them. readFully drains both readers, and close stops them, waits for them, deletes
 * their files and empties the list. All three lock the reader list.
 */
package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.util.io.OutputReader;
import com.jetbrains.cidr.lang.OCLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Future;

import org.jetbrains.annotations.NotNull;

public abstract class FileOutputReaders {
  private Charset myEncoding;
  /**
   * A plain LinkedList guarded by synchronizing on itself in init, close and readFully.
   */
  private final List<MyOutputReader> myReaders = new LinkedList<MyOutputReader>();
  private File myOutFile;
  private File myErrFile;

  public void init(Charset encoding) throws ExecutionException {
    // Must be set before the readers below are built, since the MyOutputReader constructor decodes
    // with this encoding.
    myEncoding = encoding;
    try {
      // Temp files use the concrete subclass's simple name as prefix, with suffixes out and err.
      myOutFile = FileUtil.createTempFile(getClass().getSimpleName(), "out");
      myErrFile = FileUtil.createTempFile(getClass().getSimpleName(), "err");
      synchronized (myReaders) {
        myReaders.add(new MyOutputReader(myOutFile, ProcessOutputTypes.STDOUT));
        myReaders.add(new MyOutputReader(myErrFile, ProcessOutputTypes.STDERR));
      }
    } catch (IOException e) {
      throw new ExecutionException("Cannot create output file", e);
    }
  }

  public File getOutFile() {
    return myOutFile;
  }

  public File getErrFile() {
    return myErrFile;
  }

  /**
   * All readers are stopped before any wait, so both wind down together; files are deleted only
   * after the waits, and an interrupted wait is ignored so deletion still happens.
   */
  public void close() {
    synchronized (myReaders) {
      for (MyOutputReader each : myReaders) {
        each.stop();
      }
      for (MyOutputReader each : myReaders) {
        try {
          each.waitFor();
        }
        catch (InterruptedException ignore) {
        }
      }
      for (MyOutputReader each : myReaders) {
        FileUtil.delete(each.getFile());
      }
      // After clearing, a later close or readFully does nothing until init adds new readers.
      myReaders.clear();
    }
  }

  public void readFully() {
    synchronized (myReaders) {
      for (MyOutputReader each : myReaders) {
        try {
          each.readFully();
        }
        catch (InterruptedException e) {
          // An interruption is logged and the loop goes on to the next reader.
          OCLog.LOG.warn(e);
        }
      }
    }
  }

  protected abstract void onTextAvailable(@NotNull String text, @NotNull Key type);

  private class MyOutputReader extends OutputReader {
    private final File myFile;
    private final Key myType;

    private MyOutputReader(@NotNull File file, @NotNull Key type) throws IOException {
      // The stream is opened here, so the file must already exist, which init ensures by creating
      // it first.
      super(new InputStreamReader(new FileInputStream(file), myEncoding));
      myFile = file;
      myType = type;
    }

    public File getFile() {
      return myFile;
    }

    @Override
    protected void onTextAvailable(@NotNull String text) {
      FileOutputReaders.this.onTextAvailable(text, myType);
    }

    @Override
    protected Future<?> executeOnPooledThread(Runnable runnable) {
      // Reading runs on the application's pooled threads.
      return ApplicationManager.getApplication().executeOnPooledThread(runnable);
    }
  }
}
