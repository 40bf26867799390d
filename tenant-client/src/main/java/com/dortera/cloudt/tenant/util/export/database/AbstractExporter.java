/*
 * Exports table definitions as DDL text. export validates the connection settings and adds
 * useInformationSchema=true to the JDBC URL. It then runs the subclass hook, opens a Hikari pool
 * and reads hutool Table metadata for the configured tables, or for every table when none are
 * configured. It closes the pool and passes each table's subclass-generated DDL to the caller's
 * consumer. The settings object is shared with subclasses and rewritten in place by
 * normalizeParam. distinctIndexInfo and normalizeIndexName are index helpers for subclasses.
 */
package com.dortera.cloudt.tenant.util.export.database;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.core.util.ArrayUtil;
import cn.hutool.db.meta.ColumnIndexInfo;
import cn.hutool.db.meta.IndexInfo;
import cn.hutool.db.meta.MetaUtil;
import cn.hutool.db.meta.Table;

import com.dortera.cloudt.tenant.util.export.DataBaseExport;
import com.zaxxer.hikari.HikariDataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
public abstract class AbstractExporter {

    /**
     * Index name the metadata reports for a primary key; subclasses compare against it exactly,
     * while normalizeIndexName compares case-insensitively.
     */
    protected static final String PRIMARY_NAME = "PRIMARY";

    /**
     * Shared with subclasses for naming and create-mode choices; checkParams rewrites its jdbcUrl
     * before the pool is built.
     */
    protected final DataBaseExport dataBaseExport;

    protected AbstractExporter(DataBaseExport dataBaseExport) {
        this.dataBaseExport = dataBaseExport;
    }

    /**
     * Steps run in a fixed order: validation and URL rewriting must precede buildDataSource, which
     * reads the rewritten URL.
     */
    public void export(Consumer<String> tableDdlConsumer) {
        // 1，参数检查
        checkParams();

        // 2，执行前置操作
        beforeExport();

        // 3，连接数据库
        HikariDataSource dataSource = buildDataSource();

        // 4，查询表结构元数据
        List<Table> metadataList = null;
        // Metadata is read fully before the pool closes, so generateTableDdl works only on
        // in-memory Table objects and must not need a connection.
        try {
            metadataList = queryMetadata(dataSource);
        } catch (Exception e) {
            throw new RuntimeException("查询数据库表结构元数据失败：", e);
        } finally {
            // Closing in finally releases the pool whether or not the metadata query throws.
            dataSource.close();
        }
        // With no tables the consumer is never called and nothing is logged as exported.
        if (CollectionUtils.isEmpty(metadataList)) {
            log.warn("未查询到有效的表结构");
            return;
        }

        // 5，生成DDL并导出
        write(metadataList, tableDdlConsumer);
    }

    /**
     * Hook invoked after parameter checks and before any connection is opened.
     */
    protected abstract void beforeExport();

    /**
     * Must return the full DDL text for one table; write hands it straight to the consumer.
     */
    protected abstract String generateTableDdl(Table table);

    /**
     * 按索引列去重，同一组列优先保留唯一索引
     * @param table 表信息
     * @return 去重后的索引
     */
    protected List<IndexInfo> distinctIndexInfo(Table table) {
        // Indexes are grouped by their column names joined with "_". For example, a non-unique idx
        // on (a,b) and a unique uk on (a,b) share key "a_b" and only uk is kept. The result order
        // follows the grouping map, not the metadata order.
        return table.getIndexInfoList().stream()
                .collect(Collectors.groupingBy(
                        index -> index.getColumnIndexInfoList().stream().map(ColumnIndexInfo::getColumnName).collect(Collectors.joining("_")),
                        Collectors.collectingAndThen(
                                Collectors.toList(),
                                sameColumnIndexes -> {
                                    Optional<IndexInfo> uniqueKey = sameColumnIndexes.stream().filter(index -> !index.isNonUnique()).findAny();
                                    return uniqueKey.orElseGet(() -> sameColumnIndexes.get(0));
                                })
                )).values().stream().collect(Collectors.toList());
    }

    /**
     * Shortens each "_"-separated part to its first and last character, e.g. "user_name" becomes
     * "urne"; a one-letter part "a" becomes "aa" and empty parts stay empty.
     */
    private String shortForName(String name) {
        return Arrays.stream(name.split("_")).map(t ->
                {
                    if (!StringUtils.hasText(t)) return t;
                    return t.charAt(0) + t.substring(t.length() - 1);
                }
        ).collect(Collectors.joining());
    }

    /**
     * Builds "prefix_table_columns", e.g. a non-unique index on (a,b) of t_user gives
     * "idx_t_user_a_b"; PRIMARY in any case gives "pk_", unique gives "udx_".
     */
    protected String normalizeIndexName(IndexInfo indexInfo) {
        String prefix = CharSequenceUtil.equals(indexInfo.getIndexName().toUpperCase(), PRIMARY_NAME) ?
                "pk_" : (indexInfo.isNonUnique() ? "idx_" : "udx_");
        return prefix + indexInfo.getTableName() + "_" + indexInfo.getColumnIndexInfoList().stream()
                .map(ColumnIndexInfo::getColumnName).collect(Collectors.joining("_"));
    }

    private void write(List<Table> metadataList, Consumer<String> tableDdlConsumer) {
        for (Table table : metadataList) {
            tableDdlConsumer.accept(generateTableDdl(table));
        }
        log.info("共{}表导出完毕！", metadataList.size());
    }

    /**
     * Configured names are de-duplicated and keep their given order; a null or empty array means
     * every table the connection can see.
     */
    private List<Table> queryMetadata(DataSource dataSource) {
        List<String> tables;
        if (ArrayUtil.isEmpty(dataBaseExport.getTables())) {
            tables = MetaUtil.getTables(dataSource);
        } else {
            tables = Arrays.stream(dataBaseExport.getTables()).distinct().collect(Collectors.toList());
        }
        if (tables.isEmpty()) return Collections.emptyList();
        return tables.stream().map(t -> MetaUtil.getTableMeta(dataSource, t)).collect(Collectors.toList());
    }

    /**
     * Pool is built with default sizing; it is used only for the metadata read and then closed by
     * export.
     */
    private HikariDataSource buildDataSource() {
        HikariDataSource dataSource = new HikariDataSource();
        dataSource.setJdbcUrl(dataBaseExport.getJdbcUrl());
        dataSource.setUsername(dataBaseExport.getUsername());
        dataSource.setPassword(dataBaseExport.getPassword());
        dataSource.setDriverClassName(dataBaseExport.getDriverClassName());
        return dataSource;
    }

    /**
     * Each Assert.hasText throws IllegalArgumentException on null or blank, so export stops before
     * any connection attempt.
     */
    private void checkParams() {
        Assert.hasText(dataBaseExport.getJdbcUrl(), "jdbcUrl为空");
        Assert.hasText(dataBaseExport.getDriverClassName(), "driverClassName为空");
        Assert.hasText(dataBaseExport.getUsername(), "username为空");
        Assert.hasText(dataBaseExport.getPassword(), "password为空");
        normalizeParam();
    }

    /**
     * 规范化参数
     */
    private void normalizeParam() {
        // Appends the flag with "?" or "&" depending on existing query parameters, e.g. "…/db?a=1"
        // becomes "…/db?a=1&useInformationSchema=true"; any URL already containing the word is
        // left unchanged.
        String url = dataBaseExport.getJdbcUrl();
        if (!url.contains("useInformationSchema")) {
            url = url.contains("?") ? url + "&" : url + "?";
            dataBaseExport.setJdbcUrl(url + "useInformationSchema=true");
        }
    }
}
