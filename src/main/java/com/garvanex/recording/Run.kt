package com.garvanex.recording

/** One span of recording: a start mark, and an end mark unless it is still running. */
data class Run(val start: Long, val end: Long?)
