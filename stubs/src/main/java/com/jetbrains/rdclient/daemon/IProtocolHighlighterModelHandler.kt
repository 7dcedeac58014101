// Stand-in for the host's rdclient highlighter handler: sets up the editor highlighters of the backend's highlighter models it accepts.
package com.jetbrains.rdclient.daemon

import com.intellij.openapi.editor.markup.RangeHighlighter
import com.jetbrains.rd.ide.model.HighlighterModel

interface IProtocolHighlighterModelHandler {
  fun accept(model: HighlighterModel): Boolean

  fun initialize(model: HighlighterModel, highlighter: RangeHighlighter)

  /** Whether the highlighter already shows the model. */
  fun compare(model: HighlighterModel, highlighter: RangeHighlighter): Boolean

  /** The model at other offsets. */
  fun move(startOffset: Int, endOffset: Int, model: HighlighterModel): HighlighterModel
}
