package com.intellij.profiler.clion.perf

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Computable
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.psi.NavigatablePsiElement
import com.intellij.psi.PsiDocumentManager
import com.intellij.psi.PsiManager
import com.intellij.psi.util.PsiTreeUtil

/**
 * A function of a perf call tree. Calls of one function in one binary are equal, so the tree sums
 * them; its source position is looked up in the navigation map when asked, because perf reports
 * positions in a second pass.
 */
class NavigatableNativeCall(
  val binaryName: String,
  val functionName: String,
  private val navigationMap: PerfNavigationMap,
  private val navigatableClass: Class<out NavigatablePsiElement>
) : BaseCallStackElement() {
  override fun fullName(): String = "$binaryName!$functionName"

  fun methodWithClassOrFunction(): String = functionName

  override fun isNavigatable(): Boolean = navigationMap.getNavigationData(binaryName, functionName) != null

  /**
   * The innermost element of the navigatable class around the start of the recorded line; empty when
   * the position, the file or such an element is missing.
   */
  override fun calcNavigatables(project: Project): Array<NavigatablePsiElement> {
    val data = navigationMap.getNavigationData(binaryName, functionName) ?: return emptyArray()
    val file = LocalFileSystem.getInstance().findFileByPath(data.file) ?: return emptyArray()
    val element: NavigatablePsiElement? = ApplicationManager.getApplication().runReadAction(Computable<NavigatablePsiElement?> {
      val psiFile = PsiManager.getInstance(project).findFile(file) ?: return@Computable null
      val document = PsiDocumentManager.getInstance(project).getDocument(psiFile) ?: return@Computable null
      if (data.line !in 0 until document.lineCount) return@Computable null
      PsiTreeUtil.getParentOfType(psiFile.findElementAt(document.getLineStartOffset(data.line)), navigatableClass, false)
    })
    return if (element != null) arrayOf(element) else emptyArray()
  }

  override fun equals(other: Any?): Boolean =
    other is NavigatableNativeCall && other.binaryName == binaryName && other.functionName == functionName

  override fun hashCode(): Int = 31 * binaryName.hashCode() + functionName.hashCode()
}
