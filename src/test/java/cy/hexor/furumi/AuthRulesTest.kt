/*
 * Checks the auth pieces, built by hand, against the stub server: the error parser's message
 * rules, the authenticator's refresh and give-up decisions, and the interceptor's header rules.
 * Helpers build requests and 401 responses, and signIn supplies real tokens that the test then
 * reads from storage.
 */
package cy.hexor.furumi

import cy.hexor.furumi.data.local.AuthSessionStorage
import cy.hexor.furumi.data.remote.AccessTokenInterceptor
import cy.hexor.furumi.data.remote.AppClientInfo
import cy.hexor.furumi.data.remote.AuthApiErrorParser
import cy.hexor.furumi.data.remote.AuthAuthenticator
import cy.hexor.furumi.data.remote.AuthEndpoints
import cy.hexor.furumi.di.NetworkModule
import cy.hexor.furumi.di.StorageModule
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The rules under sign-in and staying signed in: error messages, refresh and its give-up cases, token attach. */
class AuthRulesTest : AppTest() {
    private val moshi = StorageModule.provideMoshi()
    /**
     * Built on first use; the tests read from it the tokens that signIn saved.
     */
    private val storage by lazy { AuthSessionStorage(RuntimeEnvironment.getApplication(), moshi) }

    private fun request(path: String, auth: String? = null) =
        Request.Builder().url(server.baseUrl + path).apply { auth?.let { header("Authorization", it) } }.build()

    /**
     * The code defaults to 401. A prior response marks this one as an answer to a request that was
     * already retried.
     */
    private fun response(request: Request, code: Int = 401, prior: Response? = null) = Response.Builder()
        .request(request).protocol(Protocol.HTTP_1_1).code(code).message("").priorResponse(prior).build()

    @Test
    fun errorParserMessages() {
        val parser = AuthApiErrorParser(moshi)
        fun message(code: Int, body: String) =
            parser.messageFrom(retrofit2.Response.error<Any>(code, body.toResponseBody("application/json".toMediaType())))
        // A non-empty "error" field is used as the message as it stands.
        assertEquals("Playlist not found", message(404, """{"error":"Playlist not found"}"""))
        // A blank body gives "Server error" plus the code alone.
        assertEquals("Server error 500", message(500, " "))
        val html = "<html><body>" + "Bad gateway ".repeat(20)
        // Other bodies are appended after a colon, cut to 160 characters.
        assertEquals("Server error 502: " + html.take(160), message(502, html))
        // An empty "error" field or another key falls back to the raw body.
        assertEquals("""Server error 400: {"error":""}""", message(400, """{"error":""}"""))
        assertEquals("""Server error 409: {"message":"taken"}""", message(409, """{"message":"taken"}"""))
    }

    @Test
    fun authenticatorRefreshesOnceAndGivesUpOtherwise() {
        var refreshCalls = 0
        val api = NetworkModule.provideAuthApi(OkHttpClient(), moshi)
        // The lambda counts each time the authenticator asks for the API, which here means each
        // refresh attempt.
        val authenticator = AuthAuthenticator(storage, AuthEndpoints()) { refreshCalls++; api }
        fun retry(path: String, auth: String?, prior: Response? = null) = authenticator.authenticate(null, response(request(path, auth), prior = prior))

        // Without tokens, for the login and refresh paths, and for a response that already has a
        // prior, the authenticator returns null without fetching the API; the zero count below
        // proves it.
        assertNull("no tokens", retry("/api/likes", null))
        signIn(activity())
        val old = storage.getTokens()!!
        assertNull("login", retry("/api/auth/login", null))
        assertNull("refresh", retry("/api/auth/refresh", old.authorizationHeader))
        assertNull("already retried", retry("/api/likes", old.authorizationHeader, response(request("/api/likes"))))
        assertEquals(0, refreshCalls)

        // A plain 401 with a current token refreshes and returns a retry that carries the new
        // header.
        val retried = retry("/api/likes", old.authorizationHeader)!!
        val fresh = storage.getTokens()!!
        assertNotEquals(old.accessToken, fresh.accessToken)
        assertEquals(fresh.authorizationHeader, retried.header("Authorization"))
        // A call that still carried the old token while another refreshed gets the new one without a second refresh.
        assertEquals(fresh.authorizationHeader, retry("/api/likes", old.authorizationHeader)!!.header("Authorization"))
        assertEquals(1, refreshCalls)

        // A refresh token the server refuses makes the authenticator return null and leaves the
        // stored access token unchanged.
        storage.saveTokens(fresh.copy(refreshToken = "rt-revoked"))
        assertNull("refresh refused", retry("/api/likes", fresh.authorizationHeader))
        assertEquals(fresh.accessToken, storage.getTokens()!!.accessToken)
    }

    @Test
    fun interceptorAttachesTheTokenExceptToLoginAndRefresh() {
        val seen = mutableListOf<Request>()
        val client = OkHttpClient.Builder()
            .addInterceptor(AccessTokenInterceptor(storage, AuthEndpoints(), AppClientInfo()))
            .addInterceptor { chain -> seen += chain.request(); response(chain.request(), 204).newBuilder().body("".toResponseBody()).build() }
            .build()
        fun sent(path: String, auth: String? = null): Request { client.newCall(request(path, auth)).execute().close(); return seen.last() }

        // Without stored tokens no Authorization header is added.
        assertNull("no tokens", sent("/api/likes").header("Authorization"))
        signIn(activity())
        val header = storage.getTokens()!!.authorizationHeader
        assertEquals(header, sent("/api/likes").header("Authorization"))
        assertNull(sent("/api/auth/login").header("Authorization"))
        assertNull(sent("/api/auth/refresh").header("Authorization"))
        // A header the caller sets on logout is kept as it is.
        assertEquals("Bearer given", sent("/api/auth/logout", "Bearer given").header("Authorization"))
        // The User-Agent is added even on login, where no token is attached.
        assertEquals(AppClientInfo().userAgent, sent("/api/auth/login").header("User-Agent"))
    }
}
