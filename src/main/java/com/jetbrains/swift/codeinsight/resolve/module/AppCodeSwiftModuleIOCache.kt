/*
 * Looks up SDK metadata for cached Swift module files and memoizes it per SDK directory. It
 * expects the path layout version/architecture/sdk/x/file and reads the SDK name, variant,
 * architecture and version from those directory names. The Xcode build version string passed to
 * the superclass ties this cache to the installed Xcode.
 */
package com.jetbrains.swift.codeinsight.resolve.module

import com.intellij.openapi.util.Version
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.ConcurrencyUtil
import com.jetbrains.cidr.CidrZipBackedCache
import com.jetbrains.cidr.lang.OCLog
import com.jetbrains.cidr.xcode.Xcode
import com.jetbrains.cidr.xcode.frameworks.AppleSdkManager
import java.util.concurrent.ConcurrentHashMap

class AppCodeSwiftModuleIOCache : SwiftModuleIOCacheImpl(Xcode.getBuildVersionString()) {
  /**
   * False when Xcode reports its version as "unknown".
   */
  override val shouldBeTested: Boolean
    get() = Xcode.getVersionString() != "unknown"
  private val mySDKCache = ConcurrentHashMap<VirtualFile, SdkInfo>()

  override fun getSDKInfoByCachedFile(cachedFile: VirtualFile): SdkInfo {
    // The SDK directory sits two levels above the file; if it is null, assertTrue reports it and
    // the !! below then throws.
    val sdkDir = cachedFile.parent?.parent
    OCLog.LOG.assertTrue(sdkDir != null, cachedFile)

    mySDKCache[sdkDir!!]?.let {
      return it
    }
    val newSdkInfo = inferSdkInfo(sdkDir)
    // cacheOrGet keeps whichever value was stored first, so threads racing on the same SDK all get
    // one shared instance.
    return ConcurrencyUtil.cacheOrGet(mySDKCache, sdkDir, newSdkInfo)
  }

  private fun inferSdkInfo(sdkDir: VirtualFile): SdkInfo {
    val architectureDir = sdkDir.parent
    val versionDir = architectureDir.parent

    // A directory name with a variant part resolves to that variant of the found SDK.
    val (sdkName, sdkVariant) = CidrZipBackedCache.parseSdkNameAndVariant(sdkDir.name)
    var sdk = AppleSdkManager.getInstance().findSdk(sdkName)
    if (sdkVariant != null) {
      sdk = sdk?.getVariant(sdkVariant)
    }
    OCLog.LOG.assertTrue(sdk != null, sdkName)

    // The version comes from the grandparent directory's name, and the !! throws if that name does
    // not parse.
    return SdkInfo(
      sdkName = sdkName,
      sdkTypeName = sdk!!.platformName,
      architecture = architectureDir.name,
      homePath = sdk.homePath,
      sdkVersion = Version.parseVersion(versionDir.name)!!,
      sdkVariant = sdkVariant,
      defaultLLVMTargetTripleBase = sdk.defaultLLVMTargetTripleBase
    )
  }
}
