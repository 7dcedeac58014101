package com.jetbrains.cidr.execution;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.ProcessOutputTypes;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.Key;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A launched program's stdout and stderr go to two files (named pipes where the host has them, plain temp files
 * otherwise) whose paths are passed to the launcher; a reader thread per file passes what arrives to
 * onTextAvailable tagged as STDOUT or STDERR.
 */
public abstract class ProcessOutputReaders {
  private static final Logger LOG = Logger.getInstance(ProcessOutputReaders.class);

  private final Charset myCharset;
  private final File myDir;
  private final List<FileReader> myReaders = new ArrayList<>();
  private volatile boolean myClosed;

  public ProcessOutputReaders(@NotNull GeneralCommandLine commandLine, boolean useNamedPipes) throws ExecutionException {
    this(commandLine.getExePath(), commandLine.getCharset(), useNamedPipes);
  }

  public ProcessOutputReaders(@NotNull String name, @NotNull Charset charset, boolean useNamedPipes) throws ExecutionException {
    myCharset = charset;
    try {
      myDir = Files.createTempDirectory(new File(name).getName().replaceAll("\\W", "_") + "-output").toFile();
      myReaders.add(new FileReader(createFile("out", useNamedPipes), ProcessOutputTypes.STDOUT, useNamedPipes));
      myReaders.add(new FileReader(createFile("err", useNamedPipes), ProcessOutputTypes.STDERR, useNamedPipes));
    }
    catch (IOException e) {
      throw new ExecutionException("Cannot create output files: " + e.getMessage(), e);
    }
    for (FileReader reader : myReaders) {
      reader.start();
    }
  }

  private @NotNull File createFile(@NotNull String name, boolean namedPipe) throws IOException {
    File file = new File(myDir, name);
    if (namedPipe) {
      try {
        Process mkfifo = new ProcessBuilder("mkfifo", file.getPath()).redirectErrorStream(true).start();
        if (mkfifo.waitFor(10, TimeUnit.SECONDS) && mkfifo.exitValue() == 0) {
          return file;
        }
        mkfifo.destroy();
        throw new IOException("mkfifo failed for " + file);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new IOException(e);
      }
    }
    if (!file.createNewFile()) throw new IOException("Cannot create " + file);
    return file;
  }

  public @Nullable String getOutFileAbsolutePath() {
    return myReaders.isEmpty() ? null : myReaders.get(0).myFile.getAbsolutePath();
  }

  public @Nullable String getErrFileAbsolutePath() {
    return myReaders.size() < 2 ? null : myReaders.get(1).myFile.getAbsolutePath();
  }

  /**
   * Stops the readers once they have passed on what the files hold, then deletes the files.
   */
  public void close() {
    if (myClosed) return;
    myClosed = true;
    for (FileReader reader : myReaders) {
      reader.release();
    }
    for (FileReader reader : myReaders) {
      try {
        reader.join(TimeUnit.SECONDS.toMillis(5));
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
      reader.myFile.delete();
    }
    myDir.delete();
  }

  protected abstract void onTextAvailable(@NotNull String text, @NotNull Key type);

  private final class FileReader extends Thread {
    private final File myFile;
    private final Key myType;
    private final boolean myPipe;
    private volatile boolean myOpened;

    private FileReader(@NotNull File file, @NotNull Key type, boolean pipe) {
      super("ProcessOutputReaders " + file.getName());
      setDaemon(true);
      myFile = file;
      myType = type;
      myPipe = pipe;
    }

    /**
     * A reader still waiting for a writer on its pipe is let go by opening the pipe for writing once.
     */
    private void release() {
      if (myPipe && !myOpened) {
        try (FileOutputStream ignored = new FileOutputStream(myFile)) {
          // opening is enough
        }
        catch (IOException e) {
          LOG.debug(e);
        }
      }
    }

    @Override
    public void run() {
      char[] buffer = new char[8192];
      try (InputStream in = new FileInputStream(myFile); Reader reader = new InputStreamReader(in, myCharset)) {
        myOpened = true;
        while (true) {
          if (!myPipe && !reader.ready()) {
            if (myClosed) break;
            Thread.sleep(50);
            continue;
          }
          int n = reader.read(buffer);
          if (n < 0) {
            // a pipe ends when its writer closes it; a plain file only ends when the readers are closed
            if (myPipe || myClosed) break;
            Thread.sleep(50);
            continue;
          }
          if (n > 0) onTextAvailable(new String(buffer, 0, n), myType);
        }
      }
      catch (IOException e) {
        LOG.warn(e);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
      }
    }
  }
}
