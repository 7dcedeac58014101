// Stand-in for the host's rider RiderActionCallPolicy: decides which side performs a frontend action; with no backend here, the frontend alone.
package com.jetbrains.rider.actions

import com.intellij.openapi.actionSystem.DataContext
import com.jetbrains.rdclient.actions.ActionCallStrategy

open class RiderActionCallPolicy {
  open fun getActionCallStrategy(dataContext: DataContext, frontendActionId: String): ActionCallStrategy =
    ActionCallStrategy.FrontendOnly
}
