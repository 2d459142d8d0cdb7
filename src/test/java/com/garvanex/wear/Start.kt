package com.garvanex.wear

import org.junit.Test

/**
 * Starts the app as the system does (GarvanexApp, then MainActivity from the manifest), lets the
 * splash pass and prints the home screen top to bottom. Not part of the test run:
 * `mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false`.
 */
class Start : AppTest() {
    @Test
    fun start() {
        texts(launch().get()).forEach(::println)
    }
}
