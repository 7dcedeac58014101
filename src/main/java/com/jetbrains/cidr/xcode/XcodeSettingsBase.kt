/*
 * Holds the chosen Xcode installation path in a replaceable State object and builds an
 * XcodeInstallation from it on request, with subclasses able to override storage and construction.
 */
package com.jetbrains.cidr.xcode

import com.intellij.openapi.application.ApplicationManager
import java.io.File
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

open class XcodeSettingsBase protected constructor(@JvmField protected var state: State) {

    constructor() : this(State())

    val selectedXcodePath: String?
        get() = state.selectedXcode

    open fun setSelectedXcodePath(path: String) {
        state.selectedXcode = path
    }

    /**
     * Throws IllegalStateException when no path has been set, so callers must set one first
     * through setSelectedXcodePath or a subclass state.
     */
    open fun chooseXcodeInstallation(): XcodeInstallation {
        val path = selectedXcodePath
        if (path != null) {
            val selectedXcode = createXcode(File(path))
            if (selectedXcode != null) {
                return selectedXcode
            }
        }
        throw IllegalStateException("Xcode installation not set.")
    }

    /**
     * Override point for subclasses that need their own XcodeInstallation from the base directory.
     */
    protected open fun createXcode(base: File): XcodeInstallation {
        return XcodeInstallation(base)
    }

    /**
     * Its selectedXcode field is the only stored value; null means no installation chosen.
     */
    protected open class State(@JvmField var selectedXcode: String? = null)

    companion object {
        @JvmStatic
        fun getInstance(): XcodeSettingsBase {
            return ApplicationManager.getApplication().getService(XcodeSettingsBase::class.java)
        }
    }
}
