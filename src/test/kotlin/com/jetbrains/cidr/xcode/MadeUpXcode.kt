/*
 * Builds a minimal Xcode directory tree under a given folder, holding one iOS platform with one
 * SDK, and makes it the selected Xcode. The application has to be started, and XcodeSettingsBase
 * registered, before the path can be selected.
 */
package com.jetbrains.cidr.xcode

import com.intellij.idea.startApplication
import com.jetbrains.cidr.xcode.plist.Plist
import com.jetbrains.cidr.xcode.plist.XMLPlistDriver
import java.io.File

/** Starts the application with a made-up Xcode under [dir] selected, holding one SDK, iOS 17.0 (iphoneos17.0); gives that SDK's root. */
fun selectMadeUpXcodeWithIosSdk(dir: File): File {
  val developer = File(dir, "Xcode.app/Contents/Developer")
  val ios = File(developer, "Platforms/iPhoneOS.platform")
  // The platform's Info.plist gives its name, description and version. The SDK below reports the
  // same name through PLATFORM_NAME.
  XMLPlistDriver().write(Plist(mapOf("Name" to "iphoneos", "Description" to "iOS", "Version" to "17.0")), File(ios, "Info.plist"))
  val sdkRoot = File(ios, "Developer/SDKs/iPhoneOS17.0.sdk")
  XMLPlistDriver().write(Plist(mapOf("CanonicalName" to "iphoneos17.0", "DisplayName" to "iOS 17.0", "Version" to "17.0",
                                     "DefaultProperties" to Plist(mapOf("PLATFORM_NAME" to "iphoneos")))),
                         File(sdkRoot, "SDKSettings.plist"))
  // Registers XcodeSettingsBase as its own service implementation. Xcode is then chosen by the
  // path set on the next line rather than by discovery.
  startApplication(emptyList()).registerService("com.jetbrains.cidr.xcode.XcodeSettingsBase", "com.jetbrains.cidr.xcode.XcodeSettingsBase")
  // The selected path is the Developer folder inside the bundle, not the .app itself.
  XcodeSettingsBase.getInstance().setSelectedXcodePath(developer.path)
  return sdkRoot
}
