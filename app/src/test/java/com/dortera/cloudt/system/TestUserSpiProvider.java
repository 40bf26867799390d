package com.dortera.cloudt.system;

import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.service.ISysUserService;
import com.dortera.yst.system.spi.SysUserLoginSpi;
import com.dortera.yst.system.spi.SysUserServiceSpi;
import com.dortera.yst.system.vo.SysUserDTO;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 测试用的用户SPI实现：记录调用，登录时填充管理员的邮箱，拒绝以veto结尾的账号
 */
public class TestUserSpiProvider implements SysUserLoginSpi, SysUserServiceSpi {

    /**
     * Static and never cleared, so it is shared by all tests and checks must use contains.
     * Copy-on-write in case hooks run on other threads.
     */
    static final List<String> CALLS = new CopyOnWriteArrayList<>();

    @Autowired
    private ISysUserService sysUserService;

    @Override
    public String getServiceName() {
        return "测试";
    }

    @Override
    public void expendLoginUserInfo(SysUserDTO user) {
        CALLS.add("login:" + user.getUsername());
        // existsUsername needs the injected service, so the email change shows that @Autowired
        // worked on this provider.
        if ("admin".equals(user.getUsername()) && sysUserService.existsUsername("admin", null)) {
            user.setEmail("admin@expended");
        }
    }

    @Override
    public void beforeUserAdd(SysUserNewParam userNewParam) {
        // Throws before recording, so a vetoed add leaves no "before:" entry.
        if (userNewParam.getUsername().endsWith("veto")) {
            throw new IllegalStateException("拒绝新增");
        }
        CALLS.add("before:" + userNewParam.getUsername());
    }

    @Override
    public void afterUserAdd(SysUserNewParam userNewParam, Long sysUserId) {
        CALLS.add("after:" + sysUserId);
    }

    @Override
    public void afterUserUpdate(Long sysUserId) {
        CALLS.add("update:" + sysUserId);
    }

    @Override
    public void afterUserDelete(Long sysUserId) {
        CALLS.add("delete:" + sysUserId);
    }
}
