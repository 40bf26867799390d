package com.dortera.cloudt.context.id.support;

import com.dortera.cloudt.context.SpringContextHolder;
import com.dortera.cloudt.context.id.provider.CloudtIdCreator;

import java.io.Serializable;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.id.IdentifierGenerator;

/**
 * JPA实体的ID生成：已有ID的保留，否则由ID生成器（CloudtIdCreator）发号
 */
public class CloudtJpaIdGenerator implements IdentifierGenerator {

    @Override
    public Serializable generate(SharedSessionContractImplementor session, Object object) {
        Serializable id = session.getEntityPersister(null, object).getIdentifier(object, session);
        // An identifier already set on the entity is kept; only a null one gets a new value from
        // the CloudtIdCreator bean.
        return id != null ? id : SpringContextHolder.getBean(CloudtIdCreator.class).create();
    }
}
