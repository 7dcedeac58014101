/*
 * Registers MSVC as a built-in compiler kind, with language detection, switch building and
 * compiler instances all backed by the MSVC classes. It also rewrites precompiled-header switches
 * so that headers are force-included rather than read from a generated PCH.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrSwitchBuilder
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import java.io.File

object MSVCCompilerKind : OCBuiltInCompilerKind() {

  override fun getDisplayName(): String = "MSVC"

  override fun resolveLanguage(switches: List<String>): OCLanguageKind? = MSVCCompiler.resolveLanguage(switches)

  override fun getSwitchBuilder(cidrSwitchBuilder: CidrSwitchBuilder): MSVCSwitchBuilder = MSVCSwitchBuilder(cidrSwitchBuilder)

  override fun getCompilerInstance(executable: File,
                                   workingDirectory: File,
                                   environment: CidrToolEnvironment,
                                   tempFilesPool: TempFilesPool): MSVCCompiler =
    MSVCCompiler(executable, workingDirectory, environment, tempFilesPool)

  /**
   * Walks the switches in order and keeps every unrelated switch where it was. For example,
   * ["/Ycpch.h", "/Yupch.h", "/FIpch.h", "/O2"] becomes ["/FIpch.h", "/O2"].
   */
  override fun fixPchSwitches(switches: List<String>): List<String> {
    val processedPchList = mutableSetOf<String>()
    return switches.fold(ArrayList<String>()) { newSwitches, switch ->
      when {
        switch.startsWith("/Yu") || switch.startsWith("/FI") -> {
          // All four prefixes are three characters long, so this strips any of them and leaves
          // only the path.
          val pchFilePath = switch.substring(3)
          // The set is keyed on the path alone, so /Yu and /FI naming the same header reduce to
          // one /FI at the first occurrence.
          if (pchFilePath !in processedPchList) {
            newSwitches.add("/FI${pchFilePath}") // Replace it with /FI{path}
            processedPchList.add(pchFilePath)
          }
          // else we drop the switch
        }
        switch.startsWith("/Yc") || switch.startsWith("/Fp") -> {
          // We also drop "compile pch" and "use this generated pch" switches
        }
        else -> newSwitches.add(switch)
      }
      newSwitches
    }
  }
}
