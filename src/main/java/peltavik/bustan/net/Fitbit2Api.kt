/*
 * Adapts the Scribe OAuth 2.0 flow to Fitbit's endpoints. getAuthorizationUrl builds the browser
 * login link. After the user returns, the service from createService posts to the token endpoint
 * with Basic client credentials, exchanging either an authorization code or a refresh token. The
 * extractor then pulls both tokens out of the JSON reply with regular expressions. The refresh
 * token is kept as the Token's secret, and getAccessToken reads it back from there when given an
 * existing token to refresh.
 */
package peltavik.bustan.net

import android.util.Base64

import java.io.UnsupportedEncodingException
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

class Fitbit2Api : DefaultApi20() {
    override fun getAccessTokenEndpoint(): String = "https://api.fitbit.com/oauth2/token"

    override fun getAccessTokenExtractor(): AccessTokenExtractor =
        AccessTokenExtractor { response ->
            Preconditions.checkEmptyString(
                response,
                "Response body is incorrect. Can't extract a token from an empty string"
            )
            // The value group stops at a quote or an ampersand, so
            // {"access_token":"a1","refresh_token":"r2"} yields a1 and r2, each then URL-decoded.
            val tokenPattern = Pattern.compile("\"access_token\":\"([^&\"]+)\"")
            val tokenMatcher = tokenPattern.matcher(response)
            val refreshPattern = Pattern.compile("\"refresh_token\":\"([^&\"]+)\"")
            val refreshMatcher = refreshPattern.matcher(response)

            // Both tokens must be present; a reply holding only an access token is rejected the
            // same way as a body with neither.
            if (tokenMatcher.find() && refreshMatcher.find())
                // The refresh token goes into the secret slot, and the raw body is kept as the
                // third field.
                return@AccessTokenExtractor Token(
                    OAuthEncoder.decode(
                        Objects.requireNonNull<String>(
                            tokenMatcher.group(
                                1
                            )
                        )
                    ),
                    OAuthEncoder.decode(Objects.requireNonNull<String>(refreshMatcher.group(1))), response
                )
            else throw OAuthException(
                "Response body is incorrect. Can't extract a token and refresh from this: '$response'",
                null
            )

        }

    override fun getAuthorizationUrl(config: OAuthConfig): String {
        // The scoped form adds the encoded scope as a fourth parameter. The client id is inserted
        // unencoded, while the callback and scope are URL-encoded.
        return if (config.hasScope()) String.format(
            SCOPED_AUTHORIZE_URL,
            config.apiKey,
            OAuthEncoder.encode(config.callback),
            OAuthEncoder.encode(config.scope)
        )
        else String.format(
            AUTHORIZE_URL,
            config.apiKey,
            OAuthEncoder.encode(config.callback)
        )
    }

    /**
     * Returning POST here means getAccessToken always takes its POST branch for this API.
     */
    override fun getAccessTokenVerb(): Verb {
        return Verb.POST
    }

    /**
     * Returns the service below so that token requests use its Fitbit-specific getAccessToken
     * instead of the inherited one.
     */
    override fun createService(config: OAuthConfig): OAuthService {
        return FitbitOAuth2Service(this, config)
    }

    private class FitbitOAuth2Service(
        private val api: DefaultApi20,
        private val config: OAuthConfig
    ) :
        OAuth20ServiceImpl(api, config) {
        override fun getAccessToken(requestToken: Token?, verifier: Verifier?): Token {
            val request = OAuthRequest(api.accessTokenVerb, api.accessTokenEndpoint)
            when (api.accessTokenVerb) {
                Verb.POST -> {
                    var authorization: String? = null
                    // With key abc and secret xyz, the text "abc:xyz" becomes the header "Basic
                    // YWJjOnh5eg==".
                    val auth = config.apiKey + ':' + config.apiSecret

                    try {
                        // NO_WRAP keeps Base64 from inserting line breaks, which would split the
                        // header value.
                        authorization = "Basic " + Base64.encodeToString(auth.toByteArray(charset("UTF-8")), Base64.NO_WRAP)
                    } catch (e : UnsupportedEncodingException) {
                        e.printStackTrace()
                    }

                    request.addHeader("Authorization", authorization)
                    // A null token means a first exchange of the authorization code. Otherwise the
                    // given token's secret, which the extractor filled with the refresh token, is
                    // sent to obtain new tokens.
                    if (requestToken == null) {
                        request.addBodyParameter("client_id", config.apiKey)
                        request.addBodyParameter(
                            "client_secret",
                            config.apiSecret
                        )
                        if (verifier != null)
                            request.addBodyParameter(
                                "code",
                                verifier.value
                            )


                        request.addBodyParameter(
                            "redirect_uri",
                            config.callback
                        )
                        request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_AUTHORIZATION_CODE)
                    } else {
                        request.addBodyParameter(GRANT_TYPE, GRANT_TYPE_REFRESH_TOKEN)
                        request.addBodyParameter("refresh_token", requestToken.secret)
                    }
                }

                // GET and any other verb send the client credentials, code, callback and scope as
                // query parameters, with no Authorization header and no grant type.
                Verb.GET -> {
                    request.addQuerystringParameter(
                        "client_id",
                        config.apiKey
                    )
                    request.addQuerystringParameter(
                        "client_secret",
                        config.apiSecret
                    )
                    if (verifier != null)
                        request.addQuerystringParameter(
                            "code",
                            verifier.value
                        )

                    request.addQuerystringParameter(
                        "redirect_uri",
                        config.callback
                    )
                    if (config.hasScope())
                        request.addQuerystringParameter(
                            "scope",
                            config.scope
                        )
                }

                else -> {
                    request.addQuerystringParameter(
                        "client_id",
                        config.apiKey
                    )
                    request.addQuerystringParameter(
                        "client_secret",
                        config.apiSecret
                    )
                    if (verifier != null)
                        request.addQuerystringParameter(
                            "code",
                            verifier.value
                        )

                    request.addQuerystringParameter(
                        "redirect_uri",
                        config.callback
                    )
                    if (config.hasScope())
                        request.addQuerystringParameter(
                            "scope",
                            config.scope
                        )
                }
            }

            // The extractor throws OAuthException when the body lacks either token, so such a
            // reply surfaces as an exception from this call.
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
        private const val AUTHORIZE_URL = "https://www.fitbit.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s"
        private const val SCOPED_AUTHORIZE_URL = "https://www.fitbit.com/oauth2/authorize?response_type=code&client_id=%s&redirect_uri=%s&scope=%s"
    }
}
