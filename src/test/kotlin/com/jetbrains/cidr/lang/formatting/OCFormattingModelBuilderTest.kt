/*
 * Checks which formatting model OCFormattingModelBuilder makes for a C++ file while an external
 * formatter registered as clang-format is active. For ADJUST_INDENT it keeps
 * OCPsiBasedFormattingModel. For REFORMAT it returns a model without sub-blocks, whose whitespace
 * edits leave the text as it is. The file and its AST node are proxies answering only the methods
 * named in their handlers.
 */
package com.jetbrains.cidr.lang.formatting

import com.intellij.formatting.FormattingContext
import com.intellij.formatting.FormattingMode
import com.intellij.idea.startApplication
import com.intellij.lang.ASTNode
import com.intellij.openapi.extensions.impl.ExtensionsAreaImpl
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiFile
import com.intellij.psi.codeStyle.CodeStyleSettings
import com.intellij.psi.codeStyle.ExternalFormatProcessor
import com.jetbrains.cidr.lang.psi.OCFile
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Files
import java.nio.file.Path

class OCFormattingModelBuilderTest {
  /**
   * Active for every file; its format and indent return null.
   */
  private object ClangFormat : ExternalFormatProcessor {
    override fun activeForFile(source: PsiFile) = true
    override fun format(source: PsiFile, range: TextRange, canChangeWhiteSpacesOnly: Boolean): TextRange? = null
    override fun indent(source: PsiFile, lineStartOffset: Int): String? = null
    override fun getId() = "clang-format"
  }

  /**
   * Extensions are reset before and after each test, so this registration doesn't reach other
   * tests.
   */
  @BeforeEach
  @AfterEach
  fun forgetExtensions() = ExtensionsAreaImpl.getInstance().reset()

  @Test
  fun `a reformat left to an external formatter gets the model that changes no whitespace`(@TempDir dir: Path) {
    startApplication(emptyList())
    val project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    // The file is written to the temporary directory so that a VirtualFile with this text exists;
    // the true argument refreshes before the lookup.
    val vFile = VfsUtil.findFile(Files.writeString(dir.resolve("a.cpp"), "int  x;\n"), true)!!
    // The node's range 0 to 8 covers the eight characters of "int  x;\n".
    val node = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ASTNode::class.java)) { _, m, _ ->
      if (m.name == "getTextRange") TextRange(0, 8) else null
    } as ASTNode
    // The file is its own containing file and compares by identity; unlisted methods return null.
    val file = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCFile::class.java)) { self, m, args ->
      when (m.name) {
        "getProject" -> project; "getVirtualFile" -> vFile; "getContainingFile" -> self; "getNode" -> node; "getName" -> "a.cpp"
        "equals" -> self === args[0]; "hashCode" -> System.identityHashCode(self); else -> null
      }
    } as OCFile
    ExtensionsAreaImpl.getInstance().registerExtension(ExternalFormatProcessor.EP_NAME.name, ClangFormat)
    val builder = OCFormattingModelBuilder()

    // Indenting stays with the IDE's own model even when an external formatter is active.
    assertTrue(builder.createModel(FormattingContext.create(file, CodeStyleSettings(), FormattingMode.ADJUST_INDENT)) is OCPsiBasedFormattingModel)

    val model = builder.createModel(FormattingContext.create(file, CodeStyleSettings(), FormattingMode.REFORMAT))
    assertFalse(model is OCPsiBasedFormattingModel)
    assertTrue(model.rootBlock.subBlocks.isEmpty())
    // Offsets 3 to 5 are the two blanks of "int  x;". Replacing them with one blank returns the
    // same range.
    assertEquals(TextRange(3, 5), model.replaceWhiteSpace(TextRange(3, 5), " "))
    // The range is not reported as whitespace only, even though both characters are blanks.
    assertFalse(model.documentModel.containsWhiteSpaceSymbolsOnly(3, 5))
    // The document text stays exactly as written, two blanks included.
    assertEquals("int  x;\n", model.documentModel.getText(TextRange(0, 8)).toString())
  }
}
