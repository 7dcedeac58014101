/*
 * Carries the icon and the from and to versions shown for a package update, each of which may be
 * null.
 */
package com.jetbrains.cidr.packagemanager.packagemanager.vcpkg.components.packagetree.nodes

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort

import javax.swing.Icon

data class PackageTableTreeNodeLeafUpdateContainer(val icon: Icon?, val from: VCPKGVersionWithPort?, val to: VCPKGVersionWithPort?)
