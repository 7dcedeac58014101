package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

/**
 * MSVC (cl.exe) and compilers with its command line. cl.exe cannot print its predefined macros,
 * so the info is what the switches give: the "/D" macros and the "/I" paths, then the system paths
 * of the environment's INCLUDE variable.
 */
open class MSVCCompiler(executable: File,
                        workingDirectory: File,
                        environment: CidrToolEnvironment,
                        tempFilesPool: TempFilesPool) : OCCompilerBase(executable, workingDirectory, environment, tempFilesPool) {

  @Throws(ExecutionException::class)
  override fun collectInfo(languageKind: OCLanguageKind, switches: CidrCompilerSwitches): CompilerInfo {
    val defines = ArrayList<String>()
    val paths = ArrayList<HeadersSearchPath>()
    val list = switches.getList(CidrCompilerSwitches.Format.RAW)
    var index = 0
    while (index < list.size) {
      val switch = list[index]
      val option = if (switch.startsWith("/") || switch.startsWith("-")) switch.substring(1) else null
      when {
        option == null -> {}
        option == "D" || option == "I" -> {
          list.getOrNull(index + 1)?.let { if (option == "D") defines.add(define(it)) else paths.add(HeadersSearchPath(it, HeadersSearchPath.Kind.USER)) }
          index++
        }
        option.startsWith("D") -> defines.add(define(option.substring(1)))
        option.startsWith("I") -> paths.add(HeadersSearchPath(option.substring(1), HeadersSearchPath.Kind.USER))
      }
      index++
    }
    val include = System.getenv("INCLUDE")
    if (include != null) {
      include.split(';').filter { it.isNotBlank() }.forEach { paths.add(HeadersSearchPath(it, HeadersSearchPath.Kind.SYSTEM)) }
    }
    return CompilerInfo(switches, defines, emptyMap(), paths, emptyList(), emptyList(), emptyList(), 0)
  }

  companion object {
    private fun define(body: String): String {
      val name = body.substringBefore('=')
      val value = if (body.contains('=')) body.substringAfter('=') else "1"
      return "#define $name $value"
    }

    /**
     * "/Tc" and "/TC" (a C file, all C files) give C, "/Tp" and "/TP" give C++; the last one wins,
     * null when there is none.
     */
    @JvmStatic
    fun resolveLanguage(switches: List<String>): OCLanguageKind? {
      var result: OCLanguageKind? = null
      for (switch in switches) {
        if (switch.length < 3 || (switch[0] != '/' && switch[0] != '-') || switch[1] != 'T') continue
        when (switch[2]) {
          'c', 'C' -> result = CLanguageKind.C
          'p', 'P' -> result = CLanguageKind.CPP
        }
      }
      return result
    }
  }
}
