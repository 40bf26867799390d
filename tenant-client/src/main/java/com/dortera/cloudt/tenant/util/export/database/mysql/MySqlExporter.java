/*
 * Renders one metadata table as a single MySQL statement. The header depends on the create mode.
 * Each column line gets its type, nullability and default, AUTO_INCREMENT and a COMMENT, followed
 * by PRIMARY KEY, KEY and UNIQUE KEY clauses and a table COMMENT. Table and column names are
 * wrapped in backticks unless the matching sensitive flag is set. Indexes are emitted as reported,
 * without de-duplication.
 */
package com.dortera.cloudt.tenant.util.export.database.mysql;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.db.meta.Column;
import cn.hutool.db.meta.ColumnIndexInfo;
import cn.hutool.db.meta.IndexInfo;
import cn.hutool.db.meta.Table;

import com.dortera.cloudt.tenant.util.export.DataBaseExport;
import com.dortera.cloudt.tenant.util.export.database.AbstractExporter;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class MySqlExporter extends AbstractExporter {

    public MySqlExporter(DataBaseExport dataBaseExport) {
        super(dataBaseExport);
    }

    /**
     * No preparation is needed for MySQL output.
     */
    @Override
    protected void beforeExport() {

    }

    @Override
    protected String generateTableDdl(Table table) {
        StringBuilder result = new StringBuilder();
        result.append(generateTable(table));
        result.append(" ( \n");
        String columns = generateColumns(table);
        result.append(columns);
        String keys = generateKeys(table);
        // generateKeys returns null when there are no indexes, so the comma separating columns
        // from keys is added only when key clauses exist.
        result.append(StringUtils.hasText(keys) ? ", \n" + keys + "\n" : "\n");
        // A blank table comment falls back to the table name, and single quotes are doubled to
        // stay inside the literal.
        result.append(String.format(") COMMENT = '%s'; ", CharSequenceUtil.blankToDefault(table.getComment(), table.getTableName()).replace("'", "''")));
        return result.toString();
    }

    private String generateTable(Table table) {
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        switch (dataBaseExport.getTableCreate()) {
            // 不判断是否存在直接创建表（数据库存在相同表时会报错）
            case CREATE:
                return String.format("CREATE TABLE %s ", tableName);
            // 在建表DDL前判断表是否存在，如果存在会先删除表再创建新表
            case DROP_BEFORE_CREATE:
                // This mode yields two statements in one string, separated by the platform line
                // separator.
                return String.format("DROP TABLE IF EXISTS %s;%nCREATE TABLE %s ", tableName, tableName);
            // 在建表DDL前判断表是否存在，如果不存在再创建，否则不会创建该表
            case CREATE_IF_NO_EXISTS:
                return String.format("CREATE TABLE IF NOT EXISTS %s ", tableName);
            default:
                throw new RuntimeException("未知创建策略");
        }
    }

    /**
     * With the sensitive flag set the name is emitted bare; otherwise it is backtick-quoted.
     */
    private String sensitiveName(String name, boolean sensitive) {
        return sensitive ? name : ("`" + name + "`");
    }

    private String generateColumns(Table table) {
        List<String> ddlList = new ArrayList<>();
        for (Column column : table.getColumns()) {
            StringBuilder result = new StringBuilder();
            result.append(String.format("%s    ", sensitiveName(column.getName(), dataBaseExport.isColumnNameSensitive())));
            result.append(normalizeColumnType(column));
            result.append(normalizeNullable(column));
            if (column.isAutoIncrement()) {
                result.append("AUTO_INCREMENT ");
            }
            // A blank column comment falls back to the column name before quote normalisation.
            result.append(String.format("COMMENT '%s'", normalizeComment(CharSequenceUtil.blankToDefault(column.getComment(), column.getName()))));
            ddlList.add(result.toString());
        }
        return String.join(", \n", ddlList);
    }

    /**
     * Sized types get "(size)", e.g. DECIMAL with size 10 and digit 2 becomes "decimal(10,2)", and
     * "int unsigned" with size 10 becomes "int(10) unsigned"; listed types such as TIMESTAMP get
     * only their lower-cased name.
     */
    private String normalizeColumnType(Column column) {
        // 这些类型不带长度
        Set<Integer> noSizeTypes = Set.of(Types.DATE, Types.TIME, Types.TIMESTAMP, Types.TIME_WITH_TIMEZONE,
                Types.TIMESTAMP_WITH_TIMEZONE, Types.LONGVARBINARY, Types.BLOB, Types.CLOB, Types.NCLOB, Types.LONGVARCHAR, Types.DOUBLE, Types.BOOLEAN);
        String typeName = column.getTypeName().toLowerCase();
        String size = column.getType() == Types.DECIMAL ? column.getSize() + "," + column.getDigit() : String.valueOf(column.getSize());
        if (noSizeTypes.contains(column.getType())) {
            return String.format("%s    ", typeName);
        } else {
            if (typeName.contains("unsigned")) {
                return String.format("%s(%s) unsigned    ", typeName.split(" ")[0], size);
            } else {
                return String.format("%s(%s)    ", typeName, size);
            }
        }
    }

    /**
     * Nullable without a default yields "DEFAULT NULL ", or "NULL DEFAULT NULL " for TIMESTAMP. A
     * default is prefixed by "NOT NULL " when the column is not nullable, and non-nullable columns
     * without a default yield "NOT NULL ".
     */
    private String normalizeNullable(Column column) {
        // MariaDB 以 NULL 表示无默认值, 字符串默认值带引号
        String columnDef = "NULL".equals(column.getColumnDef()) ? null : column.getColumnDef();
        if (column.isNullable() || StringUtils.hasText(columnDef)) {
            Set<Integer> originalTypeValue = Set.of(Types.TIMESTAMP, Types.DATE, Types.TIME, Types.TIME_WITH_TIMEZONE,
                    Types.TIMESTAMP_WITH_TIMEZONE);
            if (StringUtils.hasText(columnDef)) {
                String notNull = column.isNullable() ? "" : "NOT NULL ";
                if (originalTypeValue.contains(column.getType())) {
                    // Date and time defaults are written unquoted so expressions such as
                    // CURRENT_TIMESTAMP stay expressions.
                    return String.format("%sDEFAULT %s ", notNull, columnDef);
                }
                // unWrap removes one surrounding pair of quotes so an already-quoted default like
                // 'abc' is not quoted twice.
                return String.format("%sDEFAULT '%s' ", notNull, CharSequenceUtil.unWrap(columnDef, '\''));
            }
            if (column.getType() == Types.TIMESTAMP)
                return "NULL DEFAULT NULL ";
            else
                return "DEFAULT NULL ";
        }
        return "NOT NULL ";
    }

    /**
     * Strips every leading and trailing quote, then doubles inner ones, e.g. "'it's'" becomes
     * "it''s".
     */
    private String normalizeComment(String comment) {
        if (!StringUtils.hasText(comment)) return null;
        while (comment.startsWith("'")) comment = comment.substring(1);
        while (comment.endsWith("'")) comment = comment.substring(0, comment.length() - 1);
        return comment.replace("'", "''");
    }

    private String generateKeys(Table table) {
        List<IndexInfo> indexInfoList = table.getIndexInfoList();
        if (CollectionUtils.isEmpty(indexInfoList)) return null;
        List<String> ddlList = new ArrayList<>();
        for (IndexInfo indexInfo : indexInfoList) {
            // Matches only the exact upper-case PRIMARY name; other indexes become KEY or UNIQUE
            // KEY clauses named after the source index.
            if (indexInfo.getIndexName().equals(PRIMARY_NAME)) {
                ddlList.add(String.format("PRIMARY KEY (%s)", generateKeyColumns(indexInfo.getColumnIndexInfoList())));
            } else {
                ddlList.add((indexInfo.isNonUnique() ? "KEY " : "UNIQUE KEY ") +
                        String.format("`%s` (%s)", indexInfo.getIndexName(), generateKeyColumns(indexInfo.getColumnIndexInfoList())));
            }
        }
        return String.join(", \n", ddlList);
    }

    /**
     * Key columns are always backtick-quoted, regardless of the column-name sensitive flag.
     */
    private String generateKeyColumns(List<ColumnIndexInfo> columnIndexInfoList) {
        return columnIndexInfoList.stream().map(t -> String.format("`%s`", t.getColumnName())).collect(Collectors.joining(", "));
    }
}
