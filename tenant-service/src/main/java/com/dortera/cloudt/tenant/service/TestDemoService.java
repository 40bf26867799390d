/*
 * Declares a small save and list-all contract for demo records, with save answering a Long id in
 * an ApiResult.
 */
package com.dortera.cloudt.tenant.service;

import com.dortera.cloudt.tenant.model.vo.TestDemoVO;
import com.dortera.cloudt.tenant.model.vo.params.TestDemoSaveVO;
import com.dortera.yst.common.base.ApiResult;

import java.util.List;

public interface TestDemoService {
    ApiResult<Long> save(TestDemoSaveVO demoSaveVO);

    ApiResult<List<TestDemoVO>> queryAll();
}
