/*
 * Adds to the inherited TestDemoDO helpers a check on whether a username is already stored.
 */
package com.dortera.cloudt.tenant.service.repo;

import com.dortera.cloudt.tenant.model.entity.QTestDemoDO;
import com.dortera.cloudt.tenant.model.entity.TestDemoDO;
import com.dortera.yst.core.common.BaseRepoProc;

import org.springframework.stereotype.Repository;

@Repository
public class TestDemoRepoProc extends BaseRepoProc<TestDemoDO> {

    private static final QTestDemoDO QDO = QTestDemoDO.testDemoDO;

    public TestDemoRepoProc() {
        super(QDO);
    }

    /**
     * Uses the two-argument exists, with no id left out of the check.
     */
    public boolean existsUsername(String username) {
        return exists(username, QDO.username);
    }
}
