/*
 * Accepts or rejects a Makefile target by the extension of its name. Names without an extension
 * pass, object-file extensions pass unless they are o or obj, and every other extension fails.
 */
package com.jetbrains.cidr.cpp.makefile.execution.run

import com.intellij.util.PathUtil
import com.jetbrains.cidr.cpp.makefile.execution.build.MakefileBuildTarget
import com.jetbrains.cidr.lang.OCFileTypeHelpers

internal object FileNameFilter : MkRunConfigurationManagerFilter() {

  private val objFileExtensions = setOf("o", "obj")

  override fun test(target: MakefileBuildTarget): Boolean {
    val extension = PathUtil.getFileExtension(target.name)
    if (extension == null || extension == "") return true
    // Example: main.o is rejected, and app.c fails below.
    if (OCFileTypeHelpers.objExtensions().contains(extension)) {
      if (objFileExtensions.contains(extension))
        return false
      return true
    }
    return false
  }
}
