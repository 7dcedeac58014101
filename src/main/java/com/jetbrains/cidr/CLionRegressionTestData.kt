/*
 * A catalogue of projects for CLion regression tests. Each ProjectDescription holds a display
 * name, a project path and an archive path. Because each entry is a @JvmField on an object, Java
 * code reads it as a static field, for example CLionRegressionTestData.ZLIB, with no getter.
 */
package com.jetbrains.cidr

import kotlin.jvm.JvmField

object CLionRegressionTestData {
  @JvmField val BASIC_CPP11: ProjectDescription = ProjectDescription(
    "Basic C++11", 
    "projects/clion/basic_cpp11", 
    "projects/clion/basic_cpp11.zip")
  
  @JvmField val BASIC_DEMO: ProjectDescription = ProjectDescription(
    "BasicDemo",
    "projects/basicDemo",
    "projects/basicDemo.zip")

  @JvmField val CMAKE_30: ProjectDescription = ProjectDescription(
    "CMake 3.0.0", 
    "projects/clion/cmake_3.0.0",
    "projects/clion/cmake_3.0.0.zip")
  
  @JvmField val CMAKE_40: ProjectDescription = ProjectDescription(
    "CMake 4.0.0", 
    "projects/clion/cmake_4.0.0", 
    "projects/clion/cmake_4.0.0.zip")
  
  @JvmField val LLVM_3_5: ProjectDescription = ProjectDescription(
    "LLVM 3.5", 
    "projects/llvm_350", 
    "projects/llvm_350.zip")
  
  /**
   * The project path points into the llvm subdirectory, not into the archive's top level.
   */
  @JvmField val LLVM_15: ProjectDescription = ProjectDescription(
    "LLVM 15.0", 
    "projects/llvm_150/llvm", 
    "projects/llvm_150.zip")
  
  /**
   * Uses the same archive as LLVM_3_5 and opens the lldb tree inside it as its own project.
   */
  @JvmField val LLDB_35: ProjectDescription = ProjectDescription(
    "LLDB 3.5", 
    "projects/llvm_350/tools/lldb", 
    "projects/llvm_350.zip")
  
  @JvmField val ZLIB: ProjectDescription = ProjectDescription(
    "ZLIB", 
    "projects/zlib", 
    "projects/zlib.zip")
  
  /**
   * Both Z3 entries share the project path projects/z3 and differ only in their archives, 4.10.0
   * and 4.15.2.
   */
  @JvmField val Z3_4_10: ProjectDescription = ProjectDescription(
    "Z3 4.10.0",
    "projects/z3",
    "projects/z3-4.10.0.zip"
  )
  
  @JvmField val Z3_4_15_2: ProjectDescription = ProjectDescription(
    "Z3 4.15.2",
    "projects/z3",
    "projects/z3-4.15.2.zip"
  )
  
  @JvmField val DFA_BENCHMARKS: ProjectDescription = ProjectDescription(
    "DFA_BENCHMARKS",
    "projects/DfaFastBenchmarkData",
    "projects/DfaFastBenchmarkData.zip"
  )
  
  @JvmField val SOUNDTOUCH: ProjectDescription = ProjectDescription(
    "SoundTouch",
    "projects/soundtouch",
    "projects/soundtouch.zip"
  )
  
  @JvmField val OPENJPEG: ProjectDescription = ProjectDescription(
    "OpenJPEG",
    "projects/openjpeg",
    "projects/openjpeg.zip"
  )
  
  @JvmField val TEEWORLDS: ProjectDescription = ProjectDescription(
    "Teeworlds",
    "projects/teeworlds",
    "projects/teeworlds.zip"
  )
  
  @JvmField val DOOM: ProjectDescription = ProjectDescription(
    "DOOM",
    "projects/DOOM",
    "projects/DOOM.zip"
  )
  
  @JvmField val RANGE_V3: ProjectDescription = ProjectDescription(
    "Range v3",
    "projects/range-v3",
    "projects/range-v3.zip"
  )
  
  /**
   * The archive path here is the same as the project path and has no .zip suffix.
   */
  @JvmField val DEBUGGER_PERFORMANCE: ProjectDescription = ProjectDescription(
    "DebuggerPerformance",
    "projects/DebuggerPerformance",
    "projects/DebuggerPerformance"
  )
}
