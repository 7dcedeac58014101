/*
 * Models MSVC source/target architecture pairs and converts them to and from names such as amd64
 * or x86_arm64. Each entry pairs a source CpuArch with a target; toString and fromString go
 * through the MSVC names, and get picks an entry from CpuArch values.
 */
package com.jetbrains.cidr.cpp.toolchains.msvc

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.system.CpuArch
import java.util.regex.Pattern
import kotlin.jvm.JvmStatic

private val LOG = logger<MSVCArch>()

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
  ARM64_ARM(CpuArch.ARM64, CpuArch.ARM32),
  ;

  // Same source and target print one name, e.g. AMD64 → "amd64"; otherwise source_target, e.g.
  // X86_ARM64 → "x86_arm64".
  override fun toString() = when (target) {
    source -> target.toMSVCStringNoEx()
    else -> "${source.toMSVCStringNoEx()}_${target.toMSVCStringNoEx()}"
  }

  companion object {
    /**
     * Used only by toString: an arch that toMSVCString rejects is logged and printed as an empty
     * string instead of throwing.
     */
    private fun CpuArch.toMSVCStringNoEx(): String =
      try {
        toMSVCString(this)
      }
      catch (ex: IllegalArgumentException) {
        LOG.warn(ex)
        ""
      }

    @JvmStatic
    fun toMSVCString(arch: CpuArch, preferX: Boolean = false): String = when (arch) {
      CpuArch.X86 -> "x86"
      CpuArch.X86_64 -> if (preferX) "x64" else "amd64"
      CpuArch.ARM64 -> "arm64"
      CpuArch.ARM32 -> "arm"
      else -> throw IllegalArgumentException("Unexpected MSVC arch $arch")
    }

    private fun fromMSVCString(value: String): CpuArch = when (value) {
      "x86" -> CpuArch.X86
      "amd64", "x64" -> CpuArch.X86_64
      "arm64" -> CpuArch.ARM64
      "arm" -> CpuArch.ARM32
      else -> throw IllegalArgumentException("Unknown architecture: $value, known ones: ${listOf("x86", "amd64", "x64", "arm64", "arm").joinToString()}")
    }

    /**
     * The lazy source stops at the first underscore and the rest becomes target, e.g.
     * "amd64_arm64" → amd64 and arm64, "x64" → x64 with no target.
     */
    private val MSVC_ARCH_PATTERN = Pattern.compile("(?<source>.*?)(_(?<target>.*))?$")

    @JvmStatic
    fun fromString(value: String): MSVCArch {
      val matcher = MSVC_ARCH_PATTERN.matcher(value)
      if (!matcher.find()) throw IllegalArgumentException("$value does not match msvc arch pattern")
      val sourceString = matcher.group("source")
      val source = try {
        fromMSVCString(sourceString)
      }
      catch (ex: IllegalArgumentException) {
        throw IllegalArgumentException("Unknown source: ${sourceString}", ex)
      }
      val targetString = matcher.group("target")
      val target = try {
        targetString?.let { fromMSVCString(it) } ?: source
      }
      catch (ex: IllegalArgumentException) {
        throw IllegalArgumentException("Unknown target: ${targetString}", ex)
      }
      // A missing target reuses the source, so "x64" yields AMD64; no entry has ARM32 as source,
      // so "arm" parses but first throws NoSuchElementException.
      return MSVCArch.entries.first { it.source == source && it.target == target }
    }

    /**
     * A null target means same-arch; an ARM32 source or any unlisted pair throws
     * NoSuchElementException.
     */
    @JvmStatic
    fun get(source: CpuArch, target: CpuArch?): MSVCArch =
      MSVCArch.entries.first { it.source == source && (target ?: source) == it.target }

    private const val x86 = "x86"
    private const val amd64 = "amd64"
    private const val x64 = "x64"
    private const val arm64 = "arm64"
    private const val arm = "arm"
  }
}
