package com.jetbrains.cidr.cpp.cmake.settings.completion

import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.LookupElementBuilder
import com.intellij.openapi.project.DumbAware
import com.intellij.util.TextFieldCompletionProvider
import com.intellij.util.text.nullize
import com.jetbrains.cidr.cpp.CMakeBundle

/**
 * This completion provider is for a simple 1-line `TextFieldWithCompletion` component which contains space-separated
 * command-line arguments.
 */
class CMakeOptionsCompletionProvider(private val toolchainNameSupplier: () -> String) : TextFieldCompletionProvider(true), DumbAware {

  /**
   * Leading blanks are dropped first, then the prefix is whatever follows the last space. For
   * example, "  -G Ninja -D" gives "-D", and "-G" with no space gives "-G".
   */
  override fun getPrefix(currentTextPrefix: String): String {
    return currentTextPrefix.trimStart().let {
      val index = it.lastIndexOf(' ')
      if (index >= 0) {
        it.substring(index + 1)
      }
      else {
        it
      }
    }
  }

  /**
   * Keeping '-' and '=' in the prefix lets the lookup go on filtering while "-D" or "--build=" is
   * typed. Null leaves every other char to the default handling.
   */
  override fun acceptChar(c: Char): CharFilter.Result? = when (c) {
    '-', '=' -> CharFilter.Result.ADD_TO_PREFIX
    else -> null
  }

  override fun addCompletionVariants(text: String, offset: Int, prefix: String, result: CompletionResultSet) {
    val options = CMakeOptionsCache.getInstance().getOptions(toolchainNameSupplier(), CMakeOptionsCache.CONFIGURE_OPTIONS_FILTER)
    // With no cached options, only a hint is shown and no variants are offered.
    if (options.isEmpty()) {
      result.addLookupAdvertisement(CMakeBundle.message("cmake.settings.cmake.options.completion.empty"))
      return
    }
    for (option in options) {
      var builder = LookupElementBuilder.create(option.name).withTailText(option.argumentPattern.nullize(), true)
      // Names ending in '=' take their value directly after, so they get no trailing space.
      if (!option.name.endsWith('=')) {
        // Explicitly add a space after the option name unless one follows already.
        builder = builder.withInsertHandler { ctx, _ ->
          // Don't add one more space if there is already one (e.g., if completion happens and the user hits a space to accept
          // the completion).
          if (ctx.completionChar != ' ') {
            val offset = ctx.getTailOffset()
            val chars = ctx.getDocument().getCharsSequence()
            // The end-of-document check must run before chars.get, or reading at the tail offset
            // would go out of range.
            if (offset >= ctx.getDocument().getTextLength() || chars.get(offset) != ' ') {
              ctx.document.insertString(offset, " ")
              ctx.editor.caretModel.moveToOffset(offset + 1)
            }
          }
        }
      }
      result.addElement(builder)
    }
  }
}
