package com.jetbrains.cidr.execution;

import com.intellij.execution.configurations.RunProfile;

/**
 * A run profile of the C/C++ tools: the run configurations the CIDR runners accept.
 */
public interface CidrRunProfile extends RunProfile {
}
