// Stand-in for the host platform's XDebugSessionData: what is kept with a debug session besides it (user data).
package com.intellij.xdebugger.impl;

import com.intellij.openapi.util.UserDataHolderBase;

public class XDebugSessionData extends UserDataHolderBase {
}
