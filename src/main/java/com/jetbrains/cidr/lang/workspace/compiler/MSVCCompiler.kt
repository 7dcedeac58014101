package com.jetbrains.cidr.lang.workspace.compiler

import com.intellij.execution.ExecutionException
import com.intellij.execution.configurations.GeneralCommandLine
import com.jetbrains.cidr.lang.CLanguageKind
import com.jetbrains.cidr.lang.OCLanguageKind
import com.jetbrains.cidr.lang.toolchains.CidrCompilerSwitches
import com.jetbrains.cidr.lang.toolchains.CidrToolEnvironment
import com.jetbrains.cidr.lang.workspace.headerRoots.HeadersSearchPath
import java.io.File

/**
 * MSVC (cl.exe) and compilers with its command line. cl.exe cannot print its predefined macros,
 * so the info is what the switches give: the "/D" macros and the "/I" paths, then the system paths
 * of the INCLUDE variable of the environment the compiler runs in.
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
    val include = GeneralCommandLine().also { myEnvironment.prepare(it, CidrToolEnvironment.PrepareFor.BUILD) }.effectiveEnvironment["INCLUDE"]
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

/**
 * Names of the macros the Microsoft compiler predefines itself (not through switches or headers).
 */
fun getBuiltinMacrosNames(): List<String> = listOf(
  "_MSC_VER", "_MSC_FULL_VER", "_MSC_BUILD", "_MSC_EXTENSIONS", "_MSVC_LANG", "_MSVC_TRADITIONAL",
  "_WIN32", "_WIN64", "_M_IX86", "_M_X64", "_M_AMD64", "_M_ARM", "_M_ARM64", "_M_IX86_FP",
  "_CPPRTTI", "_CPPUNWIND", "_NATIVE_WCHAR_T_DEFINED", "_WCHAR_T_DEFINED", "_INTEGRAL_MAX_BITS",
  "_MT", "_DLL", "_DEBUG", "_CHAR_UNSIGNED", "_CONTROL_FLOW_GUARD", "_OPENMP", "_M_FP_PRECISE",
  "__STDC_HOSTED__", "__cplusplus", "__COUNTER__", "__DATE__", "__TIME__", "__FILE__", "__LINE__",
  "__FUNCTION__", "__FUNCDNAME__", "__FUNCSIG__", "__TIMESTAMP__", "__BOOL_DEFINED"
)
