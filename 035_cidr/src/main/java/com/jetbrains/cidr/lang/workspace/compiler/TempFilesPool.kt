package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.system.HostMachine
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

/**
 * Temporary source and response files the compilers are run on.
 */
interface TempFilesPool {
  @Throws(IOException::class)
  fun writeToTempFile(host: HostMachine, fileText: String, tmpDir: Path, prefix: String, suffix: String): Path

  fun delete(file: Path)

  fun clean()
}

/**
 * A pool that writes a new file for each request and deletes it when asked.
 */
open class BaseTempFilesPool : TempFilesPool {
  override fun writeToTempFile(host: HostMachine, fileText: String, tmpDir: Path, prefix: String, suffix: String): Path =
    createTempFile(fileText, tmpDir, prefix, suffix)

  override fun delete(file: Path) {
    Files.deleteIfExists(file)
  }

  override fun clean() {
  }

  companion object {
    @JvmStatic
    @Throws(IOException::class)
    fun createTempFile(fileText: String, tmpDir: Path, prefix: String, suffix: String): Path {
      Files.createDirectories(tmpDir)
      val file = Files.createTempFile(tmpDir, prefix, suffix)
      Files.writeString(file, fileText)
      return file
    }
  }
}
