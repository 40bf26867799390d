package com.dortera.cloudt.authorization.api.provider.provider.wechat.dto;

import java.io.Serializable;

/**
 * 微信小程序登录结果
 */
public class WxMaJscode2SessionDTO implements Serializable {
    /**
     * Fixed serialVersionUID keeps the serialized form compatible if fields are added.
     */
    private static final long serialVersionUID = 4152637465206739371L;
}
