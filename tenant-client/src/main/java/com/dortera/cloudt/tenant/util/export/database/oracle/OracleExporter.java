/*
 * Renders each metadata table as Oracle DDL. In CREATE mode it emits plain statements: CREATE
 * TABLE, COMMENT ON TABLE and COLUMN, ALTER TABLE ADD CONSTRAINT for the primary key, and CREATE
 * INDEX. In the other modes the same statements run through EXECUTE IMMEDIATE inside an anonymous
 * PL/SQL block that first counts the table in all_tables for the current schema. Every literal is
 * therefore quoted one level deeper, and dynamic() tells each helper which quoting to use. Index
 * and constraint names are cut to 30 characters and kept unique through two maps held by the
 * instance, so names depend on every table exported earlier by the same exporter.
 */
package com.dortera.cloudt.tenant.util.export.database.oracle;

import cn.hutool.core.text.CharSequenceUtil;
import cn.hutool.db.meta.Column;
import cn.hutool.db.meta.ColumnIndexInfo;
import cn.hutool.db.meta.IndexInfo;
import cn.hutool.db.meta.Table;

import com.dortera.cloudt.tenant.util.export.DataBaseExport;
import com.dortera.cloudt.tenant.util.export.database.AbstractExporter;
import com.dortera.cloudt.tenant.util.export.database.TableCreate;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

@Slf4j
public class OracleExporter extends AbstractExporter {

    /**
     * Maps each claimed index name to the table that claimed it; never cleared, so uniqueness
     * spans all tables rendered by this instance.
     */
    private Map<String, String> existsIndexNames = new HashMap<>();
    /**
     * Separate namespace for primary key constraint names, checked independently of index names.
     */
    private Map<String, String> existsPrimaryNames = new HashMap<>();
    // 索引名称最大长度
    private int maxIndexLength = 30;

    public OracleExporter(DataBaseExport dataBaseExport) {
        super(dataBaseExport);
    }

    /**
     * No preparation is needed for Oracle output.
     */
    @Override
    protected void beforeExport() {

    }

    @Override
    protected String generateTableDdl(Table table) {
        // 不加引号的表名在 Oracle 中以大写保存
        String tableName = dataBaseExport.isTableNameSensitive() ? table.getTableName().toUpperCase() : table.getTableName();
        switch (dataBaseExport.getTableCreate()) {
            // 不判断是否存在直接创建表（数据库存在相同表时会报错）
            case CREATE:
                return generateTableDirectly(table);
            // 在建表DDL前判断表是否存在，如果存在会先删除表再创建新表
            case DROP_BEFORE_CREATE:
                // The DROP runs only when exactly one matching table is found; the creation
                // statements follow END IF, so they run in both branches.
                String dropTable = String.format("DECLARE\n" +
                        "  table_num number(8);\n" +
                        "  BEGIN\n" +
                        "    SELECT COUNT(*) INTO table_num FROM all_tables WHERE table_name = '%s' AND owner = (SELECT sys_context('userenv', 'current_schema' ) FROM dual);\n" +
                        "    IF(table_num = 1) THEN\n" +
                        "       EXECUTE IMMEDIATE 'DROP TABLE \"%s\"';\n" +
                        "    END IF;\n" +
                        "%s  END;", tableName, tableName, generateTableDynamic(table));

                return dropTable;
            // 在建表DDL前判断表是否存在，如果不存在再创建，否则不会创建该表
            case CREATE_IF_NO_EXISTS:
                // Creation statements are placed inside the IF, so an existing table is left
                // untouched and none of its comments or indexes are re-issued.
                String createTableIfNoExists = String.format("DECLARE\n" +
                        "  table_num number(8);\n" +
                        "  BEGIN\n" +
                        "    SELECT COUNT(*) INTO table_num FROM all_tables WHERE table_name = '%s' AND owner = (SELECT sys_context('userenv', 'current_schema' ) FROM dual);\n" +
                        "    IF(table_num = 0) THEN\n" +
                        "%s    END IF;\n" +
                        "  END;", tableName, generateTableDynamic(table));
                return createTableIfNoExists;
            default:
                throw new RuntimeException("未知创建策略");
        }
    }

    /**
     * Statements are ordered table, table comment, column comments, then keys, because comments
     * and constraints need the table to exist.
     */
    private String generateTableDirectly(Table table) {
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        StringBuilder result = new StringBuilder();
        result.append(String.format("CREATE TABLE %s ( %n", tableName));
        String columns = generateColumns(table);
        result.append(columns);
        result.append("); \n");
        result.append(String.format("COMMENT ON TABLE %s IS '%s'; %n", tableName, CharSequenceUtil.blankToDefault(table.getComment(), table.getTableName()).replace("'", "''")));
        result.append(generateColumnComment(table));
        // 索引
        result.append(generateKeys(table));
        return result.toString();
    }

    /**
     * Each statement becomes its own EXECUTE IMMEDIATE with quotes doubled for the outer literal.
     * For example, a table comment "it's" becomes "it''''s" in the block, which is read as SQL
     * "it''s", which Oracle stores as "it's".
     */
    private String generateTableDynamic(Table table) {
        // 通过 EXECUTE IMMEDIATE 动态执行建表、注释及索引语句
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        String columnDdl = generateColumns(table);
        StringBuilder result = new StringBuilder();
        // The column literals produced by generateColumns are concatenated with || and closed by
        // the trailing ')' literal.
        result.append(String.format("\tEXECUTE IMMEDIATE 'CREATE TABLE %s ( ' ||\n%s" +
                "\t\t\t\t\t\t')';\n", tableName, columnDdl));
        result.append("\tEXECUTE IMMEDIATE '").append(String.format("COMMENT ON TABLE %s IS ''%s'' ", tableName,
                CharSequenceUtil.blankToDefault(table.getComment(), table.getTableName()).replace("'", "''''"))).append("'; \n");
        result.append(generateColumnComment(table));
        // 索引
        result.append(generateKeys(table));
        return result.toString();
    }

    /**
     * With the sensitive flag set the name is emitted bare; otherwise it is wrapped in double
     * quotes, which preserves its exact case in Oracle.
     */
    private String sensitiveName(String name, boolean sensitive) {
        return sensitive ? name : ("\"" + name + "\"");
    }

    private String generateColumns(Table table) {
        List<String> ddlList = new ArrayList<>();
        for (Column column : table.getColumns()) {
            StringBuilder result = new StringBuilder();
            result.append(String.format("%s    ", sensitiveName(column.getName(), dataBaseExport.isColumnNameSensitive())));
            // Only the type text is upper-cased; the nullability and default text from
            // normalizeNullable keeps its case.
            result.append(normalizeColumnType(column).toUpperCase());
            result.append(normalizeNullable(column));
            if (column.isAutoIncrement()) {
                // 自增列暂不处理
            }
            ddlList.add(result.toString());
        }
        // Plain mode joins column lines with commas. Dynamic mode wraps each line in its own
        // string literal and joins them with ",' || '", so two columns a and b become 'a…,' ||
        // 'b…' || ready for the closing ')'.
        if (!dynamic()) return String.join(", \n", ddlList) + "\n";
        return "\t\t\t\t\t\t\t'" + String.join(",' || \n \t\t\t\t\t\t\t'", ddlList) + "' || \n";
    }

    private String generateColumnComment(Table table) {
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        StringBuilder result = new StringBuilder();
        boolean dynamic = dynamic();
        for (Column column : table.getColumns()) {
            // Falls back to the column name; normalizeComment has already doubled inner quotes,
            // and dynamic mode doubles them once more for EXECUTE IMMEDIATE.
            String comment = normalizeComment(CharSequenceUtil.blankToDefault(column.getComment(), column.getName()));
            if (dynamic) {
                result.append("\tEXECUTE IMMEDIATE '").append(String.format("COMMENT ON COLUMN %s.%s IS ''%s'' ", tableName,
                        sensitiveName(column.getName(), dataBaseExport.isColumnNameSensitive()), comment.replace("'", "''"))).append("';\n");
            } else {
                result.append(String.format("COMMENT ON COLUMN %s.%s IS '%s';", tableName,
                        sensitiveName(column.getName(), dataBaseExport.isColumnNameSensitive()), comment)).append("\n");
            }
        }
        return result.toString();
    }

    /**
     * JDBC types map to Oracle types. VARCHAR of size 3000 becomes clob while size 50 becomes
     * nvarchar2(50), DECIMAL(10,2) becomes number(10, 2), DATE, TIME and TIMESTAMP all become
     * date, and unlisted types fall back to nvarchar2(size).
     */
    private String normalizeColumnType(Column column) {
        switch (column.getType()) {
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                return "date ";
            case Types.NVARCHAR:
            case Types.VARCHAR:
                if (column.getSize() > 2000) {
                    return "clob ";
                } else {
                    return String.format("nvarchar2(%s) ", column.getSize());
                }
            case Types.SMALLINT:
                return "number(5, 0) ";
            case Types.NCHAR:
            case Types.CHAR:
                return String.format("char(%s) ", column.getSize());
            case Types.BIGINT:
                return "number(19, 0) ";
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
                return String.format("number(%s, %s) ", column.getSize(), column.getDigit());
            case Types.INTEGER:
                return "number(10, 0) ";
            case Types.REAL:
                return "float(24) ";
            case Types.LONGVARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                return "clob ";
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return "blob ";
            case Types.BIT:
                return "number(1, 0) ";
            case Types.TINYINT:
                return "number(3, 0) ";
            case Types.FLOAT:
                return String.format("float(%s) ", column.getSize());
            case Types.BINARY:
            case Types.VARBINARY:
                return String.format("raw(%s) ", column.getSize());
            default:
                return String.format("nvarchar2(%s) ", column.getSize());
        }
    }

    /**
     * Oracle requires DEFAULT before NOT NULL, hence that order. Nullable columns without a
     * default get no clause because Oracle columns are nullable unless stated.
     */
    private String normalizeNullable(Column column) {
        // MariaDB 以 NULL 表示无默认值, 字符串默认值带引号
        String columnDef = "NULL".equals(column.getColumnDef()) ? null : column.getColumnDef();
        if (column.isNullable() || StringUtils.hasText(columnDef)) {
            Set<Integer> dateTypeValue = Set.of(Types.TIMESTAMP, Types.DATE, Types.TIME, Types.TIME_WITH_TIMEZONE,
                    Types.TIMESTAMP_WITH_TIMEZONE);
            if (StringUtils.hasText(columnDef)) {
                String notNull = column.isNullable() ? "" : "NOT NULL ";
                if (dateTypeValue.contains(column.getType())) {
                    // Any default on a date or time column is replaced by sysdate, not copied from
                    // the source.
                    return "DEFAULT sysdate " + notNull;
                }
                // In dynamic mode the quotes are doubled because the text sits inside the EXECUTE
                // IMMEDIATE literal.
                return String.format(dynamic() ? "DEFAULT ''%s'' %s" : "DEFAULT '%s' %s", CharSequenceUtil.unWrap(columnDef, '\''), notNull);
            }
            return "";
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
        // Returns an empty string rather than null so callers can append it without a check.
        if (CollectionUtils.isEmpty(indexInfoList)) return "";
        // Duplicates on the same column set are dropped first, preferring a unique index, so
        // Oracle does not get two indexes on identical columns.
        indexInfoList = distinctIndexInfo(table);
        boolean dynamic = dynamic();
        String tableName = sensitiveName(table.getTableName(), dataBaseExport.isTableNameSensitive());
        StringBuilder result = new StringBuilder();
        for (IndexInfo indexInfo : indexInfoList) {
            String indexName;
            // Only the exact PRIMARY name becomes a constraint; its name comes from the
            // primary-key namespace.
            if (indexInfo.getIndexName().equals(PRIMARY_NAME)) {
                indexName = generateIndexName(indexInfo, true);
                if (dynamic) {
                    // Primary key columns are listed by name only, while index columns also carry
                    // ASC or DESC.
                    result.append("\tEXECUTE IMMEDIATE '").append(String.format("ALTER TABLE %s ADD CONSTRAINT \"%s\" PRIMARY KEY (%s)",
                            tableName, indexName, generateKeyColumnNames(indexInfo.getColumnIndexInfoList()))).append(" '; \n");
                } else {
                    result.append(String.format("ALTER TABLE %s ADD CONSTRAINT \"%s\" PRIMARY KEY (%s);%n",
                            tableName, indexName, generateKeyColumnNames(indexInfo.getColumnIndexInfoList())));
                }
            } else {
                indexName = generateIndexName(indexInfo, false);
                if (dynamic) {
                    result.append("\tEXECUTE IMMEDIATE '").append(indexInfo.isNonUnique() ? "CREATE INDEX " : "CREATE UNIQUE INDEX ").append(String.format("\"%s\" on %s (%s)",
                            indexName, tableName, generateKeyColumns(indexInfo.getColumnIndexInfoList()))).append(" '; \n");
                } else {
                    result.append(indexInfo.isNonUnique() ? "CREATE INDEX " : "CREATE UNIQUE INDEX ").append(String.format("\"%s\" on %s (%s);%n",
                            indexName, tableName, generateKeyColumns(indexInfo.getColumnIndexInfoList())));
                }
            }
        }
        return result.toString();
    }

    /**
     * 生成唯一索引名称
     *
     * @param indexInfo  索引信息
     * @param primaryKey 是否为主键
     * @return 唯一索引名称
     */
    private String generateIndexName(IndexInfo indexInfo, boolean primaryKey) {
        // Resolves a name of at most 30 characters. The candidate is "pk_" plus the table name, or
        // the source index name, cut to 30; it is used if unclaimed. Otherwise normalizeIndexName
        // is tried if it fits and is free. Otherwise a counter suffix is appended to the truncated
        // name. For example, index idx_a first claimed by t1 becomes "idx_t2_c" when t2 also has
        // idx_a on column c.
        Map<String, String> indexMapCache = primaryKey ? existsPrimaryNames : existsIndexNames;
        String indexName = primaryKey ? "pk_" + indexInfo.getTableName() : indexInfo.getIndexName();
        if (indexName.length() > maxIndexLength) {
            indexName = indexName.substring(0, maxIndexLength);
        }
        String existsIndexTableName = indexMapCache.get(indexName);
        // 如果索引Map中不存在该索引，直接使用即可
        if (!StringUtils.hasText(existsIndexTableName)) {
            indexMapCache.put(indexName, indexInfo.getTableName());
            return indexName;
        }
        // 根据表名生成唯一索引
        indexName = normalizeIndexName(indexInfo);
        // putIfAbsent checks and claims the name in one step, so the name is recorded only when it
        // was free.
        if (indexName.length() <= maxIndexLength && indexMapCache.putIfAbsent(indexName, indexInfo.getTableName()) == null) return indexName;
        indexName = CharSequenceUtil.subPre(indexName, maxIndexLength);

        // 0-9到了10时要精简一位
        int index = 1;
        int value = 0;
        // The counter starts at 0 after dropping one character. Each name is tested before any
        // shortening, and after a value ending in 9 the base loses `index` more characters. So
        // with a 29-character base, value 9 is tested at 30 characters and value 10 is tested on a
        // 27-character base, giving 29 characters.
        indexName = indexName.substring(0, indexName.length() - index);
        String tempIndexName = indexName + value;
        while (indexMapCache.containsKey(tempIndexName)) {
            value++;
            tempIndexName = indexName + value;
            // 如果结尾是9了就精简一位
            if (("" + value).endsWith("9")){
                index++;
                indexName = indexName.substring(0, indexName.length() - index);
            }
        }
        // The final name is claimed for this table so later tables cannot reuse it.
        indexMapCache.put(tempIndexName, indexInfo.getTableName());
        return tempIndexName;
    }

    /**
     * Names only, as required by the primary key column list.
     */
    private String generateKeyColumnNames(List<ColumnIndexInfo> columnIndexInfoList) {
        return columnIndexInfoList.stream().map(t -> sensitiveName(t.getColumnName(), dataBaseExport.isColumnNameSensitive())).collect(Collectors.joining(", "));
    }

    /**
     * "A" produces ASC; any other value, including none, produces DESC.
     */
    private String generateKeyColumns(List<ColumnIndexInfo> columnIndexInfoList) {
        return columnIndexInfoList.stream().map(t -> String.format("%s %s", sensitiveName(t.getColumnName(), dataBaseExport.isColumnNameSensitive()),
                CharSequenceUtil.equals(t.getAscOrDesc(), "A") ? "ASC" : "DESC")).collect(Collectors.joining(", "));
    }

    // 是否为动态脚本
    private boolean dynamic() {
        // True for DROP_BEFORE_CREATE and CREATE_IF_NO_EXISTS, whose output runs inside a PL/SQL
        // block and needs doubled quotes.
        return dataBaseExport.getTableCreate() != TableCreate.CREATE;
    }
}
