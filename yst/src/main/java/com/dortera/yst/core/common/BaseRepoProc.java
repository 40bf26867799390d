/*
 * Generic Querydsl repository base for entities that extend BaseModel. Each subclass passes in its
 * entity path, which is wrapped in a QBaseModel so that id, deleteFlag and the other shared
 * columns can be queried against that entity under the same alias. Every query comes from the
 * injected JPAQueryFactory, so it must be wired before any method runs. The class also offers
 * physical and logical deletes, paging over any JPAQuery, and a nested builder for optional where
 * clauses.
 */
package com.dortera.yst.core.common;

import com.dortera.yst.common.base.BaseModel;
import com.dortera.yst.common.base.PagingVO;
import com.dortera.yst.common.base.QBaseModel;
import com.querydsl.core.BooleanBuilder;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.dsl.EntityPathBase;
import com.querydsl.core.types.dsl.SimpleExpression;
import com.querydsl.core.types.dsl.StringExpression;
import com.querydsl.jpa.impl.JPAQuery;
import com.querydsl.jpa.impl.JPAQueryFactory;

import java.util.List;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.util.StringUtils;

/**
 * 基于querydsl的数据操作基类
 *
 * @param <T> 实体类型
 */
public abstract class BaseRepoProc<T extends BaseModel> {

    @Autowired
    protected JPAQueryFactory jpaQueryFactory;

    private final EntityPathBase<T> qdo;
    private final QBaseModel qBase;

    protected BaseRepoProc(EntityPathBase<T> qdo) {
        this.qdo = qdo;
        // Shares qdo's type and metadata, so qBase.id refers to the same alias that
        // selectFrom(qdo) introduces.
        this.qBase = new QBaseModel(qdo);
    }

    public T get(Long id) {
        // fetchOne expects at most one row and returns null when no row has this id.
        return jpaQueryFactory.selectFrom(qdo).where(qBase.id.eq(id)).fetchOne();
    }

    public boolean exists(Long id) {
        // Selects only the id and stops at the first row, so the check never loads the entity.
        return jpaQueryFactory.select(qBase.id).from(qdo).where(qBase.id.eq(id)).fetchFirst() != null;
    }

    public boolean exists(String value, StringExpression field) {
        return exists(value, field, null);
    }

    /**
     * 字段值是否已存在
     *
     * @param excludeId 排除的记录ID
     */
    public boolean exists(String value, StringExpression field, Long excludeId) {
        // A null excludeId becomes a null predicate, which Querydsl's where skips. Otherwise that
        // record is left out: checking a name while editing record 5 ignores record 5's own value.
        return jpaQueryFactory.select(qBase.id).from(qdo)
                .where(field.eq(value), excludeId == null ? null : qBase.id.ne(excludeId)).fetchFirst() != null;
    }

    public <V> V getValue(Path<V> field, Long id) {
        return jpaQueryFactory.select(field).from(qdo).where(qBase.id.eq(id)).fetchOne();
    }

    public long delete(Long id) {
        // JPQL bulk delete that bypasses the persistence context; it returns the number of rows
        // removed.
        return jpaQueryFactory.delete(qdo).where(qBase.id.eq(id)).execute();
    }

    public long delete(List<Long> ids) {
        return jpaQueryFactory.delete(qdo).where(qBase.id.in(ids)).execute();
    }

    /**
     * 逻辑删除
     */
    public long updateDeleteFlag(Long id) {
        // Sets deleteFlag to 1 instead of removing the row, so allForUnDeleted no longer returns
        // it.
        return jpaQueryFactory.update(qdo).set(qBase.deleteFlag, 1).where(qBase.id.eq(id)).execute();
    }

    public List<T> allForUnDeleted() {
        // Rows whose flag is null count as live, the same as rows with 0.
        return jpaQueryFactory.selectFrom(qdo).where(qBase.deleteFlag.eq(0).or(qBase.deleteFlag.isNull())).fetch();
    }

    /**
     * 分页查询
     */
    @SuppressWarnings("deprecation")
    public <V> PagingVO<V> queryByPage(JPAQuery<V> query, PageRequest pageRequest) {
        // Counts first, so an empty result skips the page query entirely.
        long total = query.fetchCount();
        if (total == 0) {
            return new PagingVO<>(0, List.of());
        }
        // The offset comes from the page request: page 2 with size 10 skips 20 rows.
        List<V> records = query.offset(pageRequest.getOffset()).limit(pageRequest.getPageSize()).fetch();
        return new PagingVO<>(total, records);
    }

    /**
     * 查询条件构建
     */
    public static class PredicateBuilder {

        /**
         * Collects conditions joined with AND; an empty builder stands for no condition.
         */
        private final BooleanBuilder builder = new BooleanBuilder();

        public static PredicateBuilder builder() {
            return new PredicateBuilder();
        }

        /**
         * The supplier runs only when the condition holds, so an expression built from a null
         * value is never created.
         */
        public PredicateBuilder and(boolean condition, Supplier<Predicate> predicate) {
            if (condition) {
                builder.and(predicate.get());
            }
            return this;
        }

        public PredicateBuilder andOnNotBlank(String value, Supplier<Predicate> predicate) {
            // Null, empty and whitespace-only strings skip the condition.
            return and(StringUtils.hasText(value), predicate);
        }

        public PredicateBuilder andOnNotNull(Object value, Supplier<Predicate> predicate) {
            return and(value != null, predicate);
        }

        public <V> PredicateBuilder andEq(boolean condition, SimpleExpression<V> field, V value) {
            return and(condition, () -> field.eq(value));
        }

        public PredicateBuilder andLike(boolean condition, StringExpression field, String value) {
            // Wraps the value for a contains match, so abc becomes %abc%.
            return and(condition, () -> field.like("%" + value + "%"));
        }

        public PredicateBuilder andNotNull(boolean condition, SimpleExpression<?> field) {
            return and(condition, field::isNotNull);
        }

        public PredicateBuilder andIsNull(boolean condition, SimpleExpression<?> field) {
            return and(condition, field::isNull);
        }

        public Predicate build() {
            // Returns the builder itself, so later and calls on this instance still change a
            // predicate that was already returned.
            return builder;
        }
    }
}
