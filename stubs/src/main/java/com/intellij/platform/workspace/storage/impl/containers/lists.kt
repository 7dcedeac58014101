// Stand-in for the host platform's workspace storage list containers: the mutable list type builders hold.
package com.intellij.platform.workspace.storage.impl.containers

fun <T> List<T>.toMutableWorkspaceList(): MutableList<T> = toMutableList()
