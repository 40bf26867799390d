/*
 * Carries the request data for an account-and-password login. convert reads the account, password,
 * terminal and captcha fields from the request parameters into a fresh, unauthenticated token. The
 * provider then reads the captcha fields through the getters for its check. The three constructors
 * pass principal, credentials and, optionally, authorities to the parent.
 */
package com.dortera.cloudt.authorization.api.provider.security.grant.account_pwd;

import com.dortera.cloudt.authorization.api.client.common.LoginType;
import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.context.util.HttpServletUtil;
import com.dortera.yst.common.constant.Terminal;

import java.util.Collection;

import javax.servlet.http.HttpServletRequest;

import org.springframework.lang.NonNull;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;

public class AccountPasswordAuthenticationToken extends AbstractCustomAuthenticationToken<AccountPasswordAuthenticationToken> {
    private static final long serialVersionUID = 3291894847806095884L;

    /** 验证码 */
    private String captchaText;

    /**
     * 验证码标识
     */
    private String captchaKey;


    /**
     * 是否需要验证码，如果为 null 或者 true 会校验验证码；为 false 时仅在服务端允许跳过（login.captcha-skip-allowed）时不校验
     */
    private Boolean captchaNeeded;

    /**
     * Creates a token with null principal and credentials, which convert then fills through
     * setters.
     */
    public AccountPasswordAuthenticationToken() {
        super(null, null);
    }

    public AccountPasswordAuthenticationToken(Object principal, Object credentials) {
        super(principal, credentials);
    }

    public AccountPasswordAuthenticationToken(Object principal, Object credentials,
                                              Collection<? extends GrantedAuthority> authorities) {
        super(principal, credentials, authorities);
    }

    @Override
    @NonNull
    public LoginType loginType() {
        return LoginType.ACCOUNT_PWD;
    }

    @Override
    @NonNull
    public AccountPasswordAuthenticationToken convert(@NonNull HttpServletRequest request) {
        MultiValueMap<String, String> parameters = HttpServletUtil.getParameters(request);
        // A blank or absent terminal parameter leaves the terminal null; otherwise the text is
        // passed unchanged to Terminal.valueOf.
        String terminalParam = parameters.getFirst("terminal");
        Terminal terminal = null;
        if (StringUtils.hasText(terminalParam)) {
            terminal = Terminal.valueOf(terminalParam);
        }
        String captchaNeededStr = parameters.getFirst("captcha_needed");
        // An absent or blank captcha_needed yields true, so tokens built here never carry null.
        // parseBoolean returns true only for "true" in any letter case, so "TRUE" gives true while
        // "yes", "no" or "0" give false.
        Boolean captchaNeeded = !StringUtils.hasText(captchaNeededStr) ||
            Boolean.parseBoolean(captchaNeededStr);
        AccountPasswordAuthenticationToken authenticationToken = new AccountPasswordAuthenticationToken();
        authenticationToken.setTerminal(terminal);
        authenticationToken.setPrincipal(parameters.getFirst("account"));
        authenticationToken.setCredentials(parameters.getFirst("password"));
        // The token is marked unauthenticated, so it holds only the submitted data until a
        // provider verifies it.
        authenticationToken.setAuthenticated(false);
        authenticationToken.setCaptchaText(parameters.getFirst("captcha"));
        // The captcha key comes from the capuid parameter and the text from captcha. Either is
        // null when its parameter is absent, and both go to verification as they are.
        authenticationToken.setCaptchaKey(parameters.getFirst("capuid"));
        authenticationToken.setCaptchaNeeded(captchaNeeded);
        return authenticationToken;
    }

    // Getters and Setters
    public String getCaptchaText() {
        return captchaText;
    }

    public String getCaptchaKey() {
        return captchaKey;
    }

    public Boolean getCaptchaNeeded() {
        return captchaNeeded;
    }

    public void setCaptchaText(String captchaText) {
        this.captchaText = captchaText;
    }

    public void setCaptchaKey(String captchaKey) {
        this.captchaKey = captchaKey;
    }

    public void setCaptchaNeeded(Boolean captchaNeeded) {
        this.captchaNeeded = captchaNeeded;
    }

    @Override
    public boolean equals(Object obj) {
        // equals and hashCode defer to the parent, so the captcha fields play no part in equality.
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
