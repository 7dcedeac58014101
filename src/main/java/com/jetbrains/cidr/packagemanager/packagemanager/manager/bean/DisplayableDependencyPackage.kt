package com.jetbrains.cidr.packagemanager.packagemanager.manager.bean

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import org.jetbrains.annotations.Nls

/**
 * Base class for packages representation (presented in table).
 *
 * @property name the name of a package
 * @property version the version of a package
 */
open class DisplayableDependencyPackage(@Nls val name: String, @Nls val version: VCPKGVersionWithPort?)
