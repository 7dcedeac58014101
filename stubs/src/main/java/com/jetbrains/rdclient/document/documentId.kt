// Stand-in for the host's rdclient document binding: the backend's id of a document; no document is bound to a backend here.
package com.jetbrains.rdclient.document

import com.intellij.openapi.editor.Document
import com.intellij.openapi.project.Project
import com.jetbrains.rider.model.RdDocumentId

fun Document.getFirstDocumentId(project: Project): RdDocumentId? = null
