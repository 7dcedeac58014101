// Stand-in for the host's rdclient editor-to-backend text control binding; no editor is bound to a backend here.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Editor

/** The backend's id of the editor's text control; null while the editor is bound to no backend. */
fun Editor.getTextControlId(): Any? = null

/** The same id in the call form `getTextControlId(editor)`. */
@JvmName("textControlIdOf")
fun getTextControlId(editor: Editor): Any? = editor.getTextControlId()
