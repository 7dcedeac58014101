// Stand-in for the host platform's XValueId: the id under which a debugger value is known across the frontend and
// backend.
package com.intellij.platform.debugger.impl.rpc

data class XValueId(val id: Long)
