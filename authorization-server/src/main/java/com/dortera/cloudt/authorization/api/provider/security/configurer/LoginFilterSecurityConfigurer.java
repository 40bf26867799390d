/*
 * Configures a login endpoint whose filter authenticates through a list of custom grant providers.
 * `init` builds the filter for the current login URL and runs every registered
 * `LoginFilterCustomizer` against this configurer. If the provider list is still empty it fills it
 * with six defaults, then registers one token instance per provider with the filter and the
 * provider itself with the HTTP builder. `configure` re-applies the URL and runs the customizers a
 * second time before delegating to the superclass.
 */
package com.dortera.cloudt.authorization.api.provider.security.configurer;

import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.configurer.support.LoginFilterCustomizer;
import com.dortera.cloudt.authorization.api.provider.security.grant.AbstractCustomAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.CustomGrantAuthenticationFilter;
import com.dortera.cloudt.authorization.api.provider.security.grant.account_pwd.AccountPasswordAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.client_user.ClientUserAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.mobile_pwd.MobilePasswordAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.mobile_sms.MobileSmsAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.password.UsernamePasswordAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.security.grant.wx_minapp.WechatOpenidAuthenticationProvider;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.lang.NonNull;
import org.springframework.security.config.annotation.web.HttpSecurityBuilder;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;
import org.springframework.util.Assert;

/**
 * 用户登录配置
 *
 *
 */
public class LoginFilterSecurityConfigurer<H extends HttpSecurityBuilder<H>> extends
    AbstractCustomAuthenticationFilterConfigurer<H, LoginFilterSecurityConfigurer<H>, CustomGrantAuthenticationFilter> {

    private static final Logger log = LogManager.getLogger(LoginFilterSecurityConfigurer.class);

    /**
     * Default path; change it through `loginProcessingUrl` before `init`, because `init` builds
     * the filter from this value.
     */
    private String loginProcessingUrl = "/oauth/login";

    /**
     * 用户扩展AuthenticationProvider
     */
    private final List<AbstractCustomAuthenticationProvider<?>> customAuthenticationProviders = new ArrayList<>();

    private final ObjectProvider<LoginFilterCustomizer<H>> objectProvider;

    public LoginFilterSecurityConfigurer(ObjectProvider<LoginFilterCustomizer<H>> objectProvider) {
        this.objectProvider = objectProvider;
    }

    /**
     * Providers are appended, so duplicates stay in the list and each copy is registered. A null
     * list throws `NullPointerException` from `addAll`.
     */
    public LoginFilterSecurityConfigurer<H> addCustomAuthenticationProvider(@NonNull
                                                                                List<AbstractCustomAuthenticationProvider<?>> authenticationProviders) {
        this.customAuthenticationProviders.addAll(authenticationProviders);
        return this;
    }

    @Override
    public void init(H http) throws Exception {
        CustomGrantAuthenticationFilter authenticationFilter = new CustomGrantAuthenticationFilter(this.loginProcessingUrl);
        setAuthenticationFilter(authenticationFilter);

        super.loginProcessingUrl(this.loginProcessingUrl);
        // Customizers run here, before the provider list is read, so providers they add are the
        // ones registered below.
        this.objectProvider.stream().forEach((loginFilterCustomizer) -> loginFilterCustomizer.customizer(this));

        // Defaults are used only when nothing was added, so adding even one provider replaces all
        // six defaults rather than extending them.
        if (this.customAuthenticationProviders.isEmpty()) {
            this.customAuthenticationProviders.addAll(defaultAuthenticationProviders());
        }
        //初始化AuthenticationToken, AuthenticationProvider
        for (AbstractCustomAuthenticationProvider<?> customAuthenticationProvider : customAuthenticationProviders) {
            // The token type must have a public no-argument constructor. Otherwise the reflective
            // exception propagates out of `init`, which declares `throws Exception`.
            Constructor<? extends AbstractCustomAuthenticationToken<?>> tokenConstructor = customAuthenticationProvider.getAuthenticationTokenType().getConstructor();
            authenticationFilter.addAuthenticationTokenConvert(tokenConstructor.newInstance());
            // `postProcess` passes the provider through the builder's object post-processor before
            // it is registered.
            http.authenticationProvider(postProcess(customAuthenticationProvider));
        }

        super.init(http);
    }

    @Override
    public void configure(H http) throws Exception {
        // Passes the current URL to the filter again, so a URL changed by a customizer after the
        // filter was created in `init` is applied.
        getAuthenticationFilter()
            .setFilterProcessesUrl(this.loginProcessingUrl);

        // Runs each customizer a second time. Providers added here are not registered, because
        // registration happened only in `init`.
        this.objectProvider.stream().forEach((loginFilterCustomizer) -> loginFilterCustomizer.customizer(this));

        super.configure(http);
    }

    @Override
    protected RequestMatcher createLoginProcessingUrlMatcher(
        String loginProcessingUrl) {
        // The pattern has no HTTP method, so any method on this path matches.
        return new AntPathRequestMatcher(loginProcessingUrl);
    }

    @Override
    public LoginFilterSecurityConfigurer<H> loginProcessingUrl(String loginProcessingUrl) {

        // Rejects null, empty or whitespace-only values with `IllegalArgumentException`.
        Assert.hasText(loginProcessingUrl, "loginProcessingUrl cannot be empty");

        // Only the field is stored here; the filter picks the value up in `init` and `configure`.
        this.loginProcessingUrl = loginProcessingUrl;

        return this;
    }

    /**
     * Returns a new immutable list of new provider instances on each call.
     */
    public List<AbstractCustomAuthenticationProvider<?>> defaultAuthenticationProviders() {

        return List.of(
            new AccountPasswordAuthenticationProvider(),
            new ClientUserAuthenticationProvider(),
            new MobilePasswordAuthenticationProvider(),
            new MobileSmsAuthenticationProvider(),
            new UsernamePasswordAuthenticationProvider(),
            new WechatOpenidAuthenticationProvider()
        );
    }
}
