/*
 * Holds, with getters only, a result column's source table, column name and Java type, as stored
 * in the Rows field metadata map.
 */
package common.data;

/**
 * 查询结果字段信息
 */
public class FieldMeta {
	private String table_name;
	private String column_name;
	private Class fieldtype;

	public FieldMeta(String table_name, String column_name, Class fieldtype) {
		this.table_name = table_name;
		this.column_name = column_name;
		this.fieldtype = fieldtype;
	}

	public String getTable_name() {
		return table_name;
	}

	public String getColumn_name() {
		return column_name;
	}

	public Class getFieldtype() {
		return fieldtype;
	}
}
