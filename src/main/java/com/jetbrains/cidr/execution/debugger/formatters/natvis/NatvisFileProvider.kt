package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

import java.io.File

interface NatvisFileProvider {
  fun populate(debugProcess: CidrDebugProcess, fileList: MutableList<String>)

  /** The natvis files this provider gives for [debugProcess]. */
  fun getNatvisPaths(debugProcess: CidrDebugProcess): List<String> = ArrayList<String>().also { populate(debugProcess, it) }

  companion object {
    val EP_NAME = ExtensionPointName.create<NatvisFileProvider>("cidr.debugger.formatters.natvis.provider")

    const val NATVIS_EXTENSION = "natvis"

    // The extension match is case-sensitive. listFiles gives null for a missing path or a
    // non-directory, which yields an empty list.
    fun listNatvisFilesInDirectory(
      directory: File
    ): List<File> = directory.listFiles { file -> file.extension == NATVIS_EXTENSION }?.asList() ?: emptyList()

    /** The natvis files of every registered provider, in extension order, each path once. */
    fun getNatvisPathsFromAllExtensions(debugProcess: CidrDebugProcess): List<String> =
      EP_NAME.extensionList.flatMap { it.getNatvisPaths(debugProcess) }.distinct()
  }
}
