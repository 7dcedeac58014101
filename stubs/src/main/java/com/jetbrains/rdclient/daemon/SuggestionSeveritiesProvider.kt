// Stand-in for the host's rd client severities: the suggestion level of the backend's highlightings.
package com.jetbrains.rdclient.daemon

import com.intellij.lang.annotation.HighlightSeverity

class SuggestionSeveritiesProvider {
  companion object {
    @JvmField
    val SUGGESTION_SEVERITY: HighlightSeverity = HighlightSeverity("SUGGESTION", 12)
  }
}
