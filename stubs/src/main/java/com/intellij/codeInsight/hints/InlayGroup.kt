// Stand-in for the host platform's InlayGroup: the group an inlay hints provider is listed under in the settings.
package com.intellij.codeInsight.hints

enum class InlayGroup {
  TYPES_GROUP,
  OTHER_GROUP
}
