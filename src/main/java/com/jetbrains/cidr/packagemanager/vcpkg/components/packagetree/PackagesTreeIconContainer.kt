package com.jetbrains.cidr.packagemanager.vcpkg.components.packagetree

import javax.swing.Icon

/**
 * The icon cell of a package row (the upgrade mark).
 */
class PackagesTreeIconContainer(val icon: Icon?)
