/*
 * Supplies the current download type from the debug target parameters to a UI binding.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType

internal class DownloadTypeGetter(private val debugTargetParameters: DebugTargetParameters) : () -> DownloadType {
    override fun invoke() = debugTargetParameters.downloadType
}
