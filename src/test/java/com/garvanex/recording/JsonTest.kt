/*
 * Checks that Json.write followed by Json.read gives back equal nested maps, lists, booleans,
 * numbers and JSON nulls, and that any text which is not a JSON object reads as null.
 */
package com.garvanex.recording

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JsonTest {
    @Test
    fun nestedMapsAndListsWithNullRoundTrip() {
        val map = mapOf(
            "id" to "w1/2",
            "at" to 1_700_000_000_000L,
            "done" to true,
            "owner" to null,
            "runs" to listOf(mapOf("start" to 1, "end" to null), mapOf("start" to 2.5, "end" to 3)),
            "extra" to mapOf("mode" to "online"),
        )
        // Equality holds only if parsing returns the Long, the Ints and the Double 2.5 as the same
        // boxed types.
        assertEquals(map, Json.read(Json.write(map)))
    }

    @Test
    fun textThatIsNotAnObjectReadsAsNull() {
        assertNull(Json.read("not json"))
        // This is valid JSON, but an array rather than an object.
        assertNull(Json.read("[1, 2]"))
        assertNull(Json.read("{\"a\": "))
        assertNull(Json.read(""))
    }
}
