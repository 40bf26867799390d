/*
 * Serializable response that carries a captcha image, its uuid and its text, with accessors
 * generated by Lombok's @Data.
 */
package com.dortera.cloudt.authorization.api.provider.model.vo.resp;

import lombok.Data;

import java.io.Serializable;

@Data
public class CaptchaRespVO implements Serializable {

    private static final long serialVersionUID = 215247771506366950L;

    /**
     * 验证码图片
     */
    private String img;

    /**
     * 验证码uuid
     */
    private String uuid;

    /**
     * 验证码文本
     */
    private String captext;
}
