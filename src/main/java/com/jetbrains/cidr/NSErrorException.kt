/*
 * Checked execution failure whose message is the NSError's localized description.
 */
package com.jetbrains.cidr

import com.intellij.execution.ExecutionException
import com.intellij.ui.mac.foundation.ID

class NSErrorException(nsError: ID) : ExecutionException(getLocalizedDescription(nsError))
