package com.garvanex.wear

/** The phases a phone can be in. */
enum class PhonePhase { IDLE, BUSY, RECORDING, PAUSED }
