// Stand-in for the host's rd platform cancellable call: performs the call synchronously.
package com.jetbrains.rd.platform.util

import com.jetbrains.rd.framework.IRdCall

fun <TReq, TRes> IRdCall<TReq, TRes>.callWithCancellation(request: TReq): TRes = sync(request)
