/*
 * Wires the login-support beans: a provider built from ConfigProperties with a controller in front
 * of it, plus the user detail manager and the SMS code, captcha and WeChat providers. Several are
 * conditional: the user detail manager needs the system-user RPC service, the SMS provider needs
 * Redis and the message-carrier service, and the captcha provider needs Redis. The nested
 * ConfigOnRpc class supplies the three RPC service beans when its @ConditionalOnRpc condition
 * holds. Without it, those dependent beans appear only if the application defines the services
 * itself.
 */
package com.dortera.cloudt.authorization.api.provider.config;

import com.dortera.cloudt.authorization.api.client.config.AuthorizationProperties;
import com.dortera.cloudt.authorization.api.client.tool.RedisHelper;
import com.dortera.cloudt.authorization.api.provider.config.system.ConfigProperties;
import com.dortera.cloudt.authorization.api.provider.config.system.WechatProperties;
import com.dortera.cloudt.authorization.api.provider.provider.CaptchaProvider;
import com.dortera.cloudt.authorization.api.provider.provider.LoginSupportProvider;
import com.dortera.cloudt.authorization.api.provider.provider.rmi.messenger.RmiMsgCarrierDubboService;
import com.dortera.cloudt.authorization.api.provider.provider.rmi.support.RmiOrgUserEmpBuRpcService;
import com.dortera.cloudt.authorization.api.provider.provider.rmi.system.RmiSysUserRpcService;
import com.dortera.cloudt.authorization.api.provider.provider.sms.SmsCodeProvider;
import com.dortera.cloudt.authorization.api.provider.provider.user.UserDetailManager;
import com.dortera.cloudt.authorization.api.provider.provider.wechat.WechatProvider;
import com.dortera.cloudt.authorization.api.provider.web.controller.LoginSupportController;
import com.dortera.yst.common.condition.ConditionalOnRpc;

import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;

/**
 * Importing ConfigOnRpc registers its RPC service beans next to this class whenever its condition
 * matches.
 */
@Import(LoginSupportConfig.ConfigOnRpc.class)
public class LoginSupportConfig {
    private final AuthorizationProperties authorizationProperties;
    private final ConfigProperties configProperties;

    public LoginSupportConfig(AuthorizationProperties authorizationProperties, ConfigProperties configProperties) {
        this.authorizationProperties = authorizationProperties;
        this.configProperties = configProperties;
    }


    @Bean
    public LoginSupportProvider loginSupportProvider() {
        return new LoginSupportProvider(configProperties);
    }

    @Bean
    public LoginSupportController commonLoginSupportController(LoginSupportProvider loginSupportProvider) {
        return new LoginSupportController(loginSupportProvider);
    }

    /**
     * Skipped when no RmiSysUserRpcService bean exists, for example when ConfigOnRpc is inactive
     * and the application defines none.
     */
    @ConditionalOnBean(RmiSysUserRpcService.class)
    @Bean
    public UserDetailManager userDetailManager(RmiSysUserRpcService rmiSysUserRpcService) {
        return new UserDetailManager(authorizationProperties, configProperties, rmiSysUserRpcService);
    }


    /**
     * Needs both a RedisHelper and the message-carrier service bean; if either is absent, no
     * SmsCodeProvider is created.
     */
    @ConditionalOnBean({RedisHelper.class, RmiMsgCarrierDubboService.class})
    @Bean
    public SmsCodeProvider smsCodeProvider(RedisHelper redisHelper, RmiMsgCarrierDubboService rmiMsgCarrierRpcService) {
        return  new SmsCodeProvider(redisHelper, configProperties, rmiMsgCarrierRpcService);
    }

    @ConditionalOnBean(RedisHelper.class)
    @Bean
    public CaptchaProvider captchaProvider(RedisHelper redisHelper) {
        return new CaptchaProvider(redisHelper);
    }

    /**
     * Created unconditionally from the WechatProperties binding that SystemConfig enables.
     */
    @Bean
    public WechatProvider wechatProvider(WechatProperties wechatProperties) {
        return new WechatProvider(wechatProperties);
    }

    @ConditionalOnRpc
    static class ConfigOnRpc {

        @Bean
        public RmiMsgCarrierDubboService rmiMsgCarrierDubboService() {
            return new RmiMsgCarrierDubboService();
        }

        @Bean
        public RmiOrgUserEmpBuRpcService rmiOrgUserEmpBuRpcService() {
            return new RmiOrgUserEmpBuRpcService();
        }

        @Bean
        public RmiSysUserRpcService rmiSysUserRpcService() {
            return new RmiSysUserRpcService();
        }
    }
}
