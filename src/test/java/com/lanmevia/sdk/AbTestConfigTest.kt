package com.lanmevia.sdk

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** abtestConfig's statuses: the time limit and stop while the config can't be had, then success. */
@RunWith(RobolectricTestRunner::class)
class AbTestConfigTest {
    @Test
    fun timeoutAndStopAnswerZeroUntilTheConfigComesThenItsValues() {
        val backend = GameHost.backend
        // Every config fetch fails until the count is reset, yet init still reports success.
        backend.failNext("/sdk/api/config/", 1000)
        GameHost.start()
        val init = Recorder()
        Lanmevia_UnityPlugin.init("""{"appv":"1.0"}""", init)
        assertEquals("1, Success, ", init.last().substringBefore("{"))

        val timedOut = Recorder()
        // No config within the limit, so after 2.5 s the callback gets 0 and {}.
        Lanmevia_UnityPlugin.abtestConfig(2, 0, timedOut)
        GameHost.wait(2.5)
        assertEquals("0, Success, {}", timedOut.last())

        val stopped = Recorder()
        Lanmevia_UnityPlugin.abtestConfig(60, 0, stopped)
        GameHost.wait(1.0)
        // Nothing arrives within the first second. The stop call answers the waiting request at
        // once.
        assertEquals(0, stopped.calls.size)
        Lanmevia_UnityPlugin.abtestConfigStop()
        assertEquals("0, Success, {}", stopped.last())

        // Failures are cleared, so the callback gets 1 with ab_content as data.
        backend.failNext("/sdk/api/config/", 0)
        backend.setConfig("ab_content", """{"button":"red"}""")
        backend.setConfig("ab_id", "ab-7")
        val loaded = Recorder()
        Lanmevia_UnityPlugin.abtestConfig(30, 0, loaded)
        GameHost.wait(6.0)
        assertEquals("""1, Success, {"button":"red"}""", loaded.last())
    }
}
