package com.pelvovan.hub

/**
 * A groups-data failure. [code] is a short machine-readable constant, also used as the message.
 */
class GroupError(val code: String) : Exception(code)
