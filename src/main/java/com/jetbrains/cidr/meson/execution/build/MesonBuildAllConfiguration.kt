/*
 * A build configuration for the whole profile. It passes null and Type.Other to
 * MesonBuildConfiguration, shows the bundle's build-all label, and prints only the profile and
 * toolchain names in toString.
 */
package com.jetbrains.cidr.meson.execution.build

import com.jetbrains.cidr.meson.bundle.MesonBundle
import java.nio.file.Path

class MesonBuildAllConfiguration(profileName: String, toolchainName: String?, buildDir: Path, mesonExecutable: String) :
		MesonBuildConfiguration(profileName, toolchainName, buildDir, mesonExecutable, null, MesonBuildConfiguration.Type.Other) {
	override fun getDisplayName(): String {
		return MesonBundle.message("build.all.target.name")
	}

	override fun toString(): String {
		return this.javaClass.simpleName + "(profileName = " + profileName + ", toolchainName = " + toolchainName + ")"
	}
}
