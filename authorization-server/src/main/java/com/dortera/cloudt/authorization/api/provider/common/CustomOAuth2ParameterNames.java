/*
 * Names of the request parameters the custom login flows read: terminal and login type, username
 * and password, account, mobile with SMS code, WeChat identifiers, and the login captcha fields.
 * As interface constants, all are implicitly public static final.
 */
package com.dortera.cloudt.authorization.api.provider.common;

/**
 * 自定义OAuth2参数
 */
public interface CustomOAuth2ParameterNames {
    String TERMINAL = "terminal";
    String LOGIN_TYPE = "login_type";

    String USERNAME = "username";
    String PASSWORD = "password";

    String ACCOUNT = "account";
    final String MOBILE = "mobile";
    final String MOBILE_SMS_CODE = "sms_code";

    final String WECHAT_APPID = "wx_appid";
    final String WECHAT_CODE = "wx_code";
    final String WECHAT_OPENID = "wx_openid";
    final String WECHAT_UNIONID = "wx_unionid";


    // 登录接口验证码
    String CAPTCHA_NEED = "captcha_needed";
    String CAPTCHA_TEXT = "captcha";
    String CAPTCHA_UID = "capuid";


}
