package com.dortera.cloudt.authorization.api.provider.service.impl;

import com.dortera.cloudt.authorization.api.provider.security.grant.account_pwd.AccountPasswordAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.grant.client_user.ClientUserAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.grant.mobile_pwd.MobilePasswordAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.grant.mobile_sms.MobileSmsAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.grant.password.UsernamePasswordAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.grant.wx_minapp.WechatOpenidAuthenticationToken;
import com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.grant.*;
import com.dortera.cloudt.authorization.api.provider.security.jackson.mixin.userdetails.*;
import com.dortera.yst.security.dto.SecurityOrgUserEmpBuDTO;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.vo.*;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;

import org.springframework.security.jackson2.SecurityJackson2Modules;
import org.springframework.security.oauth2.server.authorization.jackson2.OAuth2AuthorizationServerJackson2Module;
import org.springframework.util.StringUtils;

/**
 * 授权信息存储的公共转换：JSON（含Spring Security、授权服务及本项目令牌/用户类型）与时间
 */
public abstract class BaseCustomAuthorizationService {

    /**
     * Built once and shared by every subclass, so all stored JSON is written and read with the
     * same settings below.
     */
    private static final ObjectMapper OBJECT_MAPPER = buildObjectMapper();

    /**
     * Null gives null, not the text "null", so an absent value stays an empty column.
     * Serialisation errors come back as IllegalArgumentException.
     */
    protected String toJsonString(Object obj) {
        if (obj == null) {
            return null;
        }
        try {
            return OBJECT_MAPPER.writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("转换JSON失败", e);
        }
    }

    /**
     * Null, empty or blank input gives null, so callers must handle a null map or set. Malformed
     * JSON comes back as IllegalArgumentException.
     */
    protected <T> T toJsonObj(String json, TypeReference<T> typeReference) {
        if (!StringUtils.hasText(json)) {
            return null;
        }
        try {
            return OBJECT_MAPPER.readValue(json, typeReference);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("解析JSON失败", e);
        }
    }

    /**
     * Columns hold local time without a zone, taken in the host's default zone. For example, an
     * instant at 00:00 UTC is stored as 08:00 on a UTC+8 host. Reads must use the same zone, so
     * changing the host zone shifts every stored time.
     */
    protected LocalDateTime toLocalDateTime(Instant instant) {
        return instant == null ? null : LocalDateTime.ofInstant(instant, ZoneId.systemDefault());
    }

    protected Instant toInstant(LocalDateTime dateTime) {
        return dateTime == null ? null : dateTime.atZone(ZoneId.systemDefault()).toInstant();
    }

    private static ObjectMapper buildObjectMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // The Spring Security modules write class names into the JSON and only rebuild classes
        // they recognise. That is why each project type that can appear in authorization
        // attributes gets a mixin below.
        mapper.registerModules(SecurityJackson2Modules.getModules(BaseCustomAuthorizationService.class.getClassLoader()));
        mapper.registerModule(new OAuth2AuthorizationServerJackson2Module());
        // Extra fields in stored JSON are skipped instead of failing the whole read.
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // Collections without a setter are not filled through their getter.
        mapper.configure(MapperFeature.USE_GETTERS_AS_SETTERS, false);
        // 令牌声明中的Long值（yst_ui、yst_ti）
        mapper.addMixIn(Long.class, Object.class);
        // A type reachable from stored attributes but missing here can still be written, but
        // reading it back fails.
        mapper.addMixIn(AccountPasswordAuthenticationToken.class, MixinAccountPasswordAuthenticationToken.class)
                .addMixIn(ClientUserAuthenticationToken.class, MixinClientUserAuthenticationToken.class)
                .addMixIn(MobilePasswordAuthenticationToken.class, MixinMobilePasswordAuthenticationToken.class)
                .addMixIn(MobileSmsAuthenticationToken.class, MixinMobileSmsAuthenticationToken.class)
                .addMixIn(UsernamePasswordAuthenticationToken.class, MixinUsernamePasswordAuthenticationToken.class)
                .addMixIn(WechatOpenidAuthenticationToken.class, MixinWechatOpenidAuthenticationToken.class)
                .addMixIn(GeneralUserDetails.class, MixinGeneralUserDetails.class)
                .addMixIn(SecurityOrgUserEmpBuDTO.class, MixinSecurityOrgUserEmpBuDTO.class)
                .addMixIn(SysBizDataConstraintVO.class, MixinSysBizDataConstraintVO.class)
                .addMixIn(SysDataAuthVO.class, MixinSysDataAuthVO.class)
                .addMixIn(SysDataRoleAuthScope.class, MixinSysDataRoleAuthScope.class)
                .addMixIn(SysDataRoleVO.class, MixinSysDataRoleVO.class)
                .addMixIn(SysPermissionVO.class, MixinSysPermissionVO.class)
                .addMixIn(SysRoleVO.class, MixinSysRoleVO.class)
                .addMixIn(SysTenantDTO.class, MixinSysTenantDTO.class)
                .addMixIn(SysUserDTO.class, MixinSysUserDTO.class)
                .addMixIn(SysUserVO.class, MixinSysUserVO.class);
        return mapper;
    }
}
