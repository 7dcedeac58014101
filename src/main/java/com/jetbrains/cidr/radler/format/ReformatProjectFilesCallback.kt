package com.jetbrains.cidr.radler.format

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.cidr.lang.formatting.CidrProjectWizardFilesFormatter

/**
 * Goes on with a wizard's reformat once the backend's project model has changed its loaded state:
 * each source whose document is unchanged since the request (path to document and its stamp then)
 * goes to the backend formatter, and the other files are reformatted with the project's code style.
 */
class ReformatProjectFilesCallback(
  private val project: Project,
  private val sourceFilesToReformat: Map<String, Pair<Document, Long>>,
  private val formatter: RadProjectWizardFormatter,
  private val otherFiles: Set<VirtualFile>
) : (Boolean) -> Unit {
  override fun invoke(loaded: Boolean) {
    for ((path, documentAndStamp) in sourceFilesToReformat) {
      val (document, stamp) = documentAndStamp
      if (document.modificationStamp == stamp) {
        formatter.sendRequestToFormatSourceFile(document, path, project)
      }
    }
    if (otherFiles.isNotEmpty()) {
      CidrProjectWizardFilesFormatter().reformatProjectFiles(otherFiles.toList(), project)
    }
  }
}
