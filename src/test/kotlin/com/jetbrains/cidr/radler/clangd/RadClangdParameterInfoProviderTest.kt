/*
 * Converts a clangd SignatureHelp into signatures and renders them through
 * RadClangdParameterInfoProvider.updateUI into a recording UI context. The test checks the active
 * parameter of each signature. It also checks the highlight range for parameters given by label
 * text, for parameters given by offset pairs, and for an index past the last parameter.
 */
package com.jetbrains.cidr.radler.clangd

import com.intellij.lang.parameterInfo.ParameterInfoUIContext
import com.jetbrains.cidr.lang.daemon.clang.clangd.parameterinfo.ClangParameterInfoProviderBase
import org.eclipse.lsp4j.ParameterInformation
import org.eclipse.lsp4j.SignatureHelp
import org.eclipse.lsp4j.SignatureInformation
import org.eclipse.lsp4j.jsonrpc.messages.Tuple
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class RadClangdParameterInfoProviderTest {
  /**
   * A UI context that reports a fixed current parameter index and keeps the text and highlight
   * range passed to setupUIComponentPresentation.
   */
  private class Row(private val current: Int) : ParameterInfoUIContext {
    /**
     * Null until updateUI renders something.
     */
    var shown: Triple<String, Int, Int>? = null

    override fun getCurrentParameterIndex() = current

    override fun setupUIComponentPresentation(text: String, highlightStartOffset: Int, highlightEndOffset: Int, isDisabled: Boolean,
                                              strikeout: Boolean, isDisabledBeforeHighlight: Boolean, background: java.awt.Color?): String {
      shown = Triple(text, highlightStartOffset, highlightEndOffset)
      return text
    }
  }

  @Test
  fun `clangd's signatures are shown with the current parameter highlighted`() {
    // Parameters given as label text, so the provider must find each label inside the signature
    // text.
    val byText = SignatureInformation("int add(int a, int b)").apply {
      parameters = listOf(ParameterInformation("int a"), ParameterInformation("int b"))
    }
    val byOffsets = SignatureInformation("void put(char c)").apply {
      // A parameter given as a start and end offset pair: 9 to 15 covers "char c" in "void
      // put(char c)".
      parameters = listOf(ParameterInformation().apply { setLabel(Tuple.two(9, 15)) })
      activeParameter = 0
    }
    // The help has active signature 0 and active parameter 1; the first signature has no active
    // parameter of its own.
    val signatures = ClangParameterInfoProviderBase.toSignatures(SignatureHelp(listOf(byText, byOffsets), 0, 1))
    // The first signature takes the help's active parameter 1; the second keeps its own 0.
    assertEquals(listOf(1, 0), signatures.map { it.activeParameter })

    val provider = RadClangdParameterInfoProvider()
    val second = Row(1).also { provider.updateUI(signatures[0], it) }
    // Index 1 is "int b": "int add(" plus "int a, " is 15 characters, and "int b" ends at 20.
    assertEquals(Triple("int add(int a, int b)", 15, 20), second.shown)
    val past = Row(2).also { provider.updateUI(signatures[0], it) }
    // With index 2 there is no such parameter, so the highlight is -1 to -1.
    assertEquals(Triple("int add(int a, int b)", -1, -1), past.shown)
    val offsets = Row(0).also { provider.updateUI(signatures[1], it) }
    // The offset pair is used as it stands.
    assertEquals(Triple("void put(char c)", 9, 15), offsets.shown)
  }
}
