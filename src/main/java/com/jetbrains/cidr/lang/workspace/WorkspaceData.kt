/*
 * Holds a client version number and a roots flag, with copy, reset and text-dump operations.
 */
package com.jetbrains.cidr.lang.workspace

class WorkspaceData @JvmOverloads constructor(var clientVersion: Int, var rootsFromEntities: Boolean = false) {
    fun unmodifiableCopy(): WorkspaceData {
        return WorkspaceData(clientVersion, rootsFromEntities)
    }

    fun mutableCopy(): WorkspaceData {
        return WorkspaceData(clientVersion, rootsFromEntities)
    }

    /**
     * Resets only `clientVersion`; `rootsFromEntities` keeps its value.
     */
    fun clear() {
        clientVersion = 0
    }

    fun dump(out: Appendable) {
        out.append("clientVersion: $clientVersion\n")
    }
}
