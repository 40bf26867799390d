/*
 * Builds an RS256-signed JWT access token for an authenticated principal and wraps it as an
 * `OAuthToken`. `generate` first encodes the JWT, with issuer "cloudt" and subject and audience
 * both set to the authentication name. An expiry is set only when token renewal is unset or under
 * one second and a positive TTL is configured. An optional customizer may edit headers and claims
 * before encoding. `convertToken` then derives `expires_in` from the JWT expiry, using -1 when
 * there is none, and sets an empty scope and no refresh token.
 */
package com.dortera.cloudt.authorization.api.provider.security.generator.token;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.model.OAuthToken;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.Authentication;
import org.springframework.security.oauth2.core.AuthorizationGrantType;
import org.springframework.security.oauth2.core.OAuth2AccessToken;
import org.springframework.security.oauth2.core.OAuth2TokenType;
import org.springframework.security.oauth2.jose.jws.SignatureAlgorithm;
import org.springframework.security.oauth2.jwt.JwsHeader;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.jwt.JwtClaimsSet;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.JwtEncoderParameters;
import org.springframework.security.oauth2.server.authorization.token.JwtEncodingContext;
import org.springframework.security.oauth2.server.authorization.token.OAuth2TokenCustomizer;

/**
 *
 * 生成JWT
 * </p>
 *
 */
public class JwtTokenGenerator implements TokenGenerator {

    private static final Logger log = LogManager.getLogger(JwtTokenGenerator.class);

    private static final String ISSUER_DEFAULT = "cloudt";

    private final AuthorizationProperties authorizationProperties;

    private final JwtEncoder jwtEncoder;
    /**
     * Optional; while null, tokens are encoded without customization.
     */
    private OAuth2TokenCustomizer<JwtEncodingContext> tokenCustomizer;

    public JwtTokenGenerator(AuthorizationProperties authorizationProperties, JwtEncoder jwtEncoder) {
        this.authorizationProperties = authorizationProperties;
        this.jwtEncoder = jwtEncoder;
    }

    @Override
    public OAuthToken generate(Authentication authentication) {

        // 生成JWT
        Jwt jwt = generateJwt(authentication);

        // 转换为OAuth2返回Token
        return convertToken(jwt);
    }

    public void setTokenCustomizer(OAuth2TokenCustomizer<JwtEncodingContext> tokenCustomizer) {
        this.tokenCustomizer = tokenCustomizer;
    }

    private Jwt generateJwt(Authentication authentication) {

        // The same instant serves as the issued-at claim and the base for the expiry.
        Instant issuedAt = Instant.now();

        JwtClaimsSet.Builder claimBuilder = JwtClaimsSet.builder()
            .issuer(ISSUER_DEFAULT)
            .subject(authentication.getName())
            .audience(Collections.singletonList(authentication.getName()))
            .issuedAt(issuedAt);

        //未设置Token续期或续期时间小于1秒时，使用tokenTtl设置过期时间
        if (authorizationProperties.getTokenRenewal() == null || authorizationProperties.getTokenRenewal().toSeconds() < 1) {
            // Example: renewal of 0s with a TTL of 2h gives expiry at issuedAt+2h, while a renewal
            // of 30m leaves the token with no expiry claim.
            Duration ttl = tokenTtl();
            if (ttl != null) {
                claimBuilder.expiresAt(issuedAt.plus(ttl));
            }
        }

        JwsHeader.Builder headersBuilder = JwsHeader.with(SignatureAlgorithm.RS256);
        // The context wraps the same header and claim builders, so changes the customizer makes
        // through it appear when those builders are built below.
        JwtEncodingContext.Builder jwtContextBuilder = JwtEncodingContext.with(headersBuilder, claimBuilder)
            .principal(authentication)
            .tokenType(OAuth2TokenType.ACCESS_TOKEN)
            .authorizationGrantType(AuthorizationGrantType.JWT_BEARER);

        JwtEncodingContext jwtContext = jwtContextBuilder.build();

        if (this.tokenCustomizer != null) {
            this.tokenCustomizer.customize(jwtContext);
        }

        // Built only after customization, so any customizer edits are included.
        JwsHeader headers = headersBuilder.build();
        JwtClaimsSet claims = claimBuilder.build();

        return jwtEncoder.encode(JwtEncoderParameters.from(headers, claims));
    }

    private OAuthToken convertToken(final Jwt jwt) {

        OAuthToken token = new OAuthToken();

        token.setAccessToken(jwt.getTokenValue());
        token.setTokenType(OAuth2AccessToken.TokenType.BEARER.getValue());

        // -1 marks a token with no expiry.
        if (jwt.getExpiresAt() == null) {
            token.setExpiresIn(-1L);
        } else {
            // Measured from the current time and truncated to whole seconds: with a TTL of 3600s
            // and encoding taking 200ms, the result is 3599.
            long expiresIn = ChronoUnit.SECONDS.between(Instant.now(), jwt.getExpiresAt());
            token.setExpiresIn(expiresIn);
        }

        token.setScope(Collections.emptySet());
        token.setRefreshToken(null);

        return token;
    }

    private Duration tokenTtl() {

        //tokenTtl大于0秒时作为有效期
        if (authorizationProperties.getTokenTtl() != null) {
            // `getSeconds` truncates, so zero, negative or sub-second values such as 500ms count
            // as unset and give no expiry.
            if (authorizationProperties.getTokenTtl().getSeconds() > 0) {
                return authorizationProperties.getTokenTtl();
            }
        }

        return null;
    }

}
