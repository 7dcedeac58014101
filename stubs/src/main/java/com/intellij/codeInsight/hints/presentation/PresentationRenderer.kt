// Stand-in for the host platform's PresentationRenderer: renders an inlay presentation in the editor.
package com.intellij.codeInsight.hints.presentation

import com.intellij.openapi.editor.EditorCustomElementRenderer

class PresentationRenderer(val presentation: InlayPresentation) : EditorCustomElementRenderer
