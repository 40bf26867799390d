/*
 * Authenticates custom login tokens as a Spring Security provider base class. authenticate casts
 * the incoming token to the subclass's token type and asks the subclass to load the user. It then
 * runs the pre-checks, every AuthenticationCheckService bean's additional checks and the
 * post-checks, in that order. On success it builds a new token of the same class through
 * reflection, carrying the mapped authorities and the request details. The token class is read
 * once from the subclass's generic superclass argument and cached; supports relies on it to tell
 * the provider manager which tokens this provider takes.
 */
package com.dortera.cloudt.authorization.api.provider.security.grant;

import com.dortera.cloudt.authorization.api.client.token.AbstractCustomAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.CustomAuthenticationProvider;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.cloudt.authorization.api.provider.security.AuthenticationCheckService;
import com.dortera.yst.security.entity.GeneralUserDetails;

import java.lang.reflect.Constructor;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Collection;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.lang.NonNull;
import org.springframework.security.authentication.AccountExpiredException;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.CredentialsExpiredException;
import org.springframework.security.authentication.DisabledException;
import org.springframework.security.authentication.LockedException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.mapping.GrantedAuthoritiesMapper;
import org.springframework.security.core.authority.mapping.NullAuthoritiesMapper;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsChecker;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.util.Assert;

/**
 * CustomAuthentication认证提供
 */
public abstract class AbstractCustomAuthenticationProvider<T extends AbstractCustomAuthenticationToken<T>> implements CustomAuthenticationProvider {
    /**
     * Logger for this class
     */
    private static final Logger                      log                         = LogManager.getLogger(AbstractCustomAuthenticationProvider.class);
    /**
     * 强制返回Object类型是否为String
     */
    private              boolean                     forcePrincipalAsString      = false;
    /**
     * 隐藏用户找不到的错误信息
     */
    private              boolean                     hideUserNotFoundExceptions  = true;
    /**
     * 认证之前的用户检查
     */
    private              UserDetailsChecker          preAuthenticationChecks     = new DefaultPreAuthenticationChecks();
    /**
     * 认证之后的用户检查
     */
    private              UserDetailsChecker          postAuthenticationChecks    = new DefaultPostAuthenticationChecks();
    /**
     * 用户getAuthorities映射器
     */
    private              GrantedAuthoritiesMapper    authoritiesMapper           = new NullAuthoritiesMapper();
    /**
     * AuthenticationToken 类型
     */
    private              Class<T> tokenClazz;
    /**
     * 密码编码器
     */
    protected            PasswordEncoder passwordEncoder;
    /**
     * 用户管理器
     */
    protected            UserDetailManager           userDetailManager;
    /**
     * 系统参数配置
     */
    protected            ConfigProperties            configProperties;
    /**
     * Looked up on every authenticate call rather than at wiring time; when no
     * AuthenticationCheckService bean exists, the loop in the custom checks runs zero times and
     * that stage passes.
     */
    private              ObjectProvider<AuthenticationCheckService> authenticationCheckServiceObjectProvider;

    /**
     * 获取用户信息
     *
     * @param authentication Authentication
     * @return 用户信息
     */
    @NonNull
    protected abstract GeneralUserDetails retrieveUser(T authentication) throws AuthenticationException;


    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        // The unchecked cast relies on the provider manager having called supports for this token
        // class first; a token of another class would fail here with ClassCastException.
        T   authenticationToken = (T) authentication;
        GeneralUserDetails user            = null;
        try {
            user = this.retrieveUser(authenticationToken);
        } catch (UsernameNotFoundException ex) {
            // With hiding on (the default), a missing account is reported as the same
            // BadCredentialsException as a wrong password, so the two cases look alike to the
            // caller.
            if (!hideUserNotFoundExceptions) {
                throw ex;
            }
            throw new BadCredentialsException("账号或密码错误");
        }
        // retrieveUser is declared non-null; this turns a null into an IllegalArgumentException
        // here instead of a NullPointerException inside the checkers.
        Assert.notNull(user, "获取用户为空");
        // Locked, disabled and expired accounts are rejected before any credential comparison in
        // the additional checks. Expired credentials are reported only after the other checks have
        // passed.
        preAuthenticationChecks.check(user);
        additionalAuthenticationChecks(user, authenticationToken);
        postAuthenticationChecks.check(user);

        Object principalToReturn = user;

        // When forced, the success token holds only the username string, while the authorities are
        // still taken from the full user object.
        if (forcePrincipalAsString) {
            principalToReturn = user.getUsername();
        }

        return createSuccessAuthentications(principalToReturn, authenticationToken, user);
    }

    /**
     * 额外的用户信息比对校验
     *
     * @param userDetails    用户信息
     * @param authentication Authentication
     * @throws AuthenticationException 可以指定AuthenticationException及其子类的错误信息
     */
    protected void additionalAuthenticationChecks(GeneralUserDetails userDetails, T authentication) throws AuthenticationException {
        // A subclass overriding this must call super, or the AuthenticationCheckService checks are
        // skipped.
        customAdditionalAuthenticationChecks(userDetails, authentication);
    }

    @Override
    public boolean supports(Class<?> authentication) {
        // The first call also resolves and caches the token type, so a subclass with no resolvable
        // type argument fails here with NullPointerException.
        return this.getAuthenticationTokenType().isAssignableFrom(authentication);
    }

    /**
     * 获取当前用户提供者对应的AuthenticationToken类型
     *
     * @return AuthenticationToken类型
     */
    public Class<T> getAuthenticationTokenType() {
        // Resolution is lazy and runs at most once after it succeeds, because analyzeTokenType
        // returns early once tokenClazz is set.
        this.analyzeTokenType();

        return this.tokenClazz;
    }

    public boolean isHideUserNotFoundExceptions() {
        return hideUserNotFoundExceptions;
    }

    public void setHideUserNotFoundExceptions(boolean hideUserNotFoundExceptions) {
        this.hideUserNotFoundExceptions = hideUserNotFoundExceptions;
    }

    public UserDetailsChecker getPreAuthenticationChecks() {
        return preAuthenticationChecks;
    }

    /**
     * 设置验证之前的用户信息校验
     *
     * @param preAuthenticationChecks UserDetailsChecker
     */
    public void setPreAuthenticationChecks(UserDetailsChecker preAuthenticationChecks) {
        this.preAuthenticationChecks = preAuthenticationChecks;
    }

    public UserDetailsChecker getPostAuthenticationChecks() {
        return postAuthenticationChecks;
    }

    /**
     * 设置验证之后的用户信息校验
     *
     * @param postAuthenticationChecks UserDetailsChecker
     */
    public void setPostAuthenticationChecks(UserDetailsChecker postAuthenticationChecks) {
        this.postAuthenticationChecks = postAuthenticationChecks;
    }

    public boolean isForcePrincipalAsString() {
        return forcePrincipalAsString;
    }

    public void setForcePrincipalAsString(boolean forcePrincipalAsString) {
        this.forcePrincipalAsString = forcePrincipalAsString;
    }

    /**
     * 注册GrantedAuthoritiesMapper
     *
     * @param authoritiesMapper 映射器
     */
    public void setAuthoritiesMapper(GrantedAuthoritiesMapper authoritiesMapper) {
        this.authoritiesMapper = authoritiesMapper;
    }

    /**
     * Optional injection, so userDetailManager stays null when no such bean exists; subclasses
     * that use it must allow for that.
     */
    @Autowired(required = false)
    public void setUserDetailManager(UserDetailManager userDetailManager) {
        this.userDetailManager = userDetailManager;
    }

    @Autowired
    public void setPasswordEncoder(PasswordEncoder passwordEncoder) {
        this.passwordEncoder = passwordEncoder;
    }

    @Autowired
    public void setConfigProperties(ConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    @Autowired
    public void setAuthenticationCheckServiceObjectProvider(ObjectProvider<AuthenticationCheckService> authenticationCheckServiceObjectProvider) {
        this.authenticationCheckServiceObjectProvider = authenticationCheckServiceObjectProvider;
    }

    @SuppressWarnings("unchecked")
    private void analyzeTokenType() {
        if (this.tokenClazz != null) {
            return;
        }
        // Only the direct superclass is examined. For FooProvider extends
        // AbstractCustomAuthenticationProvider<FooToken> this yields FooToken, but a class
        // extending FooProvider sees a non-parameterized superclass and fails the null check
        // below.
        Type superType = this.getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType)                                                                            superType;
            Type[]            typeArguments     = parameterizedType.getActualTypeArguments();
            if (typeArguments.length > 0) {
                for (Type typeArgument : typeArguments) {
                    // The class declares a single type parameter, so there is one argument here,
                    // and it is kept only if it is a subtype of AbstractCustomAuthenticationToken.
                    if (AbstractCustomAuthenticationToken.class.isAssignableFrom((Class<?>) typeArgument)) {
                        this.tokenClazz = (Class<T>) typeArgument;
                    }
                }
            }
        }
        // The message names the concrete provider class, which points to the subclass whose
        // generic argument could not be read.
        Objects.requireNonNull(tokenClazz, () -> this.getClass().getName() + "未知泛型token类型");
    }

    private void customAdditionalAuthenticationChecks(GeneralUserDetails userDetails, T authentication) {
        // Beans are called one after another; the first AuthenticationException thrown stops the
        // remaining checks and fails the whole authentication.
        for (AuthenticationCheckService authenticationCheckService : authenticationCheckServiceObjectProvider) {
            authenticationCheckService.additionalAuthenticationChecks(userDetails, authentication);
        }
    }

    private Authentication createSuccessAuthentications(Object principal, T authentication, GeneralUserDetails user) {
        T                   result;
        // With the default NullAuthoritiesMapper the user's authorities pass through unchanged.
        Collection<? extends GrantedAuthority> authorities = authoritiesMapper.mapAuthorities(user.getAuthorities());
        try {
            // Every token class must have a public (Object, Object, Collection) constructor; a
            // missing constructor, or one that throws, is wrapped as
            // AuthenticationServiceException.
            Constructor<T> tokenConstructor = tokenClazz.getConstructor(Object.class, Object.class, Collection.class);
            result = tokenConstructor.newInstance(principal, authentication.getCredentials(), authorities);
        } catch (Exception e) {
            throw new AuthenticationServiceException("创建Authentication Success Token失败", e);
        }
        result.setPrincipal(principal);
        // Copies the details the filter attached from the HTTP request onto the success token,
        // which is why the filter must set them before calling the manager.
        result.setDetails(authentication.getDetails());
        log.debug("Authenticated user");
        return result;
    }

    /**
     * The checks run in the order locked, disabled, expired, and the first failing one decides
     * which exception the caller sees.
     */
    private static class DefaultPreAuthenticationChecks implements UserDetailsChecker {
        @Override
        public void check(UserDetails user) {
            if (!user.isAccountNonLocked()) {
                log.debug("Failed to authenticate since user account is locked");
                throw new LockedException("账号已锁定");
            }
            if (!user.isEnabled()) {
                log.debug("Failed to authenticate since user account is disabled");
                throw new DisabledException("账号已禁用");
            }
            if (!user.isAccountNonExpired()) {
                log.debug("Failed to authenticate since user account has expired");
                throw new AccountExpiredException("账号已过期");
            }
        }
    }

    /**
     * Runs after the additional checks, so expired credentials are reported only for a user that
     * passed every earlier check.
     */
    private static class DefaultPostAuthenticationChecks implements UserDetailsChecker {
        @Override
        public void check(UserDetails user) {
            if (!user.isCredentialsNonExpired()) {
                log.debug("Failed to authenticate since user account credentials have expired");
                throw new CredentialsExpiredException("密码已过期");
            }
        }
    }

}
