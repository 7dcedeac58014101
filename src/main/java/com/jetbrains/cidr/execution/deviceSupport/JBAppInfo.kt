/*
 * Wraps a native Objective-C app info handle and reads every property once, at construction,
 * through Foundation invoke calls, converting string properties via UTF-8. The companion create
 * returns null for ID.NIL instead of building an instance. bundlePath, bundleId and
 * bundleDisplayName are asserted non-null, so construction throws if the native object yields nil
 * for any of them.
 */
package com.jetbrains.cidr.execution.deviceSupport

import com.intellij.ui.mac.foundation.Foundation.NSDictionary
import com.intellij.ui.mac.foundation.Foundation.invoke
import com.intellij.ui.mac.foundation.Foundation.toStringViaUTF8
import com.intellij.ui.mac.foundation.ID
import org.jetbrains.annotations.NonNls
import java.util.Locale

/**
 * Application info read from a native Objective-C app info object.
 */
class JBAppInfo private constructor(appInfoId: ID) {

    private val myApplicationType = ApplicationType.create(getStringPropertyValue(appInfoId, "applicationType"))
    val bundlePath = getStringPropertyValue(appInfoId, "bundlePath")!!
    val bundleId = getStringPropertyValue(appInfoId, "bundleID")!!
    val bundleDisplayName = getStringPropertyValue(appInfoId, "bundleDisplayName")!!
    val isHidden: Boolean = invoke(appInfoId, "isHidden").booleanValue()
    /**
     * Relies on myApplicationType being declared above, because property initializers run in
     * declaration order; an identity comparison is enough since each enum constant is a single
     * instance.
     */
    val isUserApplication = myApplicationType === ApplicationType.USER
    val environmentVariables: kotlin.collections.Map<String, String> =
      NSDictionary.toStringMap(invoke(appInfoId, "environmentVariables"))

    private fun getStringPropertyValue(appInfoId: ID, objcPropertyName: @NonNls String): String? {
      return toStringViaUTF8(invoke(appInfoId, objcPropertyName))
    }

    internal enum class ApplicationType constructor(private val myValue: @NonNls String?) {
        SYSTEM("system"),
        USER("user"),
        INTERNAL("internal"),
        UNKNOWN(null);

        companion object {
            fun create(string: @NonNls String?): ApplicationType {
                return if (string == null) {
                    UNKNOWN
                }
                else {
                    // Matching ignores case: "User" becomes "user" and maps to USER, while an
                    // unlisted string maps to UNKNOWN. UNKNOWN is reached only through the
                    // fallback, because its null value never equals a string.
                    val value = string.lowercase(Locale.getDefault())
                    return values().firstOrNull { it.myValue == value } ?: UNKNOWN
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun create(appInfoId: ID): JBAppInfo? {
            return if (appInfoId != ID.NIL) JBAppInfo(appInfoId) else null
        }
    }
}
