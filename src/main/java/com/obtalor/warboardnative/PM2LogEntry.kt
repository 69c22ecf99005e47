package com.obtalor.warboardnative

/** One line of the server's log buffer; ts is epoch milliseconds. */
data class PM2LogEntry(val ts: Long, val level: String, val message: String)
