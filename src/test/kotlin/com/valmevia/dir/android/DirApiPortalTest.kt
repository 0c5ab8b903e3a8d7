/*
 * DirApi against the portal stand-in: a login and whoami that bind the company, and the
 * refusals the client makes itself.
 */
package com.valmevia.dir.android

import com.valmevia.dir.portal.PortalServer
import com.valmevia.dir.portal.PortalState
import java.lang.management.ManagementFactory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * One portal serves the whole class. It is started once before any test, and its
 * setSystemProperties call runs before any test instance builds its DirApi over the Robolectric
 * application.
 */
@RunWith(RobolectricTestRunner::class)
class DirApiPortalTest {
    companion object {
        private lateinit var portal: PortalServer

        @BeforeClass @JvmStatic
        fun startPortal() {
            // Port 0 lets the system choose a free port.
            portal = PortalServer.start(0).also { it.setSystemProperties() }
        }

        @AfterClass @JvmStatic
        fun stopPortal() = portal.stop()
    }

    private val api = DirApi(RuntimeEnvironment.getApplication())

    /**
     * Logs in with the seeded account and binds the company that the login returned as current.
     */
    private fun signIn(): Session =
        runBlocking { api.login(PortalState.SEED_EMAIL, PortalState.SEED_PASSWORD) }.also { api.bindCompany(it.org.id) }

    /**
     * runCatching keeps the thrown error. The cast to ApiException fails the test both when the
     * call succeeds, which gives null, and when it throws anything other than an ApiException.
     */
    private fun failure(block: suspend () -> Unit) =
        runBlocking { runCatching { block() } }.exceptionOrNull() as ApiException

    @Test
    fun loginAndWhoamiBindTheCompany() {
        val login = runBlocking { api.login(PortalState.SEED_EMAIL, PortalState.SEED_PASSWORD) }
        // A login alone binds no company, so a company-scoped call is refused with no_org until
        // bindCompany is called.
        assertEquals("no_org", failure { api.settings() }.code)
        val session = runBlocking { api.whoAmI() }
        // whoAmI on the same cookie must return a Session equal to the one the login returned.
        assertEquals(login, session)
        api.bindCompany(session.org.id)
        assertEquals("Prvo podjetje d.o.o.", runBlocking { api.settings() }.sellerName)
        // X-Dir-Org names the bound company, one of the user's.
        api.bindCompany(session.orgs.single { it.id != session.org.id }.id)
        assertEquals("Drugo podjetje d.o.o.", runBlocking { api.settings() }.sellerName)
    }

    @Test
    fun unauthorisedReplyClearsTheCookie() {
        signIn()
        // The cookie's value after '=' is the server's session key. Removing it under the state's
        // lock ends the session on the server while the client still holds the cookie.
        synchronized(portal.state) { portal.state.sessions.remove(api.sessionCookie!!.substringAfter('=')) }
        assertEquals(401, failure { api.whoAmI() }.status)
        // Besides failing with 401, the call must make the client drop the cookie it held.
        assertNull(api.sessionCookie)
    }

    @Test
    fun replyForAnotherCompanyIsRefused() {
        val session = signIn()
        // The test thread holds the state's monitor while the request runs on Dispatchers.IO. The
        // loop polls a thread dump until some thread reports that monitor as the lock it is
        // waiting on, which puts the request in flight before the binding changes.
        val reply = synchronized(portal.state) {
            val pending = CoroutineScope(Dispatchers.IO).async { runCatching { api.settings() } }
            // The stand-in holds the request until the lock is released; meanwhile the app binds the other company.
            while (ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)
                    .none { it.lockInfo?.identityHashCode == System.identityHashCode(portal.state) }) Thread.sleep(10)
            api.bindCompany(session.orgs.single { it.id != session.org.id }.id)
            pending
        }
        val error = runBlocking { reply.await() }.exceptionOrNull() as ApiException
        // The reply was requested for the first company and arrives after the second was bound, so
        // the client turns it into 409 request_obsolete.
        assertEquals(409 to "request_obsolete", error.status to error.code)
    }
}
