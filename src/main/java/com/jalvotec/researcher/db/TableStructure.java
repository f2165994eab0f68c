/*
 * Describes one SQL table and builds its create and drop statements from column definitions. A
 * Builder collects a name, columns, unique column sets and indexes. build() turns these into a
 * TableStructure holding the table name, the create SQL, the drop SQL and the column names in
 * declaration order. Every Builder starts with an _id integer primary key autoincrement column, so
 * that column comes first in both the create statement and the column array. The fields are set
 * only inside build() and are read back through getters.
 */
package com.jalvotec.researcher.db;

import com.jalvotec.android.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class TableStructure {

    private static final Logger log = Logger.getLogger(TableStructure.class).setLogLevel(Logger.LOG_LEVEL_WARNING);

    private String name;
    private String sqlCreate;
    private String sqlDrop;
    /**
     * Column names in the same order as in the create statement; for a structure made by build(),
     * index 0 is _id.
     */
    private String[] allColumns;

    public String getName() {
        return name;
    }

    public String getSqlCreate() {
        return sqlCreate;
    }

    public String getSqlDrop() {
        return sqlDrop;
    }

    public String[] getAllColumns() {
        return allColumns;
    }

    /**
     * A named column with its type and optional extra SQL text that goes after the type. Equality
     * and hash code use only the name, so two columns with the same name but different types count
     * as duplicates.
     */
    public static class Column {

        private String name;
        private String additional;
        private ColumnType type;

        Column(String name, ColumnType columnType) {
            this(name, columnType, null);
        }

        Column(String name, ColumnType columnType, String additional) {
            this.name = name;
            this.type = columnType;
            this.additional = additional;
        }

        public String getName() {
            return name;
        }

        @Override
        public int hashCode() {
            return name.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null || name == null)
                return false;
            if (!(obj instanceof Column))
                return false;
            return name.equals(((Column) obj).name);
        }

        @Override
        public String toString() {
            return name;
        }

    }

    /**
     * Collects the table definition in any order of calls; build() reads all of it at once, and
     * only the name is required.
     */
    public static class Builder {

        private String name;
        private List<String[]> uniqueConstraints = new ArrayList<String[]>();
        private List<Column> indexes;
        private List<Column> columns;

        public Builder() {
            indexes = new ArrayList<TableStructure.Column>();
            columns = new ArrayList<TableStructure.Column>();
            // every table gets an autoincrement _id primary key
            columns.add(new Column("_id", ColumnType.INT, "primary key autoincrement"));
        }

        /**
         * Rejects with a RuntimeException any column whose name is already present, including _id;
         * contains() relies on Column.equals, so only names are compared.
         */
        public Builder addColumn(Column column) {
            if (columns.contains(column))
                throw new RuntimeException("Column " + column.name + " already defined in table");
            columns.add(column);
            return this;
        }

        /**
         * Each call adds one UNIQUE group: addUniqueConstraints("a", "b") later renders as ",
         * UNIQUE (a,b)". The names are not checked against the defined columns.
         */
        public Builder addUniqueConstraints(String... columns) {
            uniqueConstraints.add(columns);
            return this;
        }

        public Builder addColumn(String columnName, ColumnType columnType) {
            Column column = new Column(columnName, columnType);
            if (columns.contains(column))
                throw new RuntimeException("Column " + columnName + " already defined in table");
            columns.add(column);
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * With setName("t") and addColumn("a", ColumnType.TEXT), the column loop yields "create
         * table if not exists t (_id integer not null primary key autoincrement,a text not null"
         * before ");" is appended.
         */
        public TableStructure build() {
            if (name == null)
                throw new RuntimeException("table must have a name! use setName()");

            Column column = null;

            TableStructure ret = new TableStructure();
            ret.sqlDrop = "drop table if exists " + name;

            ret.allColumns = new String[columns.size()];

            ret.sqlCreate = "create table if not exists " + name + " (";
            for (int i = 0; i < columns.size(); i++) {
                column = columns.get(i);
                ret.allColumns[i] = column.name;
                ret.sqlCreate += column.name + " " + getSqlType(column.type, column.additional);

                if (i < columns.size() - 1)
                    ret.sqlCreate += ",";
            }

            // table-level UNIQUE constraints, one per registered column set
            for (int x = 0; x < uniqueConstraints.size(); x++) {
                String[] keyStr = uniqueConstraints.get(x);
                // Unique groups follow the last column definition inside the parentheses, so each
                // one starts with a comma.
                ret.sqlCreate += ", UNIQUE (";
                for (int i = 0; i < keyStr.length; i++) {
                    ret.sqlCreate += keyStr[i];
                    if (i < keyStr.length - 1) {
                        ret.sqlCreate += ",";
                    }
                }
                ret.sqlCreate += ")";
            }

            // The table statement closes here; any index statements are appended to the same
            // string, so sqlCreate can hold more than one SQL statement.
            ret.sqlCreate += ");";

            for (int i = 0; i < indexes.size(); i++) {
                // Each index covers a single column and is named after that column, for example
                // "CREATE INDEX a ON t(a);".
                ret.sqlCreate += "CREATE INDEX " + indexes.get(i).getName() + " ON " + name + "(" + indexes.get(i).getName() + ");";
                if (i < indexes.size() - 1) {
                    ret.sqlCreate += ",";
                }
            }

            ret.name = name;

            log.d("build table: " + ret.name);
            log.d("create sql: " + ret.sqlCreate);
            log.d("drop sql: " + ret.sqlDrop);

            return ret;
        }

        /**
         * Maps each ColumnType to its SQLite type, and the non-nullable kinds add "not null".
         * BOOLEAN is stored as integer not null, and SPECTRUM as nullable text. Any value not
         * listed throws a RuntimeException.
         */
        private String getSqlType(ColumnType columnType, String additional) {
            String ret = null;
            switch (columnType) {
            case INT:
                ret = "integer not null";
                break;
            case REAL:
                ret = "real not null";
                break;
            case TEXT_NULLABLE:
                ret = "text";
                break;
            case REAL_NULLABLE:
                ret = "real";
                break;
            case INT_NULLABLE:
                ret = "integer";
                break;
            case BOOLEAN:
                ret = "integer not null";
                break;
            case TEXT:
                ret = "text not null";
                break;
            case SPECTRUM:
                ret = "text";
                break;
            default:
                throw new RuntimeException("getSqlType, " + columnType + " type not implemented");
            }

            // Extra text follows the type, so the _id column renders as "integer not null primary
            // key autoincrement".
            if (additional != null)
                ret += " " + additional;
            return ret;
        }

        /**
         * Unlike addColumn, this makes no duplicate check.
         */
        public Builder addIndex(Column index) {
            indexes.add(index);
            return this;
        }

    }

    public enum ColumnType {
        TEXT, INT, BOOLEAN, TEXT_NULLABLE, INT_NULLABLE, SPECTRUM, 
        REAL, REAL_NULLABLE,
    }

}
