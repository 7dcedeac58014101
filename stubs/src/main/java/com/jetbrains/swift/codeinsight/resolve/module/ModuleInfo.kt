// Stand-in for the Swift language engine's ModuleInfo: which module (by name) for which SDK and target triple.
package com.jetbrains.swift.codeinsight.resolve.module

data class ModuleInfo(val name: String,
                      val sdkInfo: SdkInfo? = null,
                      val targetTripleVendor: String? = null,
                      val targetTripleOsVersion: String? = null,
                      val targetTripleSuffix: String? = null)
