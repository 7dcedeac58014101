package com.jetbrains.cidr.xcode.model;

import com.jetbrains.cidr.xcode.RWASupport;

/**
 * The read/write access checker of one loaded project or workspace file.
 */
public class RWAChecker extends RWASupport.SimpleChecker {
}
