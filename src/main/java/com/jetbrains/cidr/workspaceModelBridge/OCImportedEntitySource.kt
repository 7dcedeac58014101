/*
 * One shared OCEntitySource instance that prints as its plain name.
 */
package com.jetbrains.cidr.workspaceModelBridge

object OCImportedEntitySource : OCEntitySource {
    /**
     * Without this override, printing would give the class name plus a hash code.
     */
    override fun toString(): String = "OCImportedEntitySource"
}
