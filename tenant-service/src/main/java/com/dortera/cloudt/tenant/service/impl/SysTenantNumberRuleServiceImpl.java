/*
 * Binds number-generator rules to a tenant, or unbinds them, and keeps the tenant's own copy of
 * those rules in step. save and saveAll narrow the rule IDs against the tenant's current binding
 * state, then hand them to toBind or toUnBind. toBind writes join rows and copies each rule, its
 * details and the next-number records of its auto-increment details into the tenant's data, in
 * batches of 20. toUnBind removes the join rows and deletes the tenant copies, matched by rule
 * code. queryByPage lists rules with a bound flag and a rule-class name.
 */
package com.dortera.cloudt.tenant.service.impl;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.context.util.CollectionUtil;
import com.dortera.cloudt.tenant.TenantClient;
import com.dortera.cloudt.tenant.model.entity.QSysTenantNumberRuleDO;
import com.dortera.cloudt.tenant.model.entity.SysTenantNumberRuleDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantNumberRuleVO;
import com.dortera.cloudt.tenant.model.vo.params.SysTenantNumberRuleQueryParamVO;
import com.dortera.cloudt.tenant.service.SysTenantNumberRuleService;
import com.dortera.cloudt.tenant.service.repo.SysTenantNumberRuleRepo;
import com.dortera.cloudt.tenant.service.repo.SysTenantNumberRuleRepoProc;
import com.dortera.yst.common.base.ApiResult;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.core.annotation.TenantTransaction;
import com.dortera.yst.core.annotation.common.TenantIsolateType;
import com.dortera.yst.core.enums.SysNumTypeEnum;
import com.dortera.yst.core.provider.tenant.TenantDataIsolateProvider;
import com.dortera.yst.system.dto.SysTenantDTO;
import com.dortera.yst.system.service.ISysUdcService;
import com.dortera.yst.system.service.entity.SysNextNumberDO;
import com.dortera.yst.system.service.entity.SysNumberRuleDO;
import com.dortera.yst.system.service.entity.SysNumberRuleDtlDO;
import com.dortera.yst.system.service.repo.SysNextNumberRepo;
import com.dortera.yst.system.service.repo.SysNextNumberRepoProc;
import com.dortera.yst.system.service.repo.SysNumberRuleDtlRepo;
import com.dortera.yst.system.service.repo.SysNumberRuleDtlRepoProc;
import com.dortera.yst.system.service.repo.SysNumberRuleRepo;
import com.dortera.yst.system.service.repo.SysNumberRuleRepoProc;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

/**
 * 租户发号器规则服务实现
 */
@Service
@TenantTransaction(isolateType = TenantIsolateType.DEFAULT)
public class SysTenantNumberRuleServiceImpl implements SysTenantNumberRuleService {

    private static final Logger log = LogManager.getLogger(SysTenantNumberRuleServiceImpl.class);

    @Autowired
    private SysTenantNumberRuleRepo sysTenantNumberRuleRepo;
    @Autowired
    private SysTenantNumberRuleRepoProc sysTenantNumberRuleRepoProc;
    @Autowired
    private SysNumberRuleRepo sysNumberRuleRepo;
    @Autowired
    private SysNumberRuleRepoProc sysNumberRuleRepoProc;
    @Autowired
    private SysNumberRuleDtlRepo sysNumberRuleDtlRepo;
    @Autowired
    private SysNumberRuleDtlRepoProc sysNumberRuleDtlRepoProc;
    @Autowired
    private SysNextNumberRepo sysNextNumberRepo;
    @Autowired
    private SysNextNumberRepoProc sysNextNumberRepoProc;

    @Autowired
    private ISysUdcService sysUdcService;

    @Autowired
    private TenantDataIsolateProvider tenantDataIsolateProvider;
    /**
     * Used only to detach the loaded platform rows, so they can be saved again as new tenant rows
     * without the current session tracking them.
     */
    @Autowired
    private EntityManager entityManager;

    /**
     * Filters the given IDs by the not-bound list before acting: binding keeps only IDs in that
     * list, unbinding only IDs outside it. For example, with IDs [1, 2, 3] and a not-bound list
     * [2, 3, 5], bind works on [2, 3] and unbind on [1]. If filtering leaves nothing, the call
     * still succeeds and changes nothing.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Boolean> save(boolean bind, Long tenantId, List<Long> numberRuleIds) {
        if (tenantId == null) {
            return ApiResult.fail("租户ID为空");
        }
        if (CollectionUtils.isEmpty(numberRuleIds)) {
            return ApiResult.fail("发号器规则为空");
        }
        List<Long> notBounded = sysTenantNumberRuleRepoProc.queryNotBoundNumberRuleId(tenantId);
        if (bind) {
            numberRuleIds = numberRuleIds.stream().filter(notBounded::contains).collect(Collectors.toList());
            if (numberRuleIds.isEmpty()) {
                log.info("没有新的规则需要绑定");
                return ApiResult.ok(true);
            }
            toBind(tenantId, numberRuleIds);
            return ApiResult.ok(true);
        }
        numberRuleIds = numberRuleIds.stream().filter(t -> !notBounded.contains(t)).collect(Collectors.toList());
        if (numberRuleIds.isEmpty()) {
            log.info("没有新的规则需要解绑");
            return ApiResult.ok(true);
        }
        toUnBind(tenantId, numberRuleIds);
        return ApiResult.ok(true);
    }

    /**
     * Acts on every rule at once: binding takes the whole not-bound list and unbinding the whole
     * bound list, so the caller supplies no IDs.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Boolean> saveAll(boolean bind, Long tenantId) {
        if (tenantId == null) {
            return ApiResult.fail("租户ID为空");
        }
        List<Long> numberRuleIds = bind ?
                sysTenantNumberRuleRepoProc.queryNotBoundNumberRuleId(tenantId) : sysTenantNumberRuleRepoProc.queryBoundNumberRuleId(tenantId);
        if (numberRuleIds.isEmpty()) {
            return ApiResult.ok(true);
        }
        if (bind) {
            toBind(tenantId, numberRuleIds);
        } else {
            toUnBind(tenantId, numberRuleIds);
        }
        return ApiResult.ok(true);
    }

    /**
     * Each record on the page gets the queried tenant ID, its rule-class name from the code map,
     * and a bound flag that is true when the record carries a non-null ID. A rule class missing
     * from the map leaves the name null.
     */
    @Override
    public ApiResult<PagingVO<SysTenantNumberRuleVO>> queryByPage(SysTenantNumberRuleQueryParamVO queryParamVO) {
        if (queryParamVO == null || queryParamVO.getSysTenantId() == null) {
            return ApiResult.fail("租户ID为空");
        }
        PagingVO<SysTenantNumberRuleVO> pagingVO = sysTenantNumberRuleRepoProc.queryByPage(queryParamVO);
        if (pagingVO.isEmpty()) {
            return ApiResult.ok(pagingVO);
        }
        Map<String, String> udcRuleClass = getUdcRuleClass();
        for (SysTenantNumberRuleVO record : pagingVO.getRecords()) {
            record.setSysTenantId(queryParamVO.getSysTenantId());
            record.setRuleClassName(udcRuleClass.get(record.getRuleClass()));
            record.setBound(record.getId() != null);
        }
        return ApiResult.ok(pagingVO);
    }

    /**
     * Fetches the rule-class code-to-name map under category COM and code DOMAIN; it is called
     * once per page, not once per record.
     */
    private Map<String, String> getUdcRuleClass() {
        return sysUdcService.getCodeMap("COM", "DOMAIN");
    }

    /**
     * An unknown tenant makes Assert throw an IllegalArgumentException, which rolls back the
     * surrounding transaction. Duplicate IDs are dropped first so each rule gets one join row and
     * is copied once.
     */
    private void toBind(Long tenantId, List<Long> numberRuleIds) {
        SysTenantDTO tenant = TenantClient.getTenant(tenantId);
        Assert.notNull(tenant, "租户不存在");

        numberRuleIds = numberRuleIds.stream().distinct().collect(Collectors.toList());

        // 绑定租户和规则的关系
        LocalDateTime now = LocalDateTime.now();
        List<SysTenantNumberRuleDO> numberRuleDOS = numberRuleIds.stream().map(t -> {
            SysTenantNumberRuleDO sysTenantNumberRuleDO = new SysTenantNumberRuleDO();
            sysTenantNumberRuleDO.setSysTenantId(tenantId);
            sysTenantNumberRuleDO.setSysNumberRuleId(t);
            sysTenantNumberRuleDO.setBindTime(now);
            return sysTenantNumberRuleDO;
        }).collect(Collectors.toList());
        sysTenantNumberRuleRepo.saveAll(numberRuleDOS);

        // 分段复制规则到租户数据
        CollectionUtil.split(numberRuleIds, 20, ruleIds -> {
            // Rules and their details are loaded per batch of up to 20 IDs; a batch whose rules
            // are all gone is skipped.
            List<SysNumberRuleDO> ruleList = sysNumberRuleRepoProc.get(ruleIds);
            if (ruleList.isEmpty()) {
                return;
            }
            List<SysNumberRuleDtlDO> ruleDtlList = sysNumberRuleDtlRepoProc.get(ruleIds);
            saveTenantNumberRule(tenant, ruleList, ruleDtlList);
        });
    }

    /**
     * Copies one batch into the tenant. Next-number records are gathered from details of the
     * auto-increment type, keyed by their number pattern. All platform rows are read before the
     * tenant callback and written inside it.
     */
    private void saveTenantNumberRule(SysTenantDTO tenant, List<SysNumberRuleDO> ruleList, List<SysNumberRuleDtlDO> ruleDtlList) {
        Set<String> ruleCode = ruleList.stream().map(SysNumberRuleDO::getRuleCode).collect(Collectors.toSet());
        Set<String> nextNumberCode = ruleDtlList.stream()
                .filter(t -> CharSequenceUtil.equals(t.getNumberType(), SysNumTypeEnum.AUTO_INCREMENT.getType()))
                .map(SysNumberRuleDtlDO::getNumberPattern)
                .collect(Collectors.toSet());
        List<SysNextNumberDO> nextNumberList = nextNumberCode.isEmpty() ? Collections.emptyList() : sysNextNumberRepoProc.getByCodes(nextNumberCode);
        // 复制前与当前会话分离，否则当前事务提交时会校验到主键被修改
        Stream.of(ruleList, ruleDtlList, nextNumberList).flatMap(List::stream).forEach(entityManager::detach);
        tenantDataIsolateProvider.byTenantDirectly(() -> {
            // Rules whose code already exists for the tenant are not copied; their source IDs are
            // kept so that their details are skipped too.
            List<String> existsRuleCode = sysNumberRuleRepoProc.filterCode(ruleCode);
            List<SysNumberRuleDO> saveRuleList = new ArrayList<>(ruleList.size());
            List<Long> existsRuleId = new ArrayList<>();
            for (SysNumberRuleDO sysNumberRuleDO : ruleList) {
                if (existsRuleCode.contains(sysNumberRuleDO.getRuleCode())) {
                    existsRuleId.add(sysNumberRuleDO.getId());
                    continue;
                }
                saveRuleList.add(sysNumberRuleDO);
            }
            // When every rule in the batch already exists, nothing is written, including
            // next-number records.
            if (saveRuleList.isEmpty()) {
                return null;
            }
            // 这里无所谓 只要存在就跳过插入
            List<String> existsNextNumberCode = nextNumberCode.isEmpty() ? Collections.emptyList() : sysNextNumberRepoProc.filterCode(nextNumberCode);

            // Clearing the ID makes save insert a new row. The map records source ID to new ID so
            // the details below can be re-pointed: for example, source rule 7 saved as 42 maps 7
            // to 42.
            Map<Long, Long> ruleIdMapping = new HashMap<>();
            for (SysNumberRuleDO sysNumberRuleDO : saveRuleList) {
                Long tempId = sysNumberRuleDO.getId();
                sysNumberRuleDO.setId(null);
                sysNumberRuleRepo.save(sysNumberRuleDO);
                ruleIdMapping.put(tempId, sysNumberRuleDO.getId());
            }
            for (SysNumberRuleDtlDO sysNumberRuleDtlDO : ruleDtlList) {
                if (existsRuleId.contains(sysNumberRuleDtlDO.getRuleId())) {
                    continue;
                }
                // Each detail of a newly copied rule is inserted as a new row under the new rule
                // ID taken from the map.
                sysNumberRuleDtlDO.setId(null);
                sysNumberRuleDtlDO.setRuleId(ruleIdMapping.get(sysNumberRuleDtlDO.getRuleId()));
                sysNumberRuleDtlRepo.save(sysNumberRuleDtlDO);
            }
            // A next-number record is inserted only when its code is not already in the tenant's
            // data, so an existing counter is left as it is.
            for (SysNextNumberDO sysNextNumberDO : nextNumberList) {
                if (existsNextNumberCode.contains(sysNextNumberDO.getCode())) {
                    continue;
                }
                sysNextNumberDO.setId(null);
                sysNextNumberRepo.save(sysNextNumberDO);
            }
            return null;
        }, tenant);
    }

    /**
     * Deletes the join rows for this tenant and these IDs, then removes the tenant's copies. The
     * copies got new IDs on bind, so each batch first reads the rule codes by platform ID. Inside
     * the tenant callback it then finds the tenant's rule IDs by those codes and deletes the rules
     * and their details.
     */
    private void toUnBind(Long tenantId, List<Long> numberRuleIds) {
        SysTenantDTO tenant = TenantClient.getTenant(tenantId);
        Assert.notNull(tenant, "租户不存在");
        sysTenantNumberRuleRepo.deleteAll(sysTenantNumberRuleRepo.findAll(QSysTenantNumberRuleDO.sysTenantNumberRuleDO.sysTenantId.eq(tenantId).and(QSysTenantNumberRuleDO.sysTenantNumberRuleDO.sysNumberRuleId.in(numberRuleIds))));
        // 分段删除租户数据中的规则
        CollectionUtil.split(numberRuleIds, 20, ruleIds -> {
            List<String> ruleCodes = sysNumberRuleRepoProc.getCodes(ruleIds);
            if (ruleCodes.isEmpty()) {
                return;
            }
            tenantDataIsolateProvider.byTenantDirectly(() -> {
                List<Long> ids = sysNumberRuleRepoProc.getIdsByCode(ruleCodes);
                if (ids.isEmpty()) {
                    return null;
                }
                sysNumberRuleRepoProc.delete(ids);
                sysNumberRuleDtlRepoProc.deleteByRuleId(ids);
                return null;
            }, tenant);
        });
    }

}
