package com.jetbrains.cidr.lang.copyright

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
import com.jetbrains.cidr.lang.madeUpComment
import com.jetbrains.cidr.lang.madeUpLeaf
import com.jetbrains.cidr.lang.madeUpNode
import com.jetbrains.cidr.lang.madeUpSpace
import com.jetbrains.cidr.lang.parser.OCTokenTypes.BLOCK_COMMENT
import com.jetbrains.cidr.lang.parser.OCTokenTypes.EOL_COMMENT
import com.jetbrains.cidr.lang.psi.OCFile
import com.maddyhome.idea.copyright.CopyrightProfile
import com.maddyhome.idea.copyright.psi.UpdatePsiFileCopyright
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class OCUpdatePsiFileCopyrightTest {
  private val word = IElementType("WORD")
  private val module = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Module::class.java)) { _, _, _ -> null } as Module

  /** The comments the updater made by the registered provider finds at the top of a file with the given tree, and whether it takes the file. */
  private fun scan(dir: Path, kind: Class<out PsiFile>, children: List<TreeElement>): Pair<Boolean, List<String>> {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir) as ProjectImpl
    val virtualFile: VirtualFile = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("a.cpp"), ""))!!
    val psiFile = madeUpNode(IElementType("FILE"), kind, project = project, children = children).psi as PsiFile
    project.registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      override fun findFile(file: VirtualFile) = if (file == virtualFile) psiFile else null
    })
    val updater = OCUpdateCopyrightsProvider().createInstance(project, module, virtualFile, CopyrightProfile("p", "notice"))
    // The copyright plug-in asks the updater whether it takes the file, then has it scan the file.
    fun call(name: String) = UpdatePsiFileCopyright::class.java.getDeclaredMethod(name).apply { isAccessible = true }.invoke(updater)
    val accepted = call("accept") as Boolean
    if (accepted) call("scanFile")
    return accepted to updater.comments.map { it.text }
  }

  @Test
  fun leadingCommentsUpToTheFirstCodeLeafAreFound(@TempDir dir: Path) {
    val (accepted, comments) = scan(dir, OCFile::class.java, listOf(
      madeUpComment(BLOCK_COMMENT, "/* Copyright 2020 */"), madeUpSpace("\n"), madeUpComment(EOL_COMMENT, "// more"), madeUpSpace("\n"),
      madeUpNode(IElementType("DIRECTIVE"), children = listOf(madeUpLeaf(word, "#include"), madeUpSpace(" "), madeUpLeaf(word, "\"a.h\""))),
      madeUpSpace("\n"), madeUpComment(EOL_COMMENT, "// not a notice")))
    assertEquals(true, accepted)
    assertEquals(listOf("/* Copyright 2020 */", "// more"), comments)
  }

  @Test
  fun aFileOfCommentsOnlyIsScannedToItsEndAcrossElements(@TempDir dir: Path) {
    val (_, comments) = scan(dir, OCFile::class.java, listOf(
      madeUpNode(IElementType("GROUP"), children = listOf(madeUpComment(EOL_COMMENT, "// one"), madeUpSpace("\n"))),
      madeUpComment(BLOCK_COMMENT, "/* two */")))
    assertEquals(listOf("// one", "/* two */"), comments)
  }

  @Test
  fun aFileOfAnotherLanguageIsNotTaken(@TempDir dir: Path) {
    val (accepted, comments) = scan(dir, PsiFile::class.java, listOf(madeUpComment(EOL_COMMENT, "// text")))
    assertFalse(accepted)
    assertEquals(emptyList<String>(), comments)
  }
}
