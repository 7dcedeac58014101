/*
 * Checks the indent OCLineIndentProvider gives a line, taking the provider from its plugin
 * registration and running each case through a minimal editor. setUp starts the application and
 * opens a project in a temporary directory. It makes PsiManager return an OCFile proxy for any
 * file and sets distinct member indents, so each expected string shows which setting was applied.
 * editor() cuts the caret marker out and hands the text to a document whose highlighter walks the
 * tokens from tokens().
 */
package com.jetbrains.cidr.lang.editor

import com.intellij.application.options.CodeStyle
import com.intellij.ide.plugins.PluginDescriptorLoader
import com.intellij.idea.startApplication
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.impl.ComponentManagerImpl
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.highlighter.EditorHighlighter
import com.intellij.openapi.editor.highlighter.HighlighterIterator
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.project.impl.ProjectManagerImpl
import com.intellij.openapi.util.registry.Registry
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.TokenType
import com.intellij.psi.impl.source.codeStyle.lineIndent.LineIndentProvider
import com.intellij.psi.tree.IElementType
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.cidr.lang.OCLanguage
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import com.jetbrains.cidr.lang.psi.OCFile
import com.jetbrains.cidr.lang.settings.OCCodeStyleSettings
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.lang.reflect.Proxy
import java.nio.file.Path
import javax.swing.JPanel

/**
 * The indent of a new or re-indented C++ line ("|" marks the line's start). The engine lexer stand-in gives no tokens,
 * so the editor's highlighter here walks tokens a small lexer of the test cuts from the text.
 */
class OCLineIndentProviderTest {
  /**
   * Assigned anew in setUp before each test and closed in tearDown.
   */
  private lateinit var project: Project
  private lateinit var provider: LineIndentProvider
  private lateinit var settings: OCCodeStyleSettings

  @BeforeEach
  fun setUp(@TempDir dir: Path) {
    startApplication(emptyList())
    project = (ProjectManager.getInstance() as ProjectManagerImpl).openProject(dir)
    (project as ComponentManagerImpl).registerServiceInstance(PsiManager::class.java, object : PsiManager(project) {
      // The returned proxy answers project, file and language, compares by identity, and gives
      // null for every other method.
      override fun findFile(file: VirtualFile): PsiFile =
        Proxy.newProxyInstance(javaClass.classLoader, arrayOf(OCFile::class.java)) { proxy, method, args ->
          when (method.name) {
            "getProject" -> project
            "getVirtualFile" -> file
            "getLanguage" -> OCLanguage.getInstance()
            "equals" -> proxy === args[0]
            "hashCode" -> System.identityHashCode(proxy)
            else -> null
          }
        } as PsiFile
    })
    // single fails unless exactly one lineIndentProvider entry names OCLineIndentProvider.
    val entry = PluginDescriptorLoader.loaded().extensions().single {
      it.extensionPoint() == "com.intellij.lineIndentProvider" && it.className() == OCLineIndentProvider::class.java.name
    }
    provider = PluginDescriptorLoader.instantiate(entry.className()!!, ApplicationManager.getApplication(), project) as LineIndentProvider
    settings = CodeStyle.getSettings(project).getCustomSettings(OCCodeStyleSettings::class.java)
    // The distinct values 2, 3, 5, 6 and 1 let a width in an expected string point to the one
    // setting behind it.
    settings.INDENT_NAMESPACE_MEMBERS = 2
    settings.INDENT_CLASS_MEMBERS = 3
    settings.INDENT_C_STRUCT_MEMBERS = 5
    settings.INDENT_INSIDE_CODE_BLOCK = 6
    settings.INDENT_VISIBILITY_KEYWORDS = 1
  }

  @AfterEach
  fun tearDown() {
    (ProjectManager.getInstance() as ProjectManagerImpl).closeProject(project)
  }

  @Test
  fun `a line in a namespace and in a class in it takes the members' indents of the settings`() {
    assertTrue(provider.isSuitableForLanguage(OCLanguage.getInstance()))
    // Two spaces are INDENT_NAMESPACE_MEMBERS.
    assertEquals("  ", indent("namespace a {\n|\n}"))
    // Five spaces are the class line's own two plus INDENT_CLASS_MEMBERS of three.
    assertEquals("     ", indent("namespace a {\n  class B : public C {\n|\n  };\n}"))
  }

  @Test
  fun `the block's kind picks the indent of its lines`() {
    // Five spaces match INDENT_C_STRUCT_MEMBERS.
    assertEquals("     ", indent("typedef enum class E {\n|\n}"))
    // The initializer braces with and without blanks around "=" both expect eight spaces.
    assertEquals("        ", indent("int a[]={\n|\n};"))
    // A block after "^" takes INDENT_INSIDE_CODE_BLOCK of six.
    assertEquals("      ", indent("dispatch(q, ^ {\n|\n});"))
    assertEquals("        ", indent("int a[] = {\n|\n};"))
    val common = CodeStyle.getSettings(project).getCommonSettings(OCLanguage.getInstance())
    // INDENT_CASE_FROM_SWITCH decides whether a line inside a switch gets four spaces or none.
    common.INDENT_CASE_FROM_SWITCH = false
    assertEquals("", indent("switch (x) {\n|\n}"))
    common.INDENT_CASE_FROM_SWITCH = true
    assertEquals("    ", indent("switch (x) {\n|\n}"))
    assertEquals("    ", indent("void f(int x) {\n|\n}"))
  }

  @Test
  fun `labels, visibility keywords and unfinished headers`() {
    // After a visibility label, the line takes INDENT_CLASS_MEMBERS of three.
    assertEquals("   ", indent("class A {\n  public:\n|\n};"))
    // A line that starts with public: takes INDENT_VISIBILITY_KEYWORDS of one.
    assertEquals(" ", indent("class A {\n  int x;\n|public:\n};"))
    assertEquals("      ", indent("switch (x) {\n  case 1:\n|\n}"))
    // An unfinished for header and an if without a body both indent the next line further than
    // their own two spaces.
    assertEquals("          ", indent("  for (int i = 0;\n|"))
    assertEquals("      ", indent("  if (a)\n|"))
  }

  @Test
  fun `the line after a template header is indented as the template body settings say`() {
    // The struct setting set to true gives four spaces; the function setting set to false gives
    // none.
    settings.TEMPLATE_DECLARATION_STRUCT_BODY_INDENT = true
    settings.TEMPLATE_DECLARATION_FUNCTION_BODY_INDENT = false
    assertEquals("    ", indent("template <typename T>\n|struct S;"))
    assertEquals("", indent("template <typename T>\n|void f(T t);"))
    // A parameter list left open after a comma indents the next line.
    assertEquals("        ", indent("template <typename T,\n|"))
  }

  @Test
  fun `after a statement over several lines the next line keeps the block's indent`() {
    // The continued initializer's six spaces don't carry over; the next line gets four, as in a
    // function body.
    assertEquals("    ", indent("void f() {\n  int a =\n      1;\n|\n}"))
  }

  @Test
  fun `an undecided line is left to the formatter unless the lexer alone is asked for`() {
    // getLineIndent returns null where the provider leaves the line to the formatter, and the
    // joined-lines spacing is then -1.
    val lexerOnly = Registry.get("cidr.indent.lexer.only.cpp")
    // setCanUseFormatterForIndent returns the earlier value, which the finally block restores.
    val old = OCLineIndentProvider.setCanUseFormatterForIndent(true)
    try {
      assertNull(indent("  x\n|"))
      assertEquals(-1, joinedLinesSpacing("  x\n|"))
      // With the registry key on, the lexer result is used: the previous line's two spaces, and a
      // spacing of 0.
      lexerOnly.setValue(true)
      assertEquals("  ", indent("  x\n|"))
      assertEquals(0, joinedLinesSpacing("  x\n|"))
    }
    finally {
      // The key is set back in finally, so a failed assertion still leaves it off for other tests.
      lexerOnly.setValue(false)
      OCLineIndentProvider.setCanUseFormatterForIndent(old)
    }
  }

  /**
   * Returns the provider's indent for the line that starts at the caret marker, or null when it
   * gives none.
   */
  private fun indent(textWithCaret: String): String? {
    val (editor, offset) = editor(textWithCaret)
    return provider.getLineIndent(project, editor, OCLanguage.getInstance(), offset)
  }

  private fun joinedLinesSpacing(textWithCaret: String): Int {
    val (editor, offset) = editor(textWithCaret)
    return (provider as OCLineIndentProvider).getJoinedLinesSpacing(project, editor, OCLanguage.getInstance(), offset)
  }

  /**
   * Once the "|" is removed, the marker's index becomes the offset, so it points at the start of
   * the line to indent. Tokens are cut from the text without the marker, so their offsets match
   * the document.
   */
  private fun editor(textWithCaret: String): Pair<EditorEx, Int> {
    val offset = textWithCaret.indexOf('|')
    val text = textWithCaret.removeRange(offset, offset + 1)
    val file = LightVirtualFile("a.cpp", null as FileType?, text)
    val document = FileDocumentManager.getInstance().getDocument(file) as DocumentEx
    val tokens = tokens(text)
    val testProject = project
    val editor = object : EditorEx {
      override fun getDocument(): DocumentEx = document
      override fun getProject(): Project = testProject
      override fun getContentComponent() = JPanel()
      override fun getVirtualFile(): VirtualFile = file
      // Every iterator starts at the token holding startOffset.
      override fun getHighlighter(): EditorHighlighter = object : EditorHighlighter {
        override fun createIterator(startOffset: Int): HighlighterIterator = Tokens(tokens, document, startOffset)
      }
    }
    return editor to offset
  }

  /**
   * A token's end offset is exclusive.
   */
  private class Token(val type: IElementType, val start: Int, val end: Int)

  /**
   * Iterates the token list for the provider. atEnd is true once the index leaves the list on
   * either side, so retreating past the first token also ends it.
   */
  private class Tokens(private val tokens: List<Token>, private val document: Document, offset: Int) : HighlighterIterator {
    /**
     * Starts at the first token ending after offset, which is the one containing it; past the last
     * token it starts at the end. For "a b" and offset 1, that is the blank at index 1.
     */
    private var index = tokens.indexOfFirst { offset < it.end }.let { if (it < 0) tokens.size else it }
    override fun getTokenType() = tokens[index].type
    override fun getStart() = tokens[index].start
    override fun getEnd() = tokens[index].end
    override fun advance() { index++ }
    override fun retreat() { index-- }
    override fun atEnd() = index !in tokens.indices
    override fun getDocument() = document
  }

  /**
   * Words not listed here, such as int, void and typename, come out as identifiers.
   */
  private val keywords = mapOf(
    "namespace" to OCTokenTypes.NAMESPACE_CPP_KEYWORD, "class" to OCTokenTypes.CLASS_KEYWORD, "struct" to OCTokenTypes.STRUCT_KEYWORD,
    "enum" to OCTokenTypes.ENUM_KEYWORD, "typedef" to OCTokenTypes.TYPEDEF_KEYWORD, "switch" to OCTokenTypes.SWITCH_KEYWORD,
    "case" to OCTokenTypes.CASE_KEYWORD, "public" to OCTokenTypes.PUBLIC_KEYWORD, "for" to OCTokenTypes.FOR_KEYWORD,
    "if" to OCTokenTypes.IF_KEYWORD, "template" to OCTokenTypes.TEMPLATE_CPP_KEYWORD)
  /**
   * Any other one-character punctuation makes getValue throw, so test texts use only these
   * characters besides words and whitespace.
   */
  private val punctuation = mapOf(
    "{" to OCTokenTypes.LBRACE, "}" to OCTokenTypes.RBRACE, "(" to OCTokenTypes.LPAR, ")" to OCTokenTypes.RPAR,
    "[" to OCTokenTypes.LBRACKET, "]" to OCTokenTypes.RBRACKET, ";" to OCTokenTypes.SEMICOLON, ":" to OCTokenTypes.COLON,
    "," to OCTokenTypes.COMMA, "=" to OCTokenTypes.EQ, "^" to OCTokenTypes.XOR, "<" to OCTokenTypes.LT, ">" to OCTokenTypes.GT)

  /** Whitespace runs, words (keywords or identifiers) and one-character punctuation. */
  private fun tokens(text: String): List<Token> =
    Regex("""\s+|\w+|\S""").findAll(text).map {
      val type = when {
        it.value.isBlank() -> TokenType.WHITE_SPACE
        // A run starting with a digit, such as 0, also lands here and becomes an identifier.
        it.value[0].isLetterOrDigit() || it.value[0] == '_' -> keywords[it.value] ?: OCTokenTypes.IDENTIFIER
        else -> punctuation.getValue(it.value)
      }
      // The regex range is inclusive, so one is added to get the exclusive end.
      Token(type, it.range.first, it.range.last + 1)
    }.toList()
}
