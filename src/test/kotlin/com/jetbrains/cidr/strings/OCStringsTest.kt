/*
 * Tests strings file support across three classes. OCStringsTest covers file type detection,
 * search strings, and parsing over a fixed token list. OCStringsAnnotatorHelperTest covers the
 * wording of the resolve error from OCStringsAnnotatorHelper, and OCStringsObjCAnnotatorTest
 * covers the warning that OCStringsObjCAnnotator puts on a key missing in some languages. The
 * parser test drives OCStringsFileParser through ListBuilder, which records errors and finished
 * markers instead of building a tree.
 */
package com.jetbrains.cidr.strings

import com.intellij.lang.ASTNode
import com.intellij.lang.PsiBuilder
import com.intellij.openapi.util.io.ByteSequence
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.tree.IElementType
import com.jetbrains.cidr.lang.parser.OCTokenTypes
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path

class OCStringsTest {
  @Test
  fun detectorTellsBinaryFromTextByThePlistMagic(@TempDir dir: Path) {
    // Detection uses both the name and the first bytes: a strings file starting with bplist00 is
    // binary, and any other content is text.
    val detector = OCBinaryStringsFileTypeDetector()
    val strings = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("Localizable.strings"), ""))!!
    val other = LocalFileSystem.getInstance().findFileByNioFile(Files.writeString(dir.resolve("a.txt"), ""))!!
    assertEquals(OCStringsBinaryFileType, detector.detect(strings, ByteSequence("bplist00".toByteArray()), null))
    assertEquals(OCStringsFileType.INSTANCE, detector.detect(strings, ByteSequence("\"a\" = \"b\";".toByteArray()), null))
    // shorter than the magic: text
    assertEquals(OCStringsFileType.INSTANCE, detector.detect(strings, ByteSequence("bp".toByteArray()), null))
    // A file that is not a strings file gets null, whatever its bytes.
    assertNull(detector.detect(other, ByteSequence("bplist00".toByteArray()), null))
  }

  @Test
  fun searchStringIsTheLongestPartBetweenEscapes() {
    // The backslash sequences are literal escapes. Hello has 5 characters and World! has 6, so
    // World! is chosen, and an input made of a single escape comes back unchanged.
    assertEquals("World!", "Hello\\nWorld!".createSearchString())
    assertEquals("\\n", "\\n".createSearchString())
    // The words variant puts a space where each escape was and returns null when nothing but
    // escapes remains.
    assertEquals("a b", "a\\tb".createWordsSearchString())
    assertNull("\\n\\t".createWordsSearchString())
  }

  @Test
  fun parserKeepsPairWithoutSemicolonAndSkipsBrokenOnes() {
    // The tokens are a pair without a semicolon, a stray EQ, and then an identifier pair with a
    // semicolon. The first pair reports the missing semicolon but is kept, the stray EQ is
    // reported and skipped, and both pairs finish as LOCALIZED_STRING before the file marker.
    val builder = ListBuilder(listOf(OCTokenTypes.STRING_LITERAL, OCTokenTypes.EQ, OCTokenTypes.STRING_LITERAL,
                                     OCTokenTypes.EQ,
                                     OCTokenTypes.IDENTIFIER, OCTokenTypes.EQ, OCTokenTypes.STRING_LITERAL, OCTokenTypes.SEMICOLON))
    OCStringsFileParser().parse(OCStringsFileElementTypes.STRINGS_FILE, builder)
    assertEquals(listOf("';' expected", "String literal or identifier expected"), builder.errors)
    assertEquals(listOf(OCStringsFileElementTypes.LOCALIZED_STRING, OCStringsFileElementTypes.LOCALIZED_STRING,
                        OCStringsFileElementTypes.STRINGS_FILE), builder.done)
  }

  /** A builder over a fixed token list that records errors and finished markers. */
  private class ListBuilder(private val tokens: List<IElementType>) : PsiBuilder {
    /**
     * Index of the current token; once it passes the end, eof is true and getTokenType returns
     * null.
     */
    private var position = 0
    val errors = mutableListOf<String>()
    val done = mutableListOf<IElementType>()

    /**
     * Markers only record the type passed to done; drop does nothing, so a dropped marker leaves
     * no entry.
     */
    override fun mark(): PsiBuilder.Marker = object : PsiBuilder.Marker {
      override fun done(type: IElementType) {
        done += type
      }

      override fun drop() {}
    }

    override fun eof() = position >= tokens.size
    override fun getTokenType() = tokens.getOrNull(position)
    override fun advanceLexer() {
      position++
    }

    override fun error(messageText: String) {
      errors += messageText
    }

    /**
     * Returns a bare node of the file type, since the test reads the recorded lists rather than
     * the tree.
     */
    override fun getTreeBuilt(): ASTNode = object : ASTNode {
      override fun getElementType() = OCStringsFileElementTypes.STRINGS_FILE
    }
  }
}

class OCStringsAnnotatorHelperTest {
  private val literal = object : com.intellij.psi.impl.PsiElementBase() {
    override fun getText() = "@\"greeting\""
  }

  @Test
  fun unresolvedStringKeyNamesItsTableAndOffersLocalizations() {
    // With the table Main, the message names Main.strings and ends in a colon, and the intention
    // text quotes the key without the @ and the quotes. With a null table, the message uses
    // Localizable.strings and appends the key.
    val reference = com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference(literal, "Main")
    val message = com.intellij.openapi.util.Ref<String?>()
    val fix = com.intellij.openapi.util.Ref<com.intellij.codeInsight.intention.IntentionAction?>()
    val handled = OCStringsAnnotatorHelper().customizeResolveErrorForReference(
      reference, com.intellij.openapi.util.Ref(), fix, message, com.intellij.openapi.util.Ref(), com.intellij.openapi.util.Ref())
    assertEquals(true, handled)
    assertEquals("String is not localized in table 'Main.strings':", message.get())
    assertEquals("Provide localizations for 'greeting'", fix.get()!!.text)
    assertEquals("String is not localized in table 'Localizable.strings': 'greeting'",
                 com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference(literal, null).createUnresolvedErrorMessage())
  }

  @Test
  fun otherReferencesKeepTheDefaultHandling() {
    // A reference that is not an OCStringResourceReference makes the helper return false and
    // leaves the message unset.
    val other = object : com.intellij.psi.PsiReference {
      override fun getElement() = literal
      override fun getRangeInElement() = com.intellij.openapi.util.TextRange(0, 0)
      override fun resolve() = null
      override fun getCanonicalText() = ""
      override fun isReferenceTo(element: com.intellij.psi.PsiElement) = false
    }
    val message = com.intellij.openapi.util.Ref<String?>()
    assertEquals(false, OCStringsAnnotatorHelper().customizeResolveErrorForReference(
      other, com.intellij.openapi.util.Ref(), com.intellij.openapi.util.Ref(), message, com.intellij.openapi.util.Ref(), com.intellij.openapi.util.Ref()))
    assertNull(message.get())
  }
}

class OCStringsObjCAnnotatorTest {
  /**
   * Literal at offset 100 whose only reference reports the given languages as lacking a
   * localization.
   */
  private class Literal(private val missing: List<String>) : com.intellij.psi.impl.PsiElementBase(), com.jetbrains.cidr.lang.psi.OCLiteralExpression {
    override fun getText() = "@\"greeting\""
    override fun getTextOffset() = 100
    override fun getEscapedLiteralText() = "greeting"
    override fun getUnescapedLiteralText() = "greeting"
    override fun isNSStringLiteral() = true
    override fun getComplexOffset() = 100L
    override fun getReferences(): Array<com.intellij.psi.PsiReference> = arrayOf(
      object : com.jetbrains.cidr.lang.resolve.references.OCStringResourceReference(this, null) {
        override fun getNotLocalizedLanguages() = missing
      })
  }

  private fun annotate(literal: Literal): List<com.intellij.lang.annotation.Annotation> {
    val found = mutableListOf<com.intellij.lang.annotation.Annotation>()
    // annotate hands each annotation to a callback, which collects them here.
    OCStringsObjCAnnotator().annotate(literal) { found += it }
    return found
  }

  @Test
  fun keyMissingInSomeLanguagesIsWarnedOverTheKeyWithAFix() {
    val annotation = annotate(Literal(listOf("de", "fr"))).single()
    assertEquals("String 'greeting' is not localized for languages 'de' and 'fr'", annotation.message)
    // The range covers only the key text: 100 plus 2 for the @ and the opening quote gives 102,
    // and the 8 characters of greeting end at 110.
    assertEquals(102 to 110, annotation.startOffset to annotation.endOffset)
    assertEquals(1, annotation.quickFixes.size)
    // An empty list of missing languages produces no annotation.
    assertEquals(emptyList<Any>(), annotate(Literal(emptyList())))
  }
}
