package com.peldetor.android.verify

/** Outcome of the IPv6 leak probe. */
internal enum class Ipv6Probe { NO_GLOBAL_V6, NO_TUNNEL_NET, REACHED, UNEVALUABLE }
