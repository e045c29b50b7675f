/*
 * Decodes a JSON object's servers array; an absent key gives an empty list.
 */
package com.peldetor.android.cp

import kotlinx.serialization.Serializable

@Serializable
internal data class ServersResponse(val servers: List<Server> = emptyList())
