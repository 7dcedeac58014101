// Stand-in for the host's rdclient backend action update: asks the backend whether its action is available; with no backend, it is not.
package com.jetbrains.rdclient.actions.base

import com.intellij.openapi.actionSystem.AnActionEvent

fun String.backendUpdate(e: AnActionEvent): Boolean = false
