package com.jetbrains.cidr.lang.copyright

import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.impl.source.tree.TreeElement
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.OCFileType
import com.jetbrains.cidr.lang.madeUpComment
import com.jetbrains.cidr.lang.madeUpLeaf
import com.jetbrains.cidr.lang.madeUpNode
import com.jetbrains.cidr.lang.madeUpSpace
import com.jetbrains.cidr.lang.parser.OCTokenTypes.BLOCK_COMMENT
import com.jetbrains.cidr.lang.parser.OCTokenTypes.EOL_COMMENT
import com.jetbrains.cidr.lang.psi.OCFile
import com.maddyhome.idea.copyright.CopyrightProfile
import com.maddyhome.idea.copyright.psi.UpdateCopyrightsProvider
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class OCUpdatePsiFileCopyrightTest {
  /**
   * Element type given to the leaves that stand for code, such as the words of the #include
   * directive.
   */
  private val word = IElementType("WORD")
  /**
   * A proxy Module that answers every call with null; the updater is created with it.
   */
  private val module = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Module::class.java)) { _, _, _ -> null } as Module

  /** The comments the updater made by the registered provider finds at the top of a file with the given tree. */
  private fun scan(dir: Path, kind: Class<out PsiFile>, children: List<TreeElement>): List<String> {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir) as ProjectImpl
    val virtualFile: VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("a.cpp"), ""))!!
    // The file node's PSI is created with the requested class, so the OCFile and plain PsiFile
    // cases differ only in that class.
    val psiFile = madeUpNode(IElementType("FILE"), kind, project = project, children = children).psi as PsiFile
    // Replacing the PsiManager service means the updater, which starts from the virtual file,
    // reaches the made-up tree; any other file yields null.
    project.registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      override fun findFile(file: VirtualFile) = if (file == virtualFile) psiFile else null
    })
    // The copyright plug-in makes the updater through the provider registered for the file type, then has it prepare.
    val entry = PluginDescriptorLoader.loaded().extensions().single {
      it.extensionPoint() == "com.intellij.copyright.updater" && it.attributes()["filetype"] == OCFileType.INSTANCE.name
    }
    // The provider is instantiated from the class name in the plug-in descriptor, so the
    // registration itself is under test: single fails if no entry or more than one entry matches
    // the extension point and file type.
    val provider = PluginDescriptorLoader.instantiate(entry.className()!!) as UpdateCopyrightsProvider
    val updater = provider.createInstance(project, module, virtualFile, CopyrightProfile("p", "notice"))
    // prepare is the step that collects the leading comments, so comments is read only after it.
    updater.prepare()
    return updater.comments.map { it.text }
  }

  @Test
  fun leadingCommentsUpToTheFirstCodeLeafAreFound(@TempDir dir: Path) {
    // The DIRECTIVE node holds code leaves, so the comment after it lies past the first code leaf
    // and is left out; the two comments before it are kept in order, and the whitespace between
    // them is skipped.
    val comments = scan(dir, OCFile::class.java, listOf(
      madeUpComment(BLOCK_COMMENT, "/* Copyright 2020 */"), madeUpSpace("\n"), madeUpComment(EOL_COMMENT, "// more"), madeUpSpace("\n"),
      madeUpNode(IElementType("DIRECTIVE"), children = listOf(madeUpLeaf(word, "#include"), madeUpSpace(" "), madeUpLeaf(word, "\"a.h\""))),
      madeUpSpace("\n"), madeUpComment(EOL_COMMENT, "// not a notice")))
    assertEquals(listOf("/* Copyright 2020 */", "// more"), comments)
  }

  @Test
  fun aFileOfCommentsOnlyIsScannedToItsEndAcrossElements(@TempDir dir: Path) {
    // Both comments are found although the first sits inside a GROUP node, so the scan descends
    // into composite elements and continues with the next sibling while no code appears.
    val comments = scan(dir, OCFile::class.java, listOf(
      madeUpNode(IElementType("GROUP"), children = listOf(madeUpComment(EOL_COMMENT, "// one"), madeUpSpace("\n"))),
      madeUpComment(BLOCK_COMMENT, "/* two */")))
    assertEquals(listOf("// one", "/* two */"), comments)
  }

  @Test
  fun aFileOfAnotherLanguageIsNotTaken(@TempDir dir: Path) {
    // The same comment that is collected inside an OCFile gives nothing when the file node has the
    // plain PsiFile class.
    val comments = scan(dir, PsiFile::class.java, listOf(madeUpComment(EOL_COMMENT, "// text")))
    assertEquals(emptyList<String>(), comments)
  }
}
