/*
 * Adapts the Scribe OAuth 2.0 framework to the Withings endpoints. getAuthorizationUrl builds the
 * user-facing URL with a fresh random state, which the companion keeps until matchesState confirms
 * the redirect. createService returns a service whose getAccessToken posts either an
 * authorization-code exchange or a refresh. The extractor pulls the access and refresh tokens out
 * of the JSON body with regexes. newState must have run before matchesState can return true.
 */
package peltavik.bustan.net

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Objects
import java.util.regex.Pattern

import org.scribe.builder.api.DefaultApi20
import org.scribe.exceptions.OAuthException
import org.scribe.extractors.AccessTokenExtractor
import org.scribe.model.OAuthConfig
import org.scribe.model.OAuthRequest
import org.scribe.model.Token
import org.scribe.model.Verb
import org.scribe.model.Verifier
import org.scribe.oauth.OAuth20ServiceImpl
import org.scribe.oauth.OAuthService
import org.scribe.utils.OAuthEncoder
import org.scribe.utils.Preconditions

public class WithingApi2 : DefaultApi20() {
    override fun getAccessTokenEndpoint(): String {
        return "https://wbsapi.withings.net/v2/oauth2"
    }

    override fun getAccessTokenExtractor(): AccessTokenExtractor {
        // Both tokens must be present. The access token becomes the Token's token and the refresh
        // token its secret, and the whole body is kept as the raw response. Example: a body
        // containing "access_token":"a1","refresh_token":"r1" gives Token("a1", "r1", body).
        return AccessTokenExtractor { response ->
            Preconditions.checkEmptyString(response,
                "Response body is incorrect. Can't extract a token from an empty string")
            // Each pattern captures characters up to the first quote or ampersand. The two fields
            // are matched independently, so they may appear in either order.
            val matcherAccess = Pattern.compile("\"access_token\":\"([^&\"]+)\"")
                .matcher(response)
            val matcherRefresh = Pattern.compile("\"refresh_token\":\"([^&\"]+)\"")
                .matcher(response)
            if (matcherAccess.find() && matcherRefresh.find()) {
                val accessToken = OAuthEncoder.decode(Objects.requireNonNull(matcherAccess.group(1)))
                val refreshToken = OAuthEncoder.decode(Objects.requireNonNull(matcherRefresh.group(1)))
                Token(accessToken, refreshToken, response)
            } else {
                throw OAuthException("Response body is incorrect. Can't extract a token and refresh from this: '$response'",
                    null)
            }
        }
    }

    override fun getAuthorizationUrl(config: OAuthConfig): String {
        // Each call makes a new state and overwrites any pending one, so only the redirect from
        // the most recently built URL can pass matchesState.
        return if (config.hasScope()) {
            String.format(SCOPED_AUTHORIZE_URL, config.apiKey,
                OAuthEncoder.encode(config.callback),
                newState(),
                OAuthEncoder.encode(config.scope))
        } else {
            String.format(AUTHORIZE_URL, config.apiKey,
                OAuthEncoder.encode(config.callback),
                newState())
        }
    }

    override fun getAccessTokenVerb(): Verb {
        return Verb.POST
    }

    override fun createService(config: OAuthConfig): OAuthService {
        return WithingsOAuth2Service(this, config)
    }

    private class WithingsOAuth2Service(private val api: DefaultApi20, private val config: OAuthConfig) :
        OAuth20ServiceImpl(api, config) {
        /**
         * A null token means a first login, which sends the verifier's code if one is given. A
         * non-null token means a refresh, which sends its secret as the refresh token. When the
         * service is built through createService, the verb is always POST.
         */
        override fun getAccessToken(requestToken: Token?, verifier: Verifier?): Token {
            val request = OAuthRequest(api.accessTokenVerb, api.accessTokenEndpoint)
            when (api.accessTokenVerb) {
                // POST: exchange the authorization code, or refresh when a token is given
                Verb.POST -> if (requestToken == null) {
                    request.addBodyParameter("action", "requesttoken")
                    request.addBodyParameter("client_id", config.apiKey)
                    request.addBodyParameter("client_secret", config.apiSecret)
                    if (verifier != null) {
                        request.addBodyParameter("code", verifier.value)
                    }
                    request.addBodyParameter("redirect_uri", config.callback)
                    request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE)
                } else {
                    request.addBodyParameter("action", "requesttoken")
                    request.addBodyParameter("client_id", config.apiKey)
                    request.addBodyParameter("client_secret", config.apiSecret)
                    request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN)
                    // The secret holds the refresh token because the extractor stores it there.
                    request.addBodyParameter("refresh_token", requestToken!!.secret)
                }
                Verb.GET -> {
                    request.addQuerystringParameter("client_id", config.apiKey)
                    request.addQuerystringParameter("client_secret", config.apiSecret)
                    if (verifier != null) {
                        request.addQuerystringParameter("code", verifier.value)
                    }
                    request.addQuerystringParameter("redirect_uri", config.callback)
                    if (config.hasScope()) request.addQuerystringParameter("scope", config.scope)
                }
                else -> {
                    request.addQuerystringParameter("client_id", config.apiKey)
                    request.addQuerystringParameter("client_secret", config.apiSecret)
                    if (verifier != null) {
                        request.addQuerystringParameter("code", verifier.value)
                    }
                    request.addQuerystringParameter("redirect_uri", config.callback)
                    if (config.hasScope()) request.addQuerystringParameter("scope", config.scope)
                }
            }

            // The extractor parses both grant types the same way, so a refresh also returns a new
            // refresh token, or throws OAuthException if either token is missing.
            val response = request.send()
            return api.accessTokenExtractor.extract(response.body)
        }

        companion object {
            private const val GRANT_TYPE = "grant_type"
            private const val GRANT_TYPE_AUTHORIZATION_CODE = "authorization_code"
            private const val GRANT_TYPE_REFRESH_TOKEN = "refresh_token"
        }
    }

    companion object {
        private const val AUTHORIZE_URL =
            "https://account.withings.com/oauth2_user/authorize2?response_type=code&client_id=%s&redirect_uri=%s&state=%s"
        private const val SCOPED_AUTHORIZE_URL =
            AUTHORIZE_URL + "&scope=%s"

        private val random = SecureRandom()

        @Volatile
        private var expectedState: String? = null

        private fun newState(): String {
            // The 16 random bytes become 32 lowercase hex characters; for example, bytes 0x0a,
            // 0xff start the string with "0aff".
            val bytes = ByteArray(16)
            random.nextBytes(bytes)
            val state = bytes.joinToString("") { String.format("%02x", it) }
            expectedState = state
            return state
        }

        /**
         * Returns false when no state is pending or none was received. MessageDigest.isEqual
         * compares the bytes without stopping at the first difference. A match clears the pending
         * state, so each state works once; a mismatch leaves it in place for a later attempt.
         */
        internal fun matchesState(state: String?): Boolean {
            val expected = expectedState ?: return false
            if (state == null) return false
            val matches = MessageDigest.isEqual(expected.toByteArray(), state.toByteArray())
            if (matches) {
                expectedState = null
            }
            return matches
        }
    }
}
