/*
 * Adds the path of every natvis-typed file found through the file type index in the project's all
 * scope to the list that NatvisFileProvider fills.
 */
package com.jetbrains.cidr.execution.debugger.formatters.natvis

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.FileTypeIndex
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.SlowOperations
import com.intellij.util.ThrowableRunnable
import com.jetbrains.cidr.execution.debugger.CidrDebugProcess

class ProjectModelNatvisFileProvider : NatvisFileProvider {

  override fun populate(debugProcess: CidrDebugProcess, fileList: MutableList<String>) {
    val project = debugProcess.project
    // The index walk is allowed to run as a slow operation wherever populate is called.
    SlowOperations.allowSlowOperations(ThrowableRunnable {
      FileTypeIndex.processFiles(NatVisFileType.INSTANCE, { file: VirtualFile ->
        fileList.add(file.path)
        // Returning true keeps the walk going, so every match is added.
        true
      }, GlobalSearchScope.allScope(project))
    })
  }
}
