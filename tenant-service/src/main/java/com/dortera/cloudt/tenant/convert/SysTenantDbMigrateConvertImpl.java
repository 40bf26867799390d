/*
 * Converts migration records to views in order. dos2Vos walks the input list and hands each
 * element to a per-record copy of the id, app code, start and finish times, success flag and
 * failure reason.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.SysTenantDbMigrateDO;
import com.dortera.cloudt.tenant.model.vo.SysTenantDbMigrateVO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SysTenantDbMigrateConvertImpl implements SysTenantDbMigrateConvert {

    public SysTenantDbMigrateConvertImpl() {
    }

    @Override
    public List<SysTenantDbMigrateVO> dos2Vos(List<SysTenantDbMigrateDO> dos) {
        // A null list returns null, while an empty list returns a new empty list.
        if (dos == null) {
            return null;
        } else {
            // Sized to the input up front, because the output has exactly one entry per input
            // entry.
            List<SysTenantDbMigrateVO> list = new ArrayList<>(dos.size());
            Iterator<SysTenantDbMigrateDO> iterator = dos.iterator();

            while(iterator.hasNext()) {
                SysTenantDbMigrateDO sysTenantDbMigrateDO = iterator.next();
                // A null element becomes a null entry rather than being skipped, so positions line
                // up with the input. For example, [a, null, b] maps to [va, null, vb].
                list.add(this.sysTenantDbMigrateDOToSysTenantDbMigrateVO(sysTenantDbMigrateDO));
            }

            return list;
        }
    }

    protected SysTenantDbMigrateVO sysTenantDbMigrateDOToSysTenantDbMigrateVO(SysTenantDbMigrateDO sysTenantDbMigrateDO) {
        if (sysTenantDbMigrateDO == null) {
            return null;
        } else {
            SysTenantDbMigrateVO sysTenantDbMigrateVO = new SysTenantDbMigrateVO();
            sysTenantDbMigrateVO.setId(sysTenantDbMigrateDO.getId());
            sysTenantDbMigrateVO.setAppCode(sysTenantDbMigrateDO.getAppCode());
            sysTenantDbMigrateVO.setMigrateStartTime(sysTenantDbMigrateDO.getMigrateStartTime());
            sysTenantDbMigrateVO.setMigrateSuccess(sysTenantDbMigrateDO.getMigrateSuccess());
            sysTenantDbMigrateVO.setMigrateFinishTime(sysTenantDbMigrateDO.getMigrateFinishTime());
            sysTenantDbMigrateVO.setFailReason(sysTenantDbMigrateDO.getFailReason());
            return sysTenantDbMigrateVO;
        }
    }
}
