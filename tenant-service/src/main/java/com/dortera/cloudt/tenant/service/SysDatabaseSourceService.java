/*
 * Declares the contract for managing database source records, covering paged search, lookup,
 * creation singly or in batches, updates and two forms of removal. Reads return
 * SysDatabaseSourceVO views, while creation takes SysDatabaseSourceDO entities.
 */
package com.dortera.cloudt.tenant.service;

import com.dortera.cloudt.tenant.model.entity.SysDatabaseSourceDO;
import com.dortera.cloudt.tenant.model.vo.params.SysDatabaseSourceQueryParam;
import com.dortera.cloudt.tenant.model.vo.params.SysDatabaseSourceUpdateParam;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.system.develop.vo.SysDatabaseSourceVO;

import java.util.List;
import java.util.Optional;

public interface SysDatabaseSourceService {

    PagingVO<SysDatabaseSourceVO> search(SysDatabaseSourceQueryParam queryParam);

    /**
     * An empty Optional is how a missing id is reported.
     */
    Optional<SysDatabaseSourceVO> findIdOne(Long id);

    Long createOne(SysDatabaseSourceDO entity);

    List<Long> createBatch(List<SysDatabaseSourceDO> entities);

    void update(SysDatabaseSourceUpdateParam updateParam);

    void updateDeleteFlag(Long id);

    void deleteById(Long id);
}
