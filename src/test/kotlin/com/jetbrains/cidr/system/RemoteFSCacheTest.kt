/*
 * Checks that RemoteFSCache copies host paths into its cache folder only once, maps project paths
 * through the path mapper instead of downloading them, and leaves paths the host lacks unchanged.
 * CopyingDownloader plays the host by copying local paths. PathMapperWithRemoteFSCacheLookup turns
 * cached copies back into host paths.
 */
package com.jetbrains.cidr.system

import com.intellij.util.PathMappingSettings
import com.intellij.util.PathMappingSettings.PathMapping
import com.jetbrains.cidr.system.downloading.Downloader
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class RemoteFSCacheTest {
  /** Plays the host: its "remote" paths are paths of this machine, copied below the local root as the host's downloads lay them out. */
  private class CopyingDownloader : Downloader() {
    /**
     * Records every remote path requested, in order, so the test can count downloads.
     */
    val downloads = mutableListOf<String>()

    override fun downloadFile(remotePath: String, localRoot: String): Path? {
      downloads += remotePath
      val target = Path.of(localRoot, RemoteUtil.suggestLocalPathName(remotePath))
      // Files.walk yields a directory before its contents, so each parent exists before a file is
      // copied into it.
      Files.walk(Path.of(remotePath)).use { paths ->
        paths.forEach { source ->
          val destination = target.resolve(Path.of(remotePath).relativize(source).toString())
          if (Files.isDirectory(source)) Files.createDirectories(destination)
          else Files.copy(source, destination)
        }
      }
      return target
    }

    override fun downloadFolderWithResolvedSymlinks(remotePath: String, localRoot: String): Path? = downloadFile(remotePath, localRoot)
  }

  @Test
  fun cachesHostPathsOnceAndMapsTheCopiesBack(@TempDir dir: Path) {
    val include = Files.createDirectories(dir.resolve("host/usr/include"))
    Files.writeString(include.resolve("stdio.h"), "int printf(const char*, ...);")
    val project = dir.resolve("project").toString()
    val mapper = PathMappingSettings(listOf(PathMapping(project, "/home/u/project")))
    val downloader = CopyingDownloader()
    val cacheDir = dir.resolve("cache").toFile()
    val cache = RemoteFSCache(cacheDir, mapper, downloader, LocalHost.INSTANCE)
    val missing = dir.resolve("host/opt/none").toString()

    // The three results keep the input order: the downloaded include folder, the mapped project
    // file, and the missing path.
    val (cachedInclude, source, notThere) = cache.resolveAndCache(listOf(include.toString(), "/home/u/project/main.cpp", missing))
    assertEquals("$project/main.cpp", source, "the project's own files are mapped, not downloaded")
    assertEquals(missing, notThere, "a path the host lacks stays as given")
    assertTrue(cachedInclude.startsWith(cacheDir.path))
    assertTrue(Files.exists(Path.of(cachedInclude, "stdio.h")))
    assertEquals(listOf(include.toString()), downloader.downloads)

    // The second request is served from the cache without another download.
    assertEquals(listOf(cachedInclude), cache.resolveAndCache(listOf(include.toString())))
    assertEquals(1, downloader.downloads.size, "found in the cache the second time")

    val lookup = PathMapperWithRemoteFSCacheLookup(mapper, cache)
    // A path inside the cache maps back to its host path, and a project path goes through the
    // mapper.
    assertEquals("$include/stdio.h", lookup.convertToRemote("$cachedInclude/stdio.h"))
    assertEquals("/home/u/project/a.cpp", lookup.convertToRemote("$project/a.cpp"))

    cache.markInvalidated()
    // markInvalidated carries over to a new RemoteFSCache on the same folder, which then downloads
    // again.
    assertEquals(listOf(cachedInclude), RemoteFSCache(cacheDir, mapper, downloader, LocalHost.INSTANCE).resolveAndCache(listOf(include.toString())))
    assertEquals(2, downloader.downloads.size, "an invalidated cache is downloaded again, also by a later run")
  }
}
