/*
 * Writes text to temp files, handing back one shared file for each distinct text and host pair,
 * keyed by an MD5 of both. When callers race, one file wins in the map and the others are deleted
 * at once. Since delete does nothing, files persist until clean, which empties the map and deletes
 * the files on a pooled thread.
 */
package com.jetbrains.cidr.lang.workspace.compiler;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.io.DigestUtil;
import com.intellij.util.io.PathKt;
import com.jetbrains.cidr.system.HostMachine;

import java.io.IOException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import kotlin.text.Charsets;

import org.jetbrains.annotations.NotNull;

// Pool of temp files that reuses one file per distinct content and host;
// files are only removed on clean()
public class CachedTempFilesPool implements TempFilesPool {

  /**
   * Maps the hex MD5 of text plus host id to its file; tmpDir, prefix and suffix are not part of
   * the key.
   */
  @NotNull private final ConcurrentMap<String, Path> myTempFileCache = new ConcurrentHashMap<>();

  @Override
  public @NotNull Path writeToTempFile(
    @NotNull HostMachine host,
    @NotNull String fileText,
    @NotNull Path tmpDir,
    @NotNull String prefix,
    @NotNull String suffix) throws IOException {

    return getOrCreateTempFile(host, fileText, tmpDir, prefix, suffix);
  }

  /**
   * A returned path may be shared by several callers, so removing it here could break the others.
   */
  @Override
  public void delete(@NotNull Path file) {
    // do nothing
  }

  private @NotNull Path getOrCreateTempFile(@NotNull HostMachine host,
                                            @NotNull String fileText,
                                            @NotNull Path tmpDir,
                                            @NotNull String prefix,
                                            @NotNull String suffix) throws IOException {
    final MessageDigest digest = DigestUtil.md5();
    digest.update(fileText.getBytes(Charsets.UTF_8));
    digest.update(host.getHostId().getBytes(Charsets.UTF_8));

    final String key = StringUtil.toHexString(digest.digest());
    // Fast path: an identical text and host pair reuses the cached file without writing.
    final Path result = myTempFileCache.get(key);
    if (result != null) return result;

    final Path tempFile = BaseTempFilesPool.createTempFile(fileText, tmpDir, prefix, suffix);
    // Only one racing caller's file gets stored; a loser deletes its own copy and returns the
    // stored one.
    final Path prevValue = myTempFileCache.putIfAbsent(key, tempFile);
    if (prevValue == null) return tempFile;

    PathKt.delete(tempFile);
    return prevValue;
  }

  @Override
  public void clean() {
    // Copying before clearing lets calls made after clear create fresh files while the old ones
    // are deleted off the calling thread.
    final Collection<Path> files = new ArrayList<>(myTempFileCache.values());
    myTempFileCache.clear();

    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      for (Path value : files) {
        PathKt.delete(value);
      }
    });
  }
}
