/*
 * Key for the per-component flag that asks to hide the tool window.
 */
package com.jetbrains.cidr.execution.debugger.rpc

import com.intellij.openapi.util.Key

internal val HIDE_TOOLWINDOW_ON_NEXT_INVOCATION: Key<Boolean> = Key.create("HIDE_TOOLWINDOW_ON_NEXT_INVOCATION")
