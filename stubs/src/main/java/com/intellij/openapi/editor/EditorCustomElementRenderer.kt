// Stand-in for the host platform's EditorCustomElementRenderer: paints a custom element (inlay) of an editor.
package com.intellij.openapi.editor

interface EditorCustomElementRenderer
