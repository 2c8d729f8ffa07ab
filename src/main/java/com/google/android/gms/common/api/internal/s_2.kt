package com.google.android.gms.common.api.internal

typealias s_2<A, B> = RemoteCall<A, B>
