// Stand-in for the host platform's showingScope/initOnShow: coroutines tied to a component being
// shown; here there is no screen, so the block is started at once and runs until it ends.
@file:JvmName("ShowingScopeKt")

package com.intellij.util.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import javax.swing.JComponent

private val showingScope = CoroutineScope(SupervisorJob() + Dispatchers.Unconfined)

fun <C : JComponent> C.showingScope(debugName: String, block: suspend CoroutineScope.(C) -> Unit): Job =
  showingScope.launch { block(this@showingScope) }

fun JComponent.initOnShow(debugName: String, block: suspend CoroutineScope.() -> Unit): Job =
  showingScope.launch { block() }
