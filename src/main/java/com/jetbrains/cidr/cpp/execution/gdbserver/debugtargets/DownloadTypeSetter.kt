/*
 * Stores a chosen download type in the debug target parameters, acting as the write half of a
 * binding.
 */
package com.jetbrains.cidr.cpp.execution.gdbserver.debugtargets

import com.jetbrains.cidr.cpp.execution.debugger.embedded.DownloadType

internal class DownloadTypeSetter(private val debugTargetParameters: DebugTargetParameters) : (DownloadType) -> Unit {
    override fun invoke(value: DownloadType) {
        debugTargetParameters.downloadType = value
    }
}
