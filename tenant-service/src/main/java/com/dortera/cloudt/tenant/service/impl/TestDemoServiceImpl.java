/*
 * Creates and lists demo user records. save rejects a blank or already used username, converts the
 * request to an entity, stamps it and returns the generated ID; queryAll converts every stored row
 * to view objects.
 */
package com.dortera.cloudt.tenant.service.impl;

import cn.hutool.core.text.CharSequenceUtil;

import com.dortera.cloudt.tenant.convert.TestDemoConvert;
import com.dortera.cloudt.tenant.model.entity.TestDemoDO;
import com.dortera.cloudt.tenant.model.vo.TestDemoVO;
import com.dortera.cloudt.tenant.model.vo.params.TestDemoSaveVO;
import com.dortera.cloudt.tenant.service.TestDemoService;
import com.dortera.cloudt.tenant.service.repo.TestDemoRepo;
import com.dortera.cloudt.tenant.service.repo.TestDemoRepoProc;
import com.dortera.yst.common.base.ApiResult;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class TestDemoServiceImpl implements TestDemoService {

    private static final TestDemoConvert CONVERT = TestDemoConvert.INSTANCE;

    @Autowired
    private TestDemoRepo testDemoRepo;

    @Autowired
    private TestDemoRepoProc testDemoRepoProc;

    @Override
    @Transactional(rollbackFor = Exception.class)
    public ApiResult<Long> save(TestDemoSaveVO saveVO) {
        if (CharSequenceUtil.isBlank(saveVO.getUsername())) {
            return ApiResult.fail("用户名为空");
        }
        // The duplicate check runs before the insert in the same transaction; a taken name returns
        // a failure result instead of throwing.
        boolean exits = testDemoRepoProc.existsUsername(saveVO.getUsername());
        if (exits) {
            return ApiResult.fail("用户名已存在");
        }
        TestDemoDO demoDO = CONVERT.saveVo2Do(saveVO);
        // Join time comes from the server clock, and age is set to 2 whatever the request holds.
        demoDO.setJoinTime(LocalDateTime.now());
        demoDO.setAge(2);

        testDemoRepo.save(demoDO);
        // The ID is read after save, so it is the one assigned on insert.
        return ApiResult.ok(demoDO.getId());
    }

    @Override
    public ApiResult<List<TestDemoVO>> queryAll() {
        List<TestDemoDO> dos = testDemoRepo.findAll();
        return ApiResult.ok(CONVERT.do2Vo(dos));
    }
}
