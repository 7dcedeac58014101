/*
 * Maps each supported MSVC host/target toolchain pair to an enum entry that holds the host
 * (`source`) and target CPU architectures, and converts between entries and MSVC arch names such
 * as "x86", "amd64"/"x64", "arm64" and "arm". `toString` builds names from `toMSVCString`.
 * `fromString` parses them back through `MSVC_ARCH_PATTERN` and `fromMSVCString`. `get` looks an
 * entry up directly from a pair of `CpuArch` values.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.util.system.CpuArch
import java.util.regex.Pattern

enum class MSVCArch(val source: CpuArch, val target: CpuArch) {
    X86(CpuArch.X86, CpuArch.X86),
    X86_AMD64(CpuArch.X86, CpuArch.X86_64),
    X86_ARM64(CpuArch.X86, CpuArch.ARM64),
    X86_ARM(CpuArch.X86, CpuArch.ARM32),
    AMD64(CpuArch.X86_64, CpuArch.X86_64),
    AMD64_X86(CpuArch.X86_64, CpuArch.X86),
    AMD64_ARM64(CpuArch.X86_64, CpuArch.ARM64),
    AMD64_ARM(CpuArch.X86_64, CpuArch.ARM32),
    ARM64(CpuArch.ARM64, CpuArch.ARM64),
    ARM64_X86(CpuArch.ARM64, CpuArch.X86),
    ARM64_AMD64(CpuArch.ARM64, CpuArch.X86_64),
    ARM64_ARM(CpuArch.ARM64, CpuArch.ARM32);

    /**
     * A same-arch entry prints one name, so AMD64 gives "amd64" while X86_ARM64 gives "x86_arm64";
     * `fromString` reads both forms back.
     */
    override fun toString(): String =
        if (target == source) {
            toMSVCStringNoEx(target)
        } else {
            "${toMSVCStringNoEx(source)}_${toMSVCStringNoEx(target)}"
        }

    /**
     * Logs the failure and yields an empty string, so `toString` never throws.
     */
    private fun toMSVCStringNoEx(arch: CpuArch): String =
        try {
            toMSVCString(arch)
        } catch (ex: IllegalArgumentException) {
            LOG.warn(ex)
            ""
        }


    companion object {
        private const val x86 = "x86"
        private const val amd64 = "amd64"
        private const val x64 = "x64"
        private const val arm64 = "arm64"
        private const val arm = "arm"

        /**
         * The lazy source group ends at the first underscore: "amd64_arm64" splits into source
         * "amd64" and target "arm64", while "x86" leaves target null.
         */
        private val MSVC_ARCH_PATTERN = Pattern.compile("(?<source>.*?)(_(?<target>.*))?\$")



        private fun fromMSVCString(value: String): CpuArch =
            when (value) {
                x86 -> CpuArch.X86
                amd64, x64 -> CpuArch.X86_64
                arm64 -> CpuArch.ARM64
                arm -> CpuArch.ARM32
                else -> throw IllegalArgumentException("Unknown arch $value")
            }

        @JvmStatic
        fun toMSVCString(arch: CpuArch, preferX: Boolean = false): String =
            when (arch) {
                CpuArch.X86 -> x86
                CpuArch.X86_64 -> if (preferX) x64 else amd64
                CpuArch.ARM64 -> arm64
                CpuArch.ARM32 -> arm
                else -> throw IllegalArgumentException("Unexpected MSVC arch $arch")
            }

        @JvmStatic
        fun fromString(value: String): MSVCArch {
            val matcher = MSVC_ARCH_PATTERN.matcher(value)
            if (!matcher.find()) {
                throw IllegalArgumentException("$value does not match msvc arch pattern")
            }
            val source = fromMSVCString(matcher.group("source"))
            val target = matcher.group("target")?.let { fromMSVCString(it) } ?: source
            return entries.first { it.source == source && it.target == target }
        }

        /**
         * A null target means the same arch as the host, so get(X86_64, null) returns AMD64.
         */
        @JvmStatic
        fun get(source: CpuArch, target: CpuArch?): MSVCArch =
            entries.first { it.source == source && (target ?: source) == it.target }
    }
}
