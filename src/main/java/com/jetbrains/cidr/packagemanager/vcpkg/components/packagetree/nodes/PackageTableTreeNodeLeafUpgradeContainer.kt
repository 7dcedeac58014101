package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree.nodes

import com.jetbrains.cidr.packagemanager.vcpkg.VCPKGVersionWithPort
import javax.swing.Icon

/**
 * The upgrade a package row offers: its mark and the installed and the newer version.
 */
internal data class PackageTableTreeNodeLeafUpgradeContainer(val icon: Icon?, val from: VCPKGVersionWithPort?, val to: VCPKGVersionWithPort?)
