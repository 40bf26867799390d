/*
 * Spring Security principal that wraps a SysUserDTO and delegates username, password, enabled
 * state and roles to it, alongside optional employee and organization data and free-form extension
 * info. Jackson reads only fields, so JSON carries just user, securityOrgUserEmpBuDTO and
 * extendInfo, and derived getters such as getAuthorities or getTenantId are not written. Nearly
 * every method reads user, so user must be set before use; the no-argument constructor leaves it
 * null.
 */
package com.dortera.yst.security.entity;

import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.security.common.InnerUserEnum;
import com.dortera.yst.security.dto.SecurityOrgUserEmpBuDTO;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.vo.SysRoleVO;
import com.dortera.yst.system.vo.SysUserDTO;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * 登录用户信息（JSON只读写字段）
 */
@Data
@NoArgsConstructor
@Accessors(chain = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY, getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE, setterVisibility = JsonAutoDetect.Visibility.NONE)
public class GeneralUserDetails implements UserDetails {

    private static final long serialVersionUID = 1L;

    /** 用户 */
    private SysUserDTO user;
    /** 员工及组织 */
    private SecurityOrgUserEmpBuDTO securityOrgUserEmpBuDTO;
    /** 扩展信息 */
    private Map<String, Object> extendInfo;

    public GeneralUserDetails(SysUserDTO user) {
        this.user = user;
    }

    /**
     * 角色编码作为权限
     */
    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // A user with no roles gets no authorities; each role's code becomes one authority, and
        // roles without a code are dropped.
        if (user.getRoles() == null) {
            return Collections.emptyList();
        }
        return user.getRoles().stream().map(SysRoleVO::getCode).filter(Objects::nonNull)
                .map(SimpleGrantedAuthority::new).collect(Collectors.toList());
    }

    @Override
    public String getPassword() {
        return user.getPassword();
    }

    /**
     * Writes through to the wrapped user, so the password is held in one place only.
     */
    public void setPassword(String password) {
        user.setPassword(password);
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    /**
     * Expiry, lock and credential checks always pass, so isEnabled is the only flag that can
     * reject the account.
     */
    @Override
    public boolean isAccountNonExpired() {
        return true;
    }

    @Override
    public boolean isAccountNonLocked() {
        return true;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return true;
    }

    @Override
    public boolean isEnabled() {
        // A null enabled flag counts as disabled.
        return Boolean.TRUE.equals(user.getEnabled());
    }

    public Long getUserId() {
        return user.getId();
    }

    /**
     * 当前租户
     */
    public SysTenantDTO getTenant() {
        return user.getSysTenantVO();
    }

    public Long getTenantId() {
        // Null when the user has no tenant.
        return getTenant() == null ? null : getTenant().getId();
    }

    /**
     * 是否是系统管理员
     */
    public boolean isSystemAdmin() {
        // Matches on the username alone, compared with ADMIN's login name.
        return InnerUserEnum.ADMIN.getUsername().equals(getUsername());
    }

    /**
     * 是否是运营机构的用户
     */
    public boolean isOperation() {
        return getTenant() != null && getTenant().getType() == TenantType.OPERATION;
    }

    /**
     * 是否是当前租户的管理员
     */
    public boolean isTenantAdmin() {
        // True when the tenant's recorded admin user id equals this user's id.
        return getTenant() != null && Objects.equals(getTenant().getSysUserId(), getUserId());
    }
}
