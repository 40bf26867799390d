/*
 * Manages tenant records and the link between tenants and user accounts, on top of repositories, a
 * user service and role lookups. Creating or updating a tenant first validates the input and
 * normalizes it in place, then creates or updates the tenant's admin account, then maps the
 * parameters onto the entity and saves it; creation also binds the admin to the new tenant and may
 * sync the tenant database. Validation failures come back as failed ApiResult values, while
 * account failures are thrown as BusinessException. Each write that changes tenant data clears the
 * whole tenant cache when its result reports success. Read methods fill in display names from code
 * maps and drop disabled tenants where a DTO list is returned.
 */
package com.dortera.cloudt.tenant.service.impl;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.RandomUtil;

import com.dortera.cloudt.tenant.config.TenantProperties;
import com.dortera.cloudt.tenant.convert.SysTenantConvert;
import com.dortera.cloudt.tenant.model.entity.SysTenantDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantUserDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantVO;
import com.dortera.cloudt.tenant.model.vo.SysUserTenantVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantCreateParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantQueryParam;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantUpdateParam;
import com.dortera.cloudt.tenant.service.SysTenantService;
import com.dortera.cloudt.tenant.service.manager.SysTenantManager;
import com.dortera.cloudt.tenant.service.repo.SysTenantRepo;
import com.dortera.cloudt.tenant.service.repo.SysTenantRepoProc;
import com.dortera.cloudt.tenant.service.repo.SysTenantUserRepo;
import com.dortera.cloudt.tenant.service.repo.SysTenantUserRepoProc;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.common.constant.TenantIsolateStrategy;
import com.dortera.yst.common.constant.TenantType;
import com.dortera.yst.common.constant.Terminal;
import com.dortera.yst.common.exception.BusinessException;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.core.dynamic.schema.SchemaDataSourceHandler;
import com.dortera.cloudt.authorization.core.SecurityContextUtil;
import com.dortera.yst.core.udc.UdcService;
import com.dortera.yst.security.common.RoleWhiteListEnum;
import com.dortera.yst.security.entity.GeneralUserDetails;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.param.SysUserNewParam;
import com.dortera.yst.system.param.SysUserUpdateParam;
import com.dortera.yst.system.service.ISysDataRoleService;
import com.dortera.yst.system.service.ISysRoleService;
import com.dortera.yst.system.service.ISysUserService;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.springframework.cache.annotation.CacheEvict;
import org.springframework.lang.Nullable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/**
 * 服务实现：租户信息管理
 */
@Service
@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class SysTenantServiceImpl implements SysTenantService {

    /**
     * Shared mapper between the create and update params, the entity, the view object and the DTO.
     */
    private static final SysTenantConvert CONVERT = SysTenantConvert.INSTANCE;
    /**
     * Cache that every tenant-changing method below clears in full; user bind and unbind calls
     * leave it alone.
     */
    private static final String CACHE_NAME = "yst_tenant";

    private final SysTenantRepo sysTenantRepo;
    private final SysTenantRepoProc sysTenantRepoProc;
    private final ISysUserService sysUserService;
    private final ISysRoleService sysRoleService;
    private final ISysDataRoleService sysDataRoleService;

    private final SchemaDataSourceHandler schemaDataSourceHandler;
    private final SysTenantUserRepo sysTenantUserRepo;
    private final SysTenantUserRepoProc sysTenantUserRepoProc;

    private final TenantProperties tenantProperties;
    private final SysTenantManager tenantManager;
    private final UdcService udcService;

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> add(SysTenantCreateParam createParam) {
        try {
            checkForSave(createParam);
        } catch (IllegalArgumentException e) {
            return ApiResult.fail("创建租户失败，" + e.getMessage());
        }

        // The admin account is created before the tenant row so its id can be stored on the
        // tenant; if this throws, the exception propagates and the transaction rolls back.
        long adminUserId = saveAdmin(createParam);

        SysTenantDO tenantDO = CONVERT.saveParam2Do(createParam);
        tenantDO.setSysUserId(adminUserId);
        tenantDO.setTenantType(TenantType.COMMON.name());
        // 自动同步时标记数据库已初始化
        tenantDO.setDbInitialized(tenantProperties.isAutoSyncDb());
        tenantDO.setCreateTime(LocalDateTime.now());
        // Saving assigns the id that the database sync and the user binding below rely on.
        sysTenantRepo.save(tenantDO);

        // 自动同步租户数据库？
        if (tenantProperties.isAutoSyncDb()) {
            tenantManager.syncClientDb(tenantDO);
        }

        // 租户账号绑定租户信息
        bindTenantUser(adminUserId, tenantDO.getId());
        return ApiResult.ok(tenantDO.getId());
    }


    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> update(SysTenantUpdateParam updateParam) {
        // A missing tenant becomes null here and is rejected by checkForUpdate, which guards the
        // dereference on the admin update line.
        SysTenantDO tenantDO = sysTenantRepo.findById(updateParam.getId()).orElse(null);

        try {
            checkForUpdate(updateParam, tenantDO);
        } catch (IllegalArgumentException e) {
            return ApiResult.fail("修改租户失败，" + e.getMessage());
        }

        // The admin is updated from the raw params, before the converter copies them onto the
        // entity.
        updateAdmin(updateParam, tenantDO.getSysUserId(), tenantDO.getId());

        CONVERT.convertUpdateParam(updateParam, tenantDO);
        tenantDO.setModifyTime(LocalDateTime.now());
        sysTenantRepo.save(tenantDO);
        return ApiResult.ok(tenantDO.getId());
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> updateEnabled(Long id, Boolean enabled) {
        // A null flag is stored as false.
        sysTenantRepoProc.updateEnabled(id, Boolean.TRUE.equals(enabled));
        return ApiResult.ok(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> updateDbInitialized(Long id, Boolean dbInitialized) {
        // As with enabled, null is treated as false.
        sysTenantRepoProc.updateDbInitialized(id, Boolean.TRUE.equals(dbInitialized));
        return ApiResult.ok(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> deleteById(Long id) {
        sysTenantRepoProc.delete(id);
        return ApiResult.ok(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<List<Long>> deleteBatch(List<Long> ids) {
        // The same id list is echoed back in the result.
        sysTenantRepoProc.delete(ids);
        return ApiResult.ok(ids);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> updateDeleteFlag(Long id) {
        sysTenantRepoProc.updateDeleteFlag(id);
        return ApiResult.ok(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    @CacheEvict(value = CACHE_NAME, allEntries = true, condition = "#result.success")
    public ApiResult<Long> bindDatasource(Long id, Long datasourceId) {
        // A datasource can be bound once: with nothing bound the new id is stored, with the same
        // id the call succeeds without a write, and with a different id it fails. Example: stored
        // 5 and request 5 gives ok; stored 5 and request 7 gives the failure.
        Long oldDatasourceId = sysTenantRepoProc.getDatasourceId(id);

        if (oldDatasourceId == null) {
            sysTenantRepoProc.bindDatasourceId(id, datasourceId);
            return ApiResult.ok(id);
        }
        if (oldDatasourceId.longValue() != datasourceId.longValue()) {
            return ApiResult.fail("暂不支持数据源变更");
        }
        return ApiResult.ok(id);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> updateUserBindTenant(Long userId, Long tenantId) {
        // Binding is idempotent, so repeating a call for a pair that already exists writes
        // nothing.
        bindTenantUser(userId, tenantId);
        return ApiResult.ok(userId);
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> updateUserUnbindTenant(Long userId, Long tenantId) {
        // The repository takes the tenant id first and the user id second, the reverse of this
        // method's parameters.
        sysTenantUserRepoProc.unbindTenant(tenantId, userId);
        return ApiResult.ok(userId);
    }

    @Override
    public ApiResult<SysTenantVO> getDetail(Long id) {
        SysTenantDO tenantDO = sysTenantRepoProc.get(id);
        // Industry and customer names are looked up only when the tenant has those codes.
        if (tenantDO == null) return ApiResult.fail("数据不存在");

        SysTenantVO tenantVO = CONVERT.doToVO(tenantDO);
        if (StringUtils.hasText(tenantVO.getIndustry())) {
            tenantVO.setIndustryName(this.getUdcIndustry().get(tenantVO.getIndustry()));
        }
        if (StringUtils.hasText(tenantVO.getCustomer())) {
            tenantVO.setCustomerName(this.getUdcCustomer().get(tenantVO.getCustomer()));
        }
        return ApiResult.ok(tenantVO);
    }

    @Override
    public ApiResult<Boolean> exists(Long id) {
        Assert.notNull(id, "租户ID为空");
        boolean exists = sysTenantRepoProc.exists(id);
        return ApiResult.ok(exists);
    }

    @Override
    public ApiResult<PagingVO<SysTenantVO>> search(SysTenantQueryParam param) {
        PagingVO<SysTenantVO> queryResult = sysTenantRepoProc.query(param);

        // Both code maps are fetched once per page rather than once per record; a code with no
        // entry leaves its name null.
        if (!CollectionUtils.isEmpty(queryResult.getRecords())) {
            Map<String, String> industryMap = this.getUdcIndustry();
            Map<String, String> customerMap = this.getUdcCustomer();
            for (SysTenantVO tenantVO : queryResult.getRecords()) {
                tenantVO.setIndustryName(industryMap.get(tenantVO.getIndustry()));
                tenantVO.setCustomerName(customerMap.get(tenantVO.getCustomer()));
            }
        }

        return ApiResult.ok(queryResult);
    }

    @Override
    public ApiResult<List<SysTenantDTO>> allTenants() {
        List<SysTenantDO> tenantDos = sysTenantRepoProc.allForUnDeleted();
        if (tenantDos.isEmpty()) {
            return ApiResult.ok(Collections.emptyList());
        }
        // Disabled tenants are left out, and so is any tenant whose enabled flag is null.
        List<SysTenantDTO> tenants = tenantDos.stream()
                .filter(t -> Boolean.TRUE.equals(t.getEnabled()))
                .map(this::do2Dto).collect(Collectors.toList());
        return ApiResult.ok(tenants);
    }

    @Override
    public ApiResult<SysTenantDTO> getDtoById(Long id) {
        SysTenantDO tenantDO = sysTenantRepoProc.get(id);
        // Missing and disabled tenants fail with different messages, so callers can tell them
        // apart.
        if (tenantDO == null) return ApiResult.fail("租户不存在");
        if (!Boolean.TRUE.equals(tenantDO.getEnabled())) return ApiResult.fail("租户已禁用");
        return ApiResult.ok(do2Dto(tenantDO));
    }

    @Override
    public ApiResult<List<SysUserTenantVO>> queryTenantOfUser(Long sysUserId) {
        List<SysUserTenantVO> tenants = sysTenantUserRepoProc.queryUserTenant(sysUserId);
        return ApiResult.ok(tenants);
    }

    @Override
    public ApiResult<List<SysTenantDTO>> queryTenantDtoOfUser(Long sysUserId) {
        List<SysTenantDO> tenantDoList = sysTenantUserRepoProc.queryUserTenantDetail(sysUserId);
        if (tenantDoList.isEmpty()) {
            return ApiResult.ok(Collections.emptyList());
        }
        // Same enabled filter as allTenants, applied to the user's bound tenants.
        List<SysTenantDTO> tenants = tenantDoList.stream()
                .filter(t -> Boolean.TRUE.equals(t.getEnabled()))
                .map(this::do2Dto)
                .collect(Collectors.toList());
        return ApiResult.ok(tenants);
    }


    /**
     * 保存租户账号关系
     *
     * @param userId   用户ID
     * @param tenantId 租户ID
     */
    private void bindTenantUser(Long userId, Long tenantId) {
        // Checks the user's current tenant ids first so that a pair is never stored twice;
        // example: a user bound to tenants 3 and 4 who is bound again to 4 returns here with no
        // write.
        List<Long> existsTenantIds = sysTenantUserRepoProc.getTenantIdOfUser(userId);
        if (existsTenantIds.contains(tenantId)) return;

        SysTenantUserDO tenantUserDO = new SysTenantUserDO();
        tenantUserDO.setSysUserId(userId);
        tenantUserDO.setSysTenantId(tenantId);
        tenantUserDO.setBindTime(LocalDateTime.now());

        sysTenantUserRepo.save(tenantUserDO);
    }

    /**
     * 保存管理员账号信息（包含权限绑定）
     */
    private Long saveAdmin(SysTenantCreateParam createParam) {
        SysUserNewParam userNewParam = new SysUserNewParam();
        userNewParam.setUsername(createParam.getAdminAccount());
        userNewParam.setFirstName(createParam.getTenantName() + "管理员");
        userNewParam.setMobile(createParam.getContactNumber());
        userNewParam.setEnabled(true);
        userNewParam.setSourceType("sys");
        // Each role list holds zero or one id, depending on whether the tenant-admin role code
        // resolves.
        userNewParam.setRoleIds(obtainTenantAdminRoleIds());
        userNewParam.setDataRoleIds(obtainTenantAdminDataRoleIds());
        userNewParam.setTerminals(Set.of(Terminal.BACKEND));
        try {
            // The configured admin password is used when it is not blank; otherwise the account
            // gets a random simple UUID as its password.
            return sysUserService.create(userNewParam, CharSequenceUtil.blankToDefault(tenantProperties.getAdminPassword(), IdUtil.simpleUUID()));
        } catch (Exception e) {
            // Business and argument errors keep their message in the wrapped exception; any other
            // exception is wrapped with a generic message and kept as the cause.
            if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                throw new BusinessException("创建管理员账号失败：" + e.getMessage(), e);
            } else {
                throw new BusinessException("创建管理员账号失败", e);
            }
        }
    }

    /**
     * Resets the admin's name, mobile, tenant, enabled flag, roles and terminals from the update
     * params on every tenant update.
     */
    private Long updateAdmin(SysTenantUpdateParam updateParam, Long adminUserId, Long tenantId) {
        SysUserUpdateParam userUpdateParam = new SysUserUpdateParam();
        userUpdateParam.setId(adminUserId);
        userUpdateParam.setFirstName(updateParam.getTenantName() + "管理员");
        userUpdateParam.setMobile(updateParam.getContactNumber());
        userUpdateParam.setTenantId(tenantId.toString());
        userUpdateParam.setEnabled(true);

        userUpdateParam.setRoleIds(obtainTenantAdminRoleIds());
        userUpdateParam.setDataRoleIds(obtainTenantAdminDataRoleIds());
        userUpdateParam.setTerminals(Set.of(Terminal.BACKEND));

        try {
            return sysUserService.update(userUpdateParam);
        } catch (Exception e) {
            if (e instanceof BusinessException || e instanceof IllegalArgumentException) {
                throw new BusinessException("更新管理员账号失败：" + e.getMessage(), e);
            } else {
                throw new BusinessException("更新管理员账号失败", e);
            }
        }
    }

    /**
     * 获取租户管理员角色ID
     */
    private List<Long> obtainTenantAdminRoleIds() {
        // An empty list is returned when no role has the tenant-admin code.
        List<Long> roleIds = new ArrayList<>();
        Long tenantAdminRole = sysRoleService.getIdByCode(RoleWhiteListEnum.TENANT_ADMIN.name());
        if (tenantAdminRole != null) roleIds.add(tenantAdminRole);
        return roleIds;
    }

    /**
     * 获取租户管理员数据角色ID
     */
    private List<Long> obtainTenantAdminDataRoleIds() {
        List<Long> roleIds = new ArrayList<>();
        // Same lookup as the role list, made against data roles.
        Long tenantAdminRole = sysDataRoleService.getIdByCode(RoleWhiteListEnum.TENANT_ADMIN.name());
        if (tenantAdminRole != null) roleIds.add(tenantAdminRole);
        return roleIds;
    }

    /**
     * 保存租户时的参数检查
     */
    private void checkForSave(SysTenantCreateParam createParam) {
        // Checks run in order and stop at the first failed Assert, whose message the caller puts
        // into the failed result.
        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        Assert.notNull(currentUser, "请先登录");

        boolean exists = sysTenantRepoProc.existsTenantCode(createParam.getTenantCode(), null);
        Assert.isTrue(!exists, "租户编码已存在");

        // A null enabled flag defaults to false, not true.
        createParam.setEnabled(ObjectUtil.defaultIfNull(createParam.getEnabled(), false));

        exists = sysUserService.existsUsername(createParam.getAdminAccount(), null);
        Assert.isTrue(!exists, "管理员账号已存在");

        exists = sysUserService.existsMobile(createParam.getContactNumber(), null);
        Assert.isTrue(!exists, "手机号已存在");

        // 统一隔离方式
        createParam.setTenantIsolation(TenantIsolateStrategy.SCHEMA.name());
        if (CharSequenceUtil.equals(createParam.getTenantIsolation(), TenantIsolateStrategy.SCHEMA.name())) {
            // The schema name is lowercased before both the uniqueness check and the pattern
            // check, and the lowercased value is written back; example: "Shop_01" is checked and
            // stored as "shop_01".
            String schemaName = createParam.getSchemaName().toLowerCase();
            exists = sysTenantRepoProc.existsSchemaName(schemaName, null);
            Assert.isTrue(!exists, "schema名称已存在");

            Assert.isTrue(validateSchemaName(schemaName), "schema名称只能是小写字母和下划线组成");
            createParam.setSchemaName(schemaName);
        }

        // 域名设置
        if (CharSequenceUtil.isBlank(createParam.getTenantDomain())) {
            // A blank subdomain is replaced with a generated one that is not yet in use.
            createParam.setTenantDomain(generateRandomDomain());
        } else {
            Assert.isTrue(validateChildDomain(createParam.getTenantDomain()), "域名格式不正确");
            exists = sysTenantRepoProc.existsTenantDomain(createParam.getTenantDomain(), null);
            Assert.isTrue(!exists, "域名已存在");
        }

        if (CharSequenceUtil.isNotBlank(createParam.getCustomDomain())) {
            String customDomain = normalizeDomain(createParam.getCustomDomain());
            Assert.isTrue(validateDomain(customDomain), "域名格式不正确");
            exists = sysTenantRepoProc.existsCustomDomain(customDomain, null);
            Assert.isTrue(!exists, "自定义域名已存在");
            createParam.setCustomDomain(customDomain);
        }
    }


    /**
     * 修改租户时的参数检查
     */
    private void checkForUpdate(SysTenantUpdateParam updateParam, SysTenantDO tenantDOOld) {
        GeneralUserDetails currentUser = SecurityContextUtil.currentUser();
        Assert.notNull(currentUser, "请先登录");
        Assert.notNull(tenantDOOld, "修改的数据不存在");

        Long id = updateParam.getId();
        // Passing the tenant's own id leaves its current row out of the duplicate-code check.
        boolean exists = sysTenantRepoProc.existsTenantCode(updateParam.getTenantCode(), id);
        Assert.isTrue(!exists, "租户编码已存在");

        updateParam.setEnabled(ObjectUtil.defaultIfNull(updateParam.getEnabled(), false));

        // The mobile check leaves out the tenant's own admin user, so keeping the same number
        // passes.
        exists = sysUserService.existsMobile(updateParam.getContactNumber(), tenantDOOld.getSysUserId());
        Assert.isTrue(!exists, "手机号已存在");

        // 统一隔离方式
        updateParam.setTenantIsolation(TenantIsolateStrategy.SCHEMA.name());
        // 数据库已初始化时，不允许修改数据源或schema
        if (Boolean.TRUE.equals(tenantDOOld.getDbInitialized())) {
            TenantIsolateStrategy strategy = convertTenantIsolate(updateParam.getTenantIsolation());
            if (strategy == TenantIsolateStrategy.DATABASE) {
                Assert.isTrue(Objects.equals(tenantDOOld.getDatabaseSourceId(), updateParam.getDatabaseSourceId()), "数据库已初始化，不可修改数据源");
            } else if (strategy == TenantIsolateStrategy.SCHEMA) {
                // Once the database is initialized the schema name must equal the stored one
                // exactly, case included; example: stored "shop" and request "SHOP" fails.
                Assert.isTrue(CharSequenceUtil.equals(updateParam.getSchemaName(), tenantDOOld.getSchemaName()), "数据库已初始化，不可修改schema");
            }
        }

        // The subdomain is checked only when it is non-blank and differs from the stored one, so
        // leaving it unchanged skips validation.
        if (CharSequenceUtil.isNotBlank(updateParam.getTenantDomain())
                && !CharSequenceUtil.equals(updateParam.getTenantDomain(), tenantDOOld.getTenantDomain())) {
            Assert.isTrue(validateChildDomain(updateParam.getTenantDomain()), "域名格式不正确");
            exists = sysTenantRepoProc.existsTenantDomain(updateParam.getTenantDomain(), id);
            Assert.isTrue(!exists, "域名已存在");
        }
        if (CharSequenceUtil.isNotBlank(updateParam.getCustomDomain())
                && !CharSequenceUtil.equals(updateParam.getCustomDomain(), tenantDOOld.getCustomDomain())) {
            String customDomain = normalizeDomain(updateParam.getCustomDomain());
            Assert.isTrue(validateDomain(customDomain), "域名格式不正确");
            exists = sysTenantRepoProc.existsCustomDomain(customDomain, id);
            Assert.isTrue(!exists, "自定义域名已存在");
            updateParam.setCustomDomain(customDomain);
        }
    }

    private boolean validateSchemaName(String schemaName) {
        // Accepts one or more lowercase letters, digits or underscores; the pattern is compiled on
        // every call.
        String pattern = "[a-z0-9_]+";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(schemaName);
        return m.matches();
    }

    private boolean validateChildDomain(String childDomain) {
        // Accepts one or more lowercase letters, digits or hyphens; example: "shop-01" matches,
        // "Shop" does not.
        String pattern = "[a-z0-9-]+";
        Pattern r = Pattern.compile(pattern);
        Matcher m = r.matcher(childDomain);
        return m.matches();
    }

    private boolean validateDomain(String domain) {
        // Needs at least two dot-separated labels, each starting with a letter or digit and at
        // most 63 characters long, with an optional trailing dot; example: "example.com" matches,
        // "localhost" and "-a.com" do not.
        String pattern = "[a-zA-Z0-9][-a-zA-Z0-9]{0,62}(\\.[a-zA-Z0-9][-a-zA-Z0-9]{0,62})+\\.?";
        Pattern r = Pattern.compile(pattern);
        Matcher matcher = r.matcher(domain);
        return matcher.matches();
    }

    /**
     * 标准化域名字符串
     *
     * @param domain 域名
     */
    private String normalizeDomain(String domain) {
        // Lowercasing first lets the scheme prefixes below match in any case.
        domain = domain.toLowerCase(); // 转小写
        if (domain.startsWith("http://")) {
            domain = domain.substring(7);
        } else if (domain.startsWith("https://")) {
            domain = domain.substring(8);
        }
        // Only one trailing slash is removed, and any path after the host is kept.
        domain = domain.endsWith("/") ? domain.substring(0, domain.length() - 1) : domain;
        return domain;
    }

    /**
     * 生成随机域名
     */
    private String generateRandomDomain() {
        String domain;
        do {
            // Draws nine random characters per try and queries the repository each time until an
            // unused value comes up.
            domain = RandomUtil.randomString(9);
        } while (sysTenantRepoProc.existsTenantDomain(domain, null));
        return domain;
    }

    private TenantIsolateStrategy convertTenantIsolate(String isolate) {
        // A blank value gives null instead of being passed to parse.
        if (!StringUtils.hasText(isolate)) return null;
        return TenantIsolateStrategy.parse(isolate);
    }

    private SysTenantDTO do2Dto(SysTenantDO tenantDO) {
        SysTenantDTO dto = CONVERT.do2Dto(tenantDO);
        // Type and isolation are stored as strings on the entity and parsed into enums for the
        // DTO.
        dto.setType(TenantType.parse(tenantDO.getTenantType()));
        dto.setIsolationStrategy(convertTenantIsolate(tenantDO.getTenantIsolation()));
        return dto;
    }

    private Map<String, String> getUdcIndustry() {
        // Code-to-name map used to fill in industry names for tenants.
        return udcService.getCodeMap("COM", "INDUSTRY");
    }

    private Map<String, String> getUdcCustomer() {
        // Code-to-name map used to fill in customer names for tenants.
        return udcService.getCodeMap("SYS", "CUSTOMER");
    }

    public SysTenantServiceImpl(SysTenantRepo sysTenantRepo, SysTenantRepoProc sysTenantRepoProc, ISysUserService sysUserService, ISysRoleService sysRoleService, ISysDataRoleService sysDataRoleService, @Nullable SchemaDataSourceHandler schemaDataSourceHandler, SysTenantUserRepo sysTenantUserRepo, SysTenantUserRepoProc sysTenantUserRepoProc, TenantProperties tenantProperties, SysTenantManager tenantManager, UdcService udcService) {
        this.sysTenantRepo = sysTenantRepo;
        this.sysTenantRepoProc = sysTenantRepoProc;
        this.sysUserService = sysUserService;
        this.sysRoleService = sysRoleService;
        this.sysDataRoleService = sysDataRoleService;
        this.schemaDataSourceHandler = schemaDataSourceHandler;
        this.sysTenantUserRepo = sysTenantUserRepo;
        this.sysTenantUserRepoProc = sysTenantUserRepoProc;
        this.tenantProperties = tenantProperties;
        this.tenantManager = tenantManager;
        this.udcService = udcService;
    }
}
