/*
 * Checks project-editing actions against a small pbxproj model. a.m is in target One only, b.m is
 * in both One and Two through separate build files, and both sit under the group Sources. load
 * writes that text, creates the Sources folder, opens a project and parses the model, while ref
 * and targetNames look references up by path and read their target names. The tests cover how
 * targets are collected and when the change-target action is enabled, moving a file between
 * targets, and creating a group with a folder from selected files. They also cover the copy checks
 * and a deep copy with a chosen target.
 */
package com.jetbrains.cidr.actions

import com.intellij.ide.IdeView
import com.intellij.idea.startApplication
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.LangDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.Pair
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.cidr.AppCodeDataKeys
import com.jetbrains.cidr.lang.refactoring.AppCodeCopyFilesHandlerDelegate
import com.jetbrains.cidr.xcode.model.PBXGroup
import com.jetbrains.cidr.xcode.model.PBXProjectFile
import com.jetbrains.cidr.xcode.model.PBXProjectFileManipulator
import com.jetbrains.cidr.xcode.model.PBXReference
import com.jetbrains.cidr.xcode.model.PBXTarget
import com.jetbrains.cidr.xcode.model.PbxGroupPsiElement
import com.jetbrains.cidr.xcode.model.ProjectFilesChanges
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class XcodeProjectActionsTest {
  /**
   * Build files BA1 and BB1 put a.m and b.m in phase S1 of target One, and BB2 puts b.m alone in
   * phase S2 of target Two. So a.m belongs to One and b.m belongs to both.
   */
  private val text = """
    // !${'$'}*UTF8*${'$'}!
    {
      archiveVersion = 1;
      objectVersion = 46;
      objects = {
        FA /* a.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = a.m; sourceTree = "<group>"; };
        FB /* b.m */ = {isa = PBXFileReference; lastKnownFileType = sourcecode.c.objc; path = b.m; sourceTree = "<group>"; };
        BA1 = {isa = PBXBuildFile; fileRef = FA; };
        BB1 = {isa = PBXBuildFile; fileRef = FB; };
        BB2 = {isa = PBXBuildFile; fileRef = FB; };
        S1 = {isa = PBXSourcesBuildPhase; files = ( BA1, BB1, ); };
        S2 = {isa = PBXSourcesBuildPhase; files = ( BB2, ); };
        T1 = {isa = PBXNativeTarget; buildPhases = ( S1, ); name = One; productType = "com.apple.product-type.tool"; };
        T2 = {isa = PBXNativeTarget; buildPhases = ( S2, ); name = Two; productType = "com.apple.product-type.tool"; };
        G0 = {isa = PBXGroup; children = ( G1, ); sourceTree = "<group>"; };
        G1 /* Sources */ = {isa = PBXGroup; children = ( FA, FB, ); path = Sources; sourceTree = "<group>"; };
        R1 /* Project object */ = {isa = PBXProject; mainGroup = G0; targets = ( T1, T2, ); };
      };
      rootObject = R1;
    }
  """.trimIndent()

  /**
   * Shared setup. Each test passes its own temp dir, so every test parses a fresh model.
   */
  private fun load(dir: Path): PBXProjectFile {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    val pbxproj = dir.resolve("App.xcodeproj/project.pbxproj")
    Files.createDirectories(pbxproj.parent)
    // The Sources folder is created on disk because the group test makes a subfolder inside it.
    Files.createDirectories(dir.resolve("Sources"))
    Files.writeString(pbxproj, text)
    val fs = LocalFileSystem.getInstance()
    val file = PBXProjectFile(project, fs.refreshAndFindFileByPath(dir.toString())!!, fs.refreshAndFindFileByPath(pbxproj.toString())!!)
    file.load(ProjectFilesChanges())
    return file
  }

  /**
   * The first reference with exactly that path. first throws if there is none.
   */
  private fun PBXProjectFile.ref(path: String): PBXReference = allReferences.first { it.path == path }
  /**
   * Unnamed targets are dropped and names are sorted, so comparisons do not depend on model order.
   */
  private fun targetNames(ref: PBXReference) = ref.findTargets(PBXTarget::class.java).mapNotNull { it.name }.sorted()

  @Test
  fun `manage targets works on files only, and moves each file between targets`(@TempDir dir: Path) {
    val file = load(dir)
    val a = file.ref("a.m")
    val b = file.ref("b.m")
    val initial = mutableListOf<String>()
    val ambiguous = mutableListOf<String>()
    // initial gets the targets that every given file is in, and ambiguous gets those that only
    // some files are in. One holds both a and b, while Two holds only b.
    OCChangeTargetAction.collectTargets(listOf(a, b), initial, ambiguous)
    assertEquals(listOf("One"), initial)
    assertEquals(listOf("Two"), ambiguous)

    fun enabled(vararg selected: Any): Boolean {
      // The context carries the project, the loaded project file and the selection.
      val context = SimpleDataContext.getSimpleContext(mapOf(CommonDataKeys.PROJECT.name to file.project, AppCodeDataKeys.PROJECT_FILE.name to file,
                                                             PlatformDataKeys.SELECTED_ITEMS.name to arrayOf(*selected)), null)
      return AnActionEvent(context, Presentation(), "ProjectViewPopup").also { OCChangeTargetAction().update(it) }.presentation.isEnabled
    }
    assertTrue(enabled(a, b))
    // One item without target membership (a group) disables the action for the whole selection.
    assertFalse(enabled(a, file.findGroupByName("Sources")!!))

    val one = file.getTargets(PBXTarget::class.java).first { it.name == "One" }
    val two = file.getTargets(PBXTarget::class.java).first { it.name == "Two" }
    // The result is a in Two only. b is not passed, so its membership must stay One and Two.
    file.manipulator.changeTargets(a, listOf(one), listOf(two))
    assertEquals(listOf("Two"), targetNames(a))
    assertEquals(listOf("One", "Two"), targetNames(b))
  }

  @Test
  fun `a new group with a folder takes the selected files with their targets`(@TempDir dir: Path) {
    val file = load(dir)
    val sources = file.findGroupByName("Sources")!!
    val disposable = Disposer.newDisposable()
    // The name dialog is replaced by a function answering the pair ("Model", true), and the
    // replacement is tied to the disposable.
    OCNewGroupAction.setShowFunctionInTests({ Pair.create("Model", true) }, disposable)
    val selected = mutableListOf<PsiElement>()
    val view = object : IdeView {
      override fun getDirectories() = arrayOf<PsiDirectory>()
      override fun getOrChooseDirectory() = null
      // Records what the action selects after creating the group.
      override fun selectElement(element: PsiElement) { selected += element }
    }
    val context = SimpleDataContext.getSimpleContext(mapOf(LangDataKeys.IDE_VIEW.name to view), null)
    // Creates the group under Sources from a.m, with the IdeView taken from the context.
    OCNewGroupAction.createNewGroup(sources, listOf(file.ref("a.m")), context)
    // Ends the dialog replacement registered with this disposable.
    Disposer.dispose(disposable)

    assertTrue(Files.isDirectory(dir.resolve("Sources/Model")))
    val model = sources.children.single { it.path == "Model" } as PBXGroup
    assertEquals(listOf(model), selected.map { (it as PbxGroupPsiElement).group })
    // a.m left Sources, and the new group follows b.m.
    assertEquals(listOf("b.m", "Model"), sources.children.map { it.path })
    val moved = model.children.single()
    assertEquals("a.m", moved.path)
    // The moved reference keeps its single target, One.
    assertEquals(listOf("One"), targetNames(moved))
    // Its resolved path now passes through the new folder, so the reference is relative to Model.
    assertEquals(dir.resolve("Sources/Model/a.m").toString(), moved.resolvePath())
  }

  @Test
  fun `copying skips virtual groups, and a moved reference joins its new group in the chosen targets only`(@TempDir dir: Path) {
    val file = load(dir)
    val main = file.projectObject.mainGroup!!
    // A proxy PsiFile whose virtual file is the pbxproj itself.
    val psiFile = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PsiFile::class.java)) { _, m, _ ->
      when (m.name) { "getProject" -> file.project; "getVirtualFile" -> file.pbxProjFile; else -> null }
    } as PsiElement
    val copy = AppCodeCopyFilesHandlerDelegate()
    // A plain file alone can be copied, but adding the main group, which has no path, makes the
    // selection uncopyable.
    assertTrue(copy.canCopy(arrayOf(psiFile), false))
    assertFalse(copy.canCopy(arrayOf(psiFile, PbxGroupPsiElement(main)), false))

    val two = file.getTargets(PBXTarget::class.java).first { it.name == "Two" }
    val a = file.ref("a.m")
    // Copies a with the id path provider, and with a target provider limited to Two.
    val info = PBXProjectFileManipulator.CopyInfo(a, PBXProjectFileManipulator.ReferencePathProvider.id(),
                                                  PBXProjectFileManipulator.ReferenceTargetProvider.forTargets(arrayOf(two)))
    // With the last argument true, the original is expected to leave the model, as the last check
    // shows.
    val result = file.manipulator.deepCopyReferences(listOf(info), main, true).single()
    assertTrue(result.original === a)
    assertTrue(main.children.contains(result.copy))
    // The copy joins only Two, though a was in One.
    assertEquals(listOf("Two"), targetNames(result.copy))
    // An identity check: the original reference object is no longer among all references.
    assertFalse(file.allReferences.any { it === a })
  }
}
