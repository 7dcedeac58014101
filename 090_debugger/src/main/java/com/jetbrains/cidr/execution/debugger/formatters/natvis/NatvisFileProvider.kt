package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.extensions.ExtensionPointName
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

import java.io.File

interface NatvisFileProvider {
  fun populate(debugProcess: CidrDebugProcess, fileList: MutableList<String>)

  companion object {
    val EP_NAME = ExtensionPointName.create<NatvisFileProvider>("cidr.debugger.formatters.natvis.provider")

    const val NATVIS_EXTENSION = "natvis"

    // The extension match is case-sensitive. listFiles gives null for a missing path or a
    // non-directory, which yields an empty list.
    fun listNatvisFilesInDirectory(
      directory: File
    ): List<File> = directory.listFiles { file -> file.extension == NATVIS_EXTENSION }?.asList() ?: emptyList()
  }
}
