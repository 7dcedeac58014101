/*
 * Checks that NVCCOutputParser reads the "#$" lines of an nvcc dry run and picks out four values:
 * the CUDA install directory, the C++ standard, the host compiler and its flags. Two runs are
 * covered. In a gcc run, TOP and cicc's --c++17 are present. In a cl.exe run, the compiler path
 * comes from cicc's --compiler_bindir and the absent values come back as empty strings.
 */
package com.jetbrains.cidr.lang.workspace.compiler

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class NVCCOutputParserTest {
  @Test
  fun hostCompilerFlagsAndStandardFromADryRun() {
    val parser = NVCCOutputParser(listOf(
      "#\$ _NVVM_BRANCH_=nvvm",
      "#\$ TOP=/usr/local/cuda/bin/..",
      "#\$ gcc -D__CUDA_ARCH__=520 -E -x c++ -D__CUDACC__ -D__NVCC__ -I\"/usr/local/cuda/include\" \"main.cu\" -o \"main.cpp4.ii\"",
      "#\$ cicc --c++17 --gnu_version=110300 -arch compute_52 \"main.cpp1.ii\""))

    assertEquals("/usr/local/cuda/bin/..", parser.getCUDAInstallDir())
    // The standard comes from the cicc line's --c++17 and comes back as a gcc-style -std=c++17
    // switch.
    assertEquals("-std=c++17", parser.getCxxStandard())
    assertEquals("gcc", parser.getCompiler())
    // The compiler in front and the input/output triple at the end are not flags.
    assertEquals(listOf("-D__CUDA_ARCH__=520", "-E", "-x", "c++", "-D__CUDACC__", "-D__NVCC__", "-I/usr/local/cuda/include"),
                 parser.getFlags())
  }

  @Test
  fun onWindowsTheHostCompilerComesFromTheCompilerBindir() {
    val parser = NVCCOutputParser(listOf(
      "#\$ _WIN_PLATFORM=x64",
      "#\$ cl.exe /nologo /E /TP -D__CUDACC__ -D__NVCC__ /EHsc \"main.cu\"",
      "#\$ cicc --compiler_bindir \"C:/VC/bin/../x\" \"main.ii\""))

    // The expected path is built from the --compiler_bindir value and the cl.exe name, not from
    // the bare cl.exe on the host line.
    assertEquals("C:/VC/bin/cl.exe", parser.getCompiler())
    // /nologo and /E are missing from the expected flags, while /TP and /EHsc stay.
    assertEquals(listOf("/TP", "-D__CUDACC__", "-D__NVCC__", "/EHsc"), parser.getFlags())
    assertEquals("", parser.getCxxStandard())
    assertEquals("", parser.getCUDAInstallDir())
  }
}
