/*
 * Run profile that can give the build configuration for a destination, which may be null, or
 * return null.
 */
package com.jetbrains.cidr.execution;

import org.jetbrains.annotations.Nullable;

public interface AppCodeRunProfile extends CidrRunProfile  {
    @Nullable
    BuildConfiguration getBuildConfiguration(@Nullable final BuildDestination destination);
}
