// Stand-in for the host's rdclient synchronous call: asks the backend and waits for its answer.
package com.jetbrains.rdclient.util.idea

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall

fun <TReq, TRes> IRdCall<TReq, TRes>.callSynchronously(request: TReq, protocol: IProtocol): TRes? = sync(request)
