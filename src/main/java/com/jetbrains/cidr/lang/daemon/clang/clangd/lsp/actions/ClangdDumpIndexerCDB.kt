/*
 * Once the compilation database is ready, it is paired with the macro files, packed into an
 * in-memory zip and written to a location the user picks; cancelling the save dialog skips
 * building the archive.
 */
package com.jetbrains.cidr.lang.daemon.clang.clangd.lsp.actions

import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.OSAgnosticPathUtil
import com.intellij.util.io.Compressor
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.charset.StandardCharsets

class ClangdDumpIndexerCDB: ClangdIndexerCDB() {
  override fun onCDBReady(project: Project, jsonCDB: String, macros2File: Map<String, String>) {
    val file2Content = mutableMapOf<String, String>()
    file2Content["compile_commands.json"] = jsonCDB
    // Macro entries are keyed by file name, so a repeated name, including "compile_commands.json",
    // replaces the earlier content.
    macros2File.forEach{(macro, fileName) ->
      file2Content[fileName] = macro
    }
    getSavePath(project)?.let {
      val zipBytes = makeZipArchive(file2Content)
      FileUtil.writeToFile(it, zipBytes)
    }
  }

  private fun makeZipArchive(file2Content: Map<String, String>): ByteArray {
    val baos = ByteArrayOutputStream()
    // The bytes are read only after use closes the archive, so the zip is finished before
    // toByteArray.
    Compressor.Zip(baos).use{zip ->
      file2Content.forEach{(fileName, content) ->
        zip.addFile(fileName.convertWindowsPath(), content.toByteArray(StandardCharsets.UTF_8))
      }
    }
    return baos.toByteArray()
  }

  // unix-dependent operation
  private fun String.convertWindowsPath(): String {
    // Drive-letter paths become rooted entries, e.g. "C:/src/a.h" gives "/drive_C/src/a.h"; other
    // names pass through unchanged.
    return if (OSAgnosticPathUtil.startsWithWindowsDrive(this))
      "/drive_" + this[0] + substring(2)
    else this
  }

  private fun getSavePath(project: Project): File? {
    val descriptor = FileSaverDescriptor("Save CDB", "Save CDB")
    return FileChooserFactory
      .getInstance().createSaveFileDialog(descriptor, project)
      .save("compile_commands.zip")?.file
  }
}
