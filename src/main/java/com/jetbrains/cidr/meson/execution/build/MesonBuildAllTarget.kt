/*
 * A non-executable target that groups MesonBuildAllConfiguration instances under the bundle's
 * build-all label. The single-configuration constructor wraps its argument in a one-element list.
 */
package com.jetbrains.cidr.meson.execution.build

import com.jetbrains.cidr.meson.bundle.MesonBundle

class MesonBuildAllTarget :
		MesonBuildTarget
{
	constructor(projectName: String, configurations: List<MesonBuildAllConfiguration>) :
			super(projectName, MesonBundle.message("build.all.target.name"), configurations)

	constructor(projectName: String, configuration: MesonBuildAllConfiguration) :
			this(projectName, listOf(configuration))

	override fun isExecutable(): Boolean = false
}
