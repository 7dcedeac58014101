/*
 * Checks the highlighter that reports a file none of whose resolve contexts is loaded. Stub
 * managers are registered on the manager extension point. If no registered manager is ready,
 * annotate returns null. Otherwise the ready manager's context with the highest priority is
 * chosen: its description, or a generic message when it has none, annotates the file's whole text
 * range, and its load actions become the quick fixes. The PsiFile is a dynamic proxy that answers
 * only three methods.
 */
package com.jetbrains.cidr.lang.workspace

import com.intellij.codeInsight.intention.IntentionAction
import com.intellij.codeInsight.intention.PriorityAction
import com.intellij.idea.startApplication
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.lang.OCBundle
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class OCUnloadedResolveContextsHighlighterTest {
  /**
   * An intention action that only carries a name, so quick fixes can be told apart by their text;
   * invoking it does nothing.
   */
  private class Load(private val name: String) : IntentionAction {
    override fun getText() = name
    override fun getFamilyName() = name
    override fun isAvailable(project: Project, editor: Editor?, file: PsiFile?) = true
    override fun invoke(project: Project, editor: Editor?, file: PsiFile?) {}
    override fun startInWriteAction() = false
  }

  /**
   * An unloaded context with a fixed priority and an optional description; its one load action is
   * named "Load " plus the display name, and contexts compare by display name.
   */
  private data class Context(override val displayName: String, private val prio: PriorityAction.Priority,
                             private val description: String?) : OCUnloadedResolveContext {
    override fun getPriority() = prio
    override fun getUnloadedDescription(project: Project) = description
    override fun getLoadIntentionActions(project: Project) = listOf<IntentionAction>(Load("Load $displayName"))
    override fun compareTo(other: OCUnloadedResolveContext) = displayName.compareTo(other.displayName)
  }

  /**
   * A manager with fixed readiness that returns the same contexts for the whole project and for
   * any file.
   */
  private class Manager(private val ready: Boolean, private val contexts: List<OCUnloadedResolveContext>) : OCUnloadedResolveContextsManager {
    override fun isReady(project: Project) = ready
    override fun getAllUnloadedContexts(project: Project) = contexts
    override fun getAllUnloadedContextsForFile(project: Project, sourceFile: VirtualFile) = contexts
  }

  /**
   * Resetting the extension area both before and after each test keeps one test's registrations
   * from reaching another.
   */
  @BeforeEach
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun `a file of no loaded configuration is reported with the first context by priority`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val file = VfsUtil.findFile(Files.writeString(dir.resolve("a.c"), "int x;\n"), true)!!
    // Every other PsiFile method returns null; for a method with a primitive return type, the
    // proxy would then throw on unboxing, so the highlighter may call only these three.
    val psi = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      when (m.name) { "getProject" -> project; "getVirtualFile" -> file; "getTextRange" -> TextRange(0, 7); else -> null }
    } as PsiFile
    val highlighter = OCUnloadedResolveContextsHighlighter()
    val area = ExtensionsAreaImpl.getInstance()

    // No manager ready: nothing to report.
    area.registerExtension(OCUnloadedResolveContextsManager.EP_NAME.name, Manager(false, listOf(Context("Hidden", PriorityAction.Priority.TOP, "hidden"))))
    assertNull(highlighter.annotate(project, psi, EmptyProgressIndicator()))

    // The unready manager stays registered, yet its TOP "Hidden" context does not win: only the
    // ready manager's contexts are taken.
    area.registerExtension(OCUnloadedResolveContextsManager.EP_NAME.name, Manager(true, listOf(
      Context("Release", PriorityAction.Priority.LOW, "release"), Context("Debug", PriorityAction.Priority.HIGH, null))))
    val info = highlighter.annotate(project, psi, EmptyProgressIndicator())!!
    // The HIGH context wins; it has no description, so the generic message is shown.
    assertEquals(OCBundle.message("inspections.fileChecks.allContextsUnloaded"), info.description)
    // The range matches the proxy's getTextRange, 7 being the length of "int x;\n".
    assertEquals(TextRange(0, 7), TextRange(info.startOffset, info.endOffset))
    // Only the winning context's load action is offered; Release's is not.
    assertEquals(listOf("Load Debug"), info.quickFixActionRanges!!.map { it.first.action.text })
  }
}
