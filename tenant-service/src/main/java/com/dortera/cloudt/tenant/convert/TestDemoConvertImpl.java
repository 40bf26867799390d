/*
 * Copies test-demo data with setters. The list overload reuses the single-record overload for each
 * element, so both build identical views.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.TestDemoDO;
import com.dortera.cloudt.tenant.model.vo.TestDemoVO;
import com.dortera.cloudt.tenant.model.vo.params.TestDemoSaveVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TestDemoConvertImpl implements TestDemoConvert {

    public TestDemoConvertImpl() {
    }

    @Override
    public TestDemoDO saveVo2Do(TestDemoSaveVO saveVO) {
        if (saveVO == null) {
            return null;
        } else {
            // Only username is copied, so age and joinTime on the new record keep the TestDemoDO
            // defaults.
            TestDemoDO testDemoDO = new TestDemoDO();
            testDemoDO.setUsername(saveVO.getUsername());
            return testDemoDO;
        }
    }

    @Override
    public TestDemoVO do2Vo(TestDemoDO demoDO) {
        if (demoDO == null) {
            return null;
        } else {
            TestDemoVO testDemoVO = new TestDemoVO();
            testDemoVO.setUsername(demoDO.getUsername());
            testDemoVO.setAge(demoDO.getAge());
            testDemoVO.setJoinTime(demoDO.getJoinTime());
            return testDemoVO;
        }
    }

    @Override
    public List<TestDemoVO> do2Vo(List<TestDemoDO> demoDOs) {
        // A null list returns null, and an empty one returns a new empty list.
        if (demoDOs == null) {
            return null;
        } else {
            List<TestDemoVO> list = new ArrayList<>(demoDOs.size());
            Iterator<TestDemoDO> iterator = demoDOs.iterator();

            while(iterator.hasNext()) {
                TestDemoDO testDemoDO = iterator.next();
                // The TestDemoDO argument picks the single-record overload. A null element maps to
                // a null entry, so positions stay aligned with the input.
                list.add(this.do2Vo(testDemoDO));
            }

            return list;
        }
    }
}
