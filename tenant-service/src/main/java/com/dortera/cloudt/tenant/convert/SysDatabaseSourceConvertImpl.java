/*
 * Copies database-source data field by field. doToVO builds a new view object from a record, and
 * convertUpdateParm writes update values into a record the caller already holds. Neither method
 * reads anything but its arguments, so one shared instance can serve every caller.
 */
package com.dortera.cloudt.tenant.convert;

import com.dortera.cloudt.tenant.model.entity.SysDatabaseSourceDO;
import com.dortera.cloudt.tenant.model.vo.params.SysDatabaseSourceUpdateParam;
import com.dortera.yst.system.develop.vo.SysDatabaseSourceVO;

public class SysDatabaseSourceConvertImpl implements SysDatabaseSourceConvert {

    public SysDatabaseSourceConvertImpl() {
    }

    @Override
    public SysDatabaseSourceVO doToVO(SysDatabaseSourceDO sysDatabaseSourceDO) {
        // A null record yields a null view rather than an empty one, so callers must check before
        // reading fields.
        if (sysDatabaseSourceDO == null) {
            return null;
        } else {
            SysDatabaseSourceVO sysDatabaseSourceVO = new SysDatabaseSourceVO();
            sysDatabaseSourceVO.setId(sysDatabaseSourceDO.getId());
            sysDatabaseSourceVO.setDbsName(sysDatabaseSourceDO.getDbsName());
            sysDatabaseSourceVO.setDbsDriverClass(sysDatabaseSourceDO.getDbsDriverClass());
            sysDatabaseSourceVO.setDbsUrl(sysDatabaseSourceDO.getDbsUrl());
            sysDatabaseSourceVO.setDbsUsername(sysDatabaseSourceDO.getDbsUsername());
            sysDatabaseSourceVO.setDbsPassword(sysDatabaseSourceDO.getDbsPassword());
            sysDatabaseSourceVO.setTenantId(sysDatabaseSourceDO.getTenantId());
            sysDatabaseSourceVO.setRemark(sysDatabaseSourceDO.getRemark());
            // The audit fields and the three sec ids are copied exactly as stored, so the view
            // shows the record's own bookkeeping values.
            sysDatabaseSourceVO.setCreateUserId(sysDatabaseSourceDO.getCreateUserId());
            sysDatabaseSourceVO.setCreator(sysDatabaseSourceDO.getCreator());
            sysDatabaseSourceVO.setCreateTime(sysDatabaseSourceDO.getCreateTime());
            sysDatabaseSourceVO.setModifyUserId(sysDatabaseSourceDO.getModifyUserId());
            sysDatabaseSourceVO.setUpdater(sysDatabaseSourceDO.getUpdater());
            sysDatabaseSourceVO.setModifyTime(sysDatabaseSourceDO.getModifyTime());
            sysDatabaseSourceVO.setDeleteFlag(sysDatabaseSourceDO.getDeleteFlag());
            sysDatabaseSourceVO.setAuditDataVersion(sysDatabaseSourceDO.getAuditDataVersion());
            sysDatabaseSourceVO.setSecBuId(sysDatabaseSourceDO.getSecBuId());
            sysDatabaseSourceVO.setSecUserId(sysDatabaseSourceDO.getSecUserId());
            sysDatabaseSourceVO.setSecOuId(sysDatabaseSourceDO.getSecOuId());
            return sysDatabaseSourceVO;
        }
    }

    @Override
    public void convertUpdateParm(SysDatabaseSourceUpdateParam updateParam, SysDatabaseSourceDO sysDatabaseSourceDO) {
        // A null parameter leaves the target untouched. A non-null parameter with a null target
        // throws NullPointerException at the first setter, so a target must always be supplied.
        if (updateParam == null) {
            return;
        } else {
            // Every listed field is overwritten, even with null, so an update that omits remark
            // clears it on the record. The id also comes from the parameter, and audit fields are
            // left as they were.
            sysDatabaseSourceDO.setId(updateParam.getId());
            sysDatabaseSourceDO.setTenantId(updateParam.getTenantId());
            sysDatabaseSourceDO.setRemark(updateParam.getRemark());
            sysDatabaseSourceDO.setDbsName(updateParam.getDbsName());
            sysDatabaseSourceDO.setDbsDriverClass(updateParam.getDbsDriverClass());
            sysDatabaseSourceDO.setDbsUrl(updateParam.getDbsUrl());
            sysDatabaseSourceDO.setDbsUsername(updateParam.getDbsUsername());
            sysDatabaseSourceDO.setDbsPassword(updateParam.getDbsPassword());
        }
    }
}
