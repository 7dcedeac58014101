// Stand-in for the host's rider C++ call helper: performs a protocol call synchronously.
package com.jetbrains.rider.cpp.utils

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.IRdCall

fun <TReq, TRes> IRdCall<TReq, TRes>.callWithCancellation(protocol: IProtocol, request: TReq): TRes = sync(request)
