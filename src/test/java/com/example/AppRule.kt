package com.example

import com.example.data.local.TerminkoDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

/**
 * Points the app's outside addresses at the stand-in server (the backend left out, so checks
 * scrape) and starts each test from an empty database. Runs before the activity is launched.
 */
class AppRule : ExternalResource() {
    val stub: StubServer get() = sharedStub
    val database: TerminkoDatabase get() = TerminkoDatabase.getDatabase(RuntimeEnvironment.getApplication())

    override fun before() {
        stub.requests.clear()
        stub.discordMessages.clear()
        stub.telegramMessages.clear()
        stub.euPravaDownFromPage = Int.MAX_VALUE
        stub.delayMillis = 0
        System.setProperty("terminko.euprava.url", stub.euPravaUrl)
        System.setProperty("terminko.backend.url", "")
        System.setProperty("terminko.telegram.url", stub.url)
        runBlocking(Dispatchers.IO) { database.clearAllTables() }
    }

    companion object {
        private val sharedStub by lazy { StubServer().start() }
    }
}
