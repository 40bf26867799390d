/*
 * Static helpers that turn a keystore into RSA key material, then into Spring Security JWT
 * encoders and decoders, plus a claim reader for raw JWT strings. The usual order is loadKeystore,
 * then loadRSAKey on the loaded store, then buildJwtEncoder or buildJwtDecoder with that key. Load
 * and parse failures are logged and rethrown as IllegalArgumentException. decode throws
 * IllegalStateException for token shapes it does not handle.
 */
package com.dortera.cloudt.authorization.api.client.util;

import cn.hutool.core.text.CharSequenceUtil;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jwt.EncryptedJWT;
import com.nimbusds.jwt.PlainJWT;
import com.nimbusds.jwt.SignedJWT;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.text.ParseException;
import java.util.Collections;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.core.io.Resource;
import org.springframework.lang.NonNull;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.security.oauth2.jwt.JwtEncoder;
import org.springframework.security.oauth2.jwt.NimbusJwtDecoder;
import org.springframework.security.oauth2.jwt.NimbusJwtEncoder;
import org.springframework.util.Assert;

public class JwtUtil {
	
	private static final Logger log = LogManager.getLogger(JwtUtil.class);
	
	private JwtUtil() {
	}
	
	/**
	 * Verifies with only the public half of the key; a JOSEException while extracting it becomes
	 * IllegalArgumentException.
	 */
	public static JwtDecoder buildJwtDecoder(@NonNull RSAKey rsaKey) {
		Assert.notNull(rsaKey, "rsaKey为空");
		try {
			return NimbusJwtDecoder.withPublicKey(rsaKey.toRSAPublicKey()).build();
		} catch (JOSEException e) {
			log.error("jwtDecoder构建失败：", e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Signing needs the private key, so rsaKey must hold one, as a key loaded from a keystore
	 * entry does; the encoder finds it through the single-key JWK source.
	 */
	public static JwtEncoder buildJwtEncoder(@NonNull RSAKey rsaKey) {
		Assert.notNull(rsaKey, "rsaKey为空");
		JWKSource<SecurityContext> jwkSource = generateJwkSource(rsaKey);
		return new NimbusJwtEncoder(jwkSource);
	}
	
	/**
	 * Reads the key under alias, using secret as the entry password; any load error is logged and
	 * wrapped in IllegalArgumentException.
	 */
	public static RSAKey loadRSAKey(@NonNull KeyStore keyStore, String alias, @NonNull String secret) {
		Assert.notNull(keyStore, "keyStore为空");
		Assert.hasText(alias, "alias为空");
		Assert.hasText(secret, "secret为空");
		try {
			return RSAKey.load(keyStore, alias, secret.toCharArray());
		} catch (Exception e) {
			log.error("rsaKey加载失败：", e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * type goes straight to KeyStore.getInstance, e.g. JKS or PKCS12, and password unlocks the
	 * store; alias and secret must also be non-blank. The stream is not closed here, so the caller
	 * owns it.
	 */
	public static KeyStore loadKeystore(@NonNull InputStream keystoreStream, String type,
										String password, String alias, String secret) {
		Assert.hasText(password, "password为空");
		Assert.hasText(alias, "alias为空");
		Assert.hasText(secret, "secret为空");
		try {
			KeyStore keyStore = KeyStore.getInstance(type);
			keyStore.load(keystoreStream, password.toCharArray());
			return keyStore;
		} catch (Exception e) {
			log.error("keystore加载失败：", e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Fails fast when the resource is missing, then opens the stream, delegates to the stream
	 * overload and closes it; an IOException on opening becomes IllegalArgumentException.
	 */
	public static KeyStore loadKeystore(@NonNull Resource keystoreResource, String type, @NonNull String password,
										String alias, String secret) {
		Assert.isTrue(keystoreResource.exists(), "keystore不存在");
		try (InputStream keystoreStream = keystoreResource.getInputStream()) {
			return loadKeystore(keystoreStream, type, password, alias, secret);
		} catch (IOException e) {
			log.error("加载keystore失败：", e);
			throw new IllegalArgumentException("加载keystore失败", e);
		}
	}
	
	public static JWKSource<SecurityContext> generateJwkSource(@NonNull RSAKey rsaKey) {
		JWKSet jwkSet = new JWKSet(rsaKey);
		// The selector is matched against a set that holds only this key; the security context
		// argument is ignored.
		return (jwkSelector, securityContext) -> jwkSelector.select(jwkSet);
	}
	
	/**
	 * Reads claims only, with no signature check and no decryption; blank or null input gives an
	 * empty map.
	 */
	public static Map<String, Object> decode(String jwtStr) {
		if (CharSequenceUtil.isBlank(jwtStr)) {
			return Collections.emptyMap();
		}
		// 按分段数区分签名、明文及加密的jwt
		int partSize = jwtStr.split("\\.").length;
		try {
			if (partSize == 3) {
				return SignedJWT.parse(jwtStr).getPayload().toJSONObject();
			} else if (partSize == 2) {
				return PlainJWT.parse(jwtStr).getPayload().toJSONObject();
			} else if (partSize == 5) {
				// 加密的jwt未解密前无载荷
				EncryptedJWT encryptedJwt = EncryptedJWT.parse(jwtStr);
				return encryptedJwt.getPayload() == null ? Collections.emptyMap() : encryptedJwt.getPayload().toJSONObject();
			}
		} catch (ParseException e) {
			// A malformed token with a valid part count lands here.
			log.error("解密jwt失败：", e);
			throw new IllegalArgumentException("解密jwt失败：", e);
		}
		// Reached for any other part count, e.g. 1 or 4.
		throw new IllegalStateException("暂不支持的jwt格式");
	}
	
}
