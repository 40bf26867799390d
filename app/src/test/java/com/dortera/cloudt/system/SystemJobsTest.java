package com.dortera.cloudt.system;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.param.SysUserUpdateParam;
import com.dortera.yst.system.provider.SysUserRpcService;
import com.dortera.yst.system.service.ISysDataRoleService;
import com.dortera.yst.system.service.ISysRoleService;
import com.dortera.yst.system.service.ISysUserService;
import com.dortera.yst.system.vo.SysRoleVO;
import com.dortera.yst.system.vo.SysUserDTO;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.crypto.password.PasswordEncoder;

/**
 * 系统域：用户新增、修改及登录时的用户查询（SysUserRpcService）
 */
@SpringBootTest
class SystemJobsTest {

    @Autowired
    ISysUserService sysUserService;
    @Autowired
    SysUserRpcService sysUserRpcService;
    @Autowired
    ISysRoleService sysRoleService;
    @Autowired
    ISysDataRoleService sysDataRoleService;
    @Autowired
    PasswordEncoder passwordEncoder;
    @Autowired
    JdbcTemplate jdbcTemplate;

    /**
     * Users persist across tests. Link tables are cleared before sys_user because their subselect
     * finds ids through sys_user.
     */
    @AfterEach
    void cleanUp() {
        for (String table : List.of("sys_user_role", "sys_user_data_role", "sys_user_terminal")) {
            jdbcTemplate.update("delete from " + table + " where user_id in (select id from sys_user where username like 'systest%')");
        }
        jdbcTemplate.update("delete from sys_user where username like 'systest%'");
    }

    @Test
    void createdUserIsFoundByEachLookupWithRolesTerminalsAndPassword() {
        // Random suffix from 0 to 999999 lowers the chance of collisions. The "systest" prefix is
        // what cleanup matches.
        String username = "systest" + ThreadLocalRandom.current().nextInt(1_000_000);
        SysUserNewParam param = newParam(username, randomMobile());
        param.setRoleIds(List.of(sysRoleService.getIdByCode("TENANT_ADMIN")));
        param.setDataRoleIds(List.of(sysDataRoleService.getIdByCode("TENANT_ADMIN")));
        param.setTerminals(Set.of(Terminal.BACKEND));
        Long id = sysUserService.create(param, "secret-1");
        // CALLS is shared and never cleared, so the test checks with contains.
        assertThat(TestUserSpiProvider.CALLS).contains("before:" + username, "after:" + id);
        // Email is written directly because the create param carries none.
        jdbcTemplate.update("update sys_user set email = ? where id = ?", username + "@test.local", id);
        // The openid is set before lookups so getUserByWechatOpenid below can find the user.
        assertThat(sysUserRpcService.updateUserWechatOpenid(username, "wx-" + username).getData()).isEqualTo("wx-" + username);

        SysUserDTO user = sysUserRpcService.getUserByUsername(username).getData();
        assertThat(passwordEncoder.matches("secret-1", user.getPassword())).isTrue();
        assertThat(user.getEnabled()).isTrue();
        assertThat(user.getRoles()).extracting(SysRoleVO::getCode).containsExactly("TENANT_ADMIN");
        assertThat(user.getTerminals()).containsExactly(Terminal.BACKEND);
        // Every lookup path resolves to the same id, including account lookup by username, mobile
        // or email.
        for (SysUserDTO found : List.of(sysUserRpcService.getUserByMobile(param.getMobile()).getData(),
                sysUserRpcService.getUserByEmail(username + "@test.local").getData(),
                sysUserRpcService.getUserById(id.toString()).getData(),
                sysUserRpcService.getUserByAccount(username).getData(),
                sysUserRpcService.getUserByAccount(param.getMobile()).getData(),
                sysUserRpcService.getUserByAccount(username + "@test.local").getData(),
                sysUserRpcService.getUserByWechatOpenid("wx-" + username).getData())) {
            assertThat(found.getId()).isEqualTo(id);
        }
        // An unknown account and a non-numeric id give null data rather than an exception.
        assertThat(sysUserRpcService.getUserByAccount(username + "x").getData()).isNull();
        assertThat(sysUserRpcService.getUserById("x1").getData()).isNull();
        // 初始化的系统管理员
        assertThat(passwordEncoder.matches("password", sysUserRpcService.getUserByUsername("admin").getData().getPassword())).isTrue();
    }

    @Test
    void duplicateUsernameOrMobileAndVetoedUsersAreRefused() {
        String username = "systest" + ThreadLocalRandom.current().nextInt(1_000_000);
        String mobile = randomMobile();
        Long id = sysUserService.create(newParam(username, mobile), "secret-1");
        assertThat(sysUserService.existsUsername(username, null)).isTrue();
        // Passing the user's own id excludes that user, so an update that keeps its own username
        // or mobile is not refused.
        assertThat(sysUserService.existsUsername(username, id)).isFalse();
        assertThat(sysUserService.existsMobile(mobile, id)).isFalse();
        assertThatThrownBy(() -> sysUserService.create(newParam(username, randomMobile()), "secret-1")).hasMessage("账号已存在");
        assertThatThrownBy(() -> sysUserService.create(newParam(username + "b", mobile), "secret-1")).hasMessage("手机号已存在");

        Long otherId = sysUserService.create(newParam(username + "b", randomMobile()), "secret-1");
        SysUserUpdateParam update = new SysUserUpdateParam();
        update.setId(otherId);
        update.setMobile(mobile);
        // Update also checks the mobile against other users.
        assertThatThrownBy(() -> sysUserService.update(update)).hasMessage("手机号已存在");
        update.setMobile(null);
        update.setEnabled(false);
        assertThat(sysUserService.update(update)).isEqualTo(otherId);
        assertThat(TestUserSpiProvider.CALLS).contains("update:" + otherId);
        assertThat(sysUserRpcService.getUserById(otherId.toString()).getData().getEnabled()).isFalse();

        // SysUserServiceSpi.beforeUserAdd 可阻止新增
        assertThatThrownBy(() -> sysUserService.create(newParam(username + "veto", null), "secret-1")).hasMessage("拒绝新增");
        // The vetoed user was never stored, so the veto fires before the insert.
        assertThat(sysUserService.existsUsername(username + "veto", null)).isFalse();
    }

    @Test
    void loginLookupPassesThroughLoginSpiProviders() {
        SysUserDTO admin = sysUserRpcService.getUserByAccount("admin").getData();
        assertThat(TestUserSpiProvider.CALLS).contains("login:admin");
        // 提供者的@Autowired属性已注入，并扩展了登录用户信息
        assertThat(admin.getEmail()).isEqualTo("admin@expended");
    }

    /**
     * mobile may be null, as in the veto case.
     */
    private static SysUserNewParam newParam(String username, String mobile) {
        SysUserNewParam param = new SysUserNewParam();
        param.setUsername(username);
        param.setFirstName("测试");
        param.setMobile(mobile);
        param.setSourceType("test");
        return param;
    }

    private static String randomMobile() {
        // nextInt(89_999_999) gives 0 to 89_999_998, so the suffix is 10_000_000 to 99_999_998. It
        // is always eight digits, e.g. 13910000000.
        return "139" + (10_000_000 + ThreadLocalRandom.current().nextInt(89_999_999));
    }
}
