// Stand-in for the host's rdclient highlighter comparison that looks at offsets only, not at the model's kind.
package com.jetbrains.rdclient.daemon.util

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel

object HighlighterModelAgnosticComparator {
  fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean =
    model.start == highlighter.startOffset && model.end == highlighter.endOffset
}
