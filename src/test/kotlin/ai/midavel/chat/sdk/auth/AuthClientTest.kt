package ai.midavel.chat.sdk.auth

import ai.midavel.chat.sdk.auth.dto.CompleteOtpChallengeRequest
import ai.midavel.chat.sdk.auth.dto.StartOtpChallengeRequest
import ai.midavel.chat.sdk.identity.IdentityClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpClient
import ai.midavel.chat.sdk.transport.MidavelChatHttpException
import ai.midavel.chat.stubs.gateway.StandInGateway
import ai.midavel.chat.testing.signIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import kotlin.test.assertIs
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthClientTest {
    private val gateway = StandInGateway().start()

    @After
    fun stop() = gateway.stop()

    @Test
    fun signInGivesASessionTheGatewayAccepts() = runBlocking {
        val signedIn = gateway.signIn("+255712345678")
        // A new account has registered one device, so the listing must hold exactly the session's
        // device.
        val devices = IdentityClient(signedIn.http(gateway)).listDevicesFor(signedIn.session.userId)
        assertEquals(listOf(signedIn.session.deviceId), devices.map { it.deviceId })
    }

    @Test
    fun wrongCodeAndMissingTokenAreRejected() = runBlocking {
        // The token provider always gives null, so the client makes calls without a session.
        val http = MidavelChatHttpClient(gateway.baseUrl, { null })
        val challenge = AuthClient(http).startOtpChallenge(StartOtpChallengeRequest("+255700000001"))
        // Picks a code sure to differ from the real one. If the gateway issued 000000, the test
        // sends 111111; otherwise it sends 000000.
        val wrong = if (gateway.lastOtpFor("+255700000001") == "000000") "111111" else "000000"
        assertIs<MidavelChatHttpException.BadRequest>(
            runCatching {
                AuthClient(http).completeOtpChallenge(CompleteOtpChallengeRequest(challenge.challengeId, wrong))
            }.exceptionOrNull(),
        )
        assertIs<MidavelChatHttpException.Unauthorized>(
            runCatching { IdentityClient(http).listDevicesFor("anyone") }.exceptionOrNull(),
        )
        // assertIs returns its value, so this Unit makes runBlocking, and with it the JUnit
        // method, return Unit.
        Unit
    }
}
