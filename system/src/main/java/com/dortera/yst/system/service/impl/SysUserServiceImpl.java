/*
 * Creates and updates users inside transactions. create checks the username, password and
 * uniqueness of username and mobile, calls SysUserServiceSpi hooks before and after the insert,
 * and stores the encoded password. update reloads the user by id and rechecks only the mobile
 * against other users. Both copy the optional fields through fill, which leaves null values
 * untouched and replaces collections wholesale. Failed checks throw IllegalArgumentException from
 * Spring's Assert, which rolls the transaction back.
 */
package com.dortera.yst.system.service.impl;

import com.dortera.cloudt.context.spi.support.ProviderInstanceHolder;
import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.system.entity.QSysUserDO;
import com.dortera.yst.system.entity.SysUserDO;
import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.param.SysUserUpdateParam;
import com.dortera.yst.system.service.ISysUserService;
import com.dortera.yst.system.service.repo.SysUserRepo;
import com.dortera.yst.system.spi.SysUserServiceSpi;
import com.querydsl.core.types.dsl.StringPath;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * 用户服务实现，新增、修改时调用SysUserServiceSpi的实现
 */
@Service
public class SysUserServiceImpl implements ISysUserService {

    private static final Logger log = LogManager.getLogger(SysUserServiceImpl.class);
    private static final QSysUserDO QDO = QSysUserDO.sysUserDO;

    private final SysUserRepo sysUserRepo;
    private final JPAQueryFactory jpaQueryFactory;
    private final PasswordEncoder passwordEncoder;

    public SysUserServiceImpl(SysUserRepo sysUserRepo, JPAQueryFactory jpaQueryFactory, PasswordEncoder passwordEncoder) {
        this.sysUserRepo = sysUserRepo;
        this.jpaQueryFactory = jpaQueryFactory;
        this.passwordEncoder = passwordEncoder;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long create(SysUserNewParam param, String password) {
        Assert.hasText(param.getUsername(), "账号为空");
        Assert.hasText(password, "密码为空");
        // A blank mobile skips the uniqueness check because exists returns false, so any number of
        // users may have no mobile.
        Assert.isTrue(!existsUsername(param.getUsername(), null), "账号已存在");
        Assert.isTrue(!existsMobile(param.getMobile(), null), "手机号已存在");
        // The hook implementations are loaded once and reused for both the before and after calls.
        List<SysUserServiceSpi> spis = ProviderInstanceHolder.loadProviderInstances(SysUserServiceSpi.class, false);
        // Runs before the entity is built, so an implementation can still change param fields read
        // below, or throw to abort the create.
        spis.forEach(spi -> spi.beforeUserAdd(param));

        SysUserDO user = new SysUserDO();
        user.setUsername(param.getUsername());
        user.setPassword(passwordEncoder.encode(password));
        user.setSourceType(param.getSourceType());
        // Defaults to enabled; fill overrides this only when param.getEnabled() is non-null. A
        // null flag gives true, and false gives false.
        user.setEnabled(true);
        user.setCreateTime(LocalDateTime.now());
        fill(user, param.getFirstName(), param.getMobile(), param.getEnabled(), param.getRoleIds(), param.getDataRoleIds(), param.getTerminals());
        // Saving assigns the id from the entity's id generator, and both afterUserAdd and the
        // return value depend on it.
        sysUserRepo.save(user);
        log.info("新增用户：{}，{}", user.getId(), user.getUsername());

        // Still inside the transaction, so an exception from a hook rolls back the insert.
        spis.forEach(spi -> spi.afterUserAdd(param, user.getId()));
        return user.getId();
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public Long update(SysUserUpdateParam param) {
        // A null id and an id with no row both end in the same "用户不存在" failure.
        SysUserDO user = param.getId() == null ? null : sysUserRepo.findById(param.getId()).orElse(null);
        Assert.notNull(user, "用户不存在");
        // Excluding the user's own id lets an update keep its current mobile; only another user
        // holding it fails.
        Assert.isTrue(!existsMobile(param.getMobile(), user.getId()), "手机号已存在");

        // Username and password cannot change here; other fields change only when the param value
        // is non-null.
        fill(user, param.getFirstName(), param.getMobile(), param.getEnabled(), param.getRoleIds(), param.getDataRoleIds(), param.getTerminals());
        user.setModifyTime(LocalDateTime.now());
        sysUserRepo.save(user);

        ProviderInstanceHolder.loadProviderInstances(SysUserServiceSpi.class, false)
                .forEach(spi -> spi.afterUserUpdate(user.getId()));
        return user.getId();
    }

    @Override
    public boolean existsUsername(String username, Long excludeId) {
        return exists(QDO.username, username, excludeId);
    }

    @Override
    public boolean existsMobile(String mobile, Long excludeId) {
        return exists(QDO.mobile, mobile, excludeId);
    }

    /**
     * A blank value counts as not existing. When excludeId is null, the null predicate is skipped
     * by QueryDSL's where, so every row is checked.
     */
    private boolean exists(StringPath path, String value, Long excludeId) {
        if (!StringUtils.hasText(value)) {
            return false;
        }
        return jpaQueryFactory.selectOne().from(QDO)
                .where(path.eq(value), excludeId == null ? null : QDO.id.ne(excludeId))
                .fetchFirst() != null;
    }

    /** 设置不为null的属性 */
    private void fill(SysUserDO user, String firstName, String mobile, Boolean enabled, Collection<Long> roleIds,
                      Collection<Long> dataRoleIds, Collection<Terminal> terminals) {
        if (firstName != null) user.setFirstName(firstName);
        if (mobile != null) user.setMobile(mobile);
        if (enabled != null) user.setEnabled(enabled);
        // A null collection keeps the current ids, while an empty one clears them all.
        replace(user.getRoleIds(), roleIds);
        replace(user.getDataRoleIds(), dataRoleIds);
        replace(user.getTerminals(), terminals);
    }

    /**
     * Edits the entity's own set in place. Clearing before adding makes the new values replace the
     * old ones rather than merge, and duplicates in values collapse into one entry.
     */
    private static <T> void replace(Set<T> target, Collection<T> values) {
        if (values != null) {
            target.clear();
            target.addAll(values);
        }
    }
}
