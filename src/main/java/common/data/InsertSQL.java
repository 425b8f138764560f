/*
 * Builds and runs a single-row insert for one table from field values collected in a map keyed by
 * lowercase column name. Values arrive through setValue, from a Row or JSONObject filtered by the
 * table's columns, from controller content, or copied from an existing record. getSQL fills audit
 * columns, ensures a unique id, drops the data-version column and renders "insert into t(cols)
 * select values" with optional where conditions. insert runs that statement once and caches the
 * count, and getRow calls insert if needed, then reads the new record back by id and siteid.
 */
package common.data;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Set;

/**
 * 单条数据插入SQL
 * 
 *
 */
public class InsertSQL extends BaseSQL<InsertSQL> {
	/**
	 * Created lazily by the first setValue or setDateValue call; the class object Date.class
	 * stored as a value marks a column that getSQL writes as now().
	 */
	private HashMap<String, Object> keyvaluemap;

	protected InsertSQL(Controller controller, String tablename) throws YosException {
		super(controller, tablename);
	}

	protected InsertSQL(DBConnect dbConnect, String tablename) throws YosException {
		super(dbConnect, tablename);
	}
	
	
	/***
	 *  从 Row 提取数据库字段值
	 */
	public InsertSQL addRowValue(Row row) throws YosException
	{
		// Only keys found in this table's column list are kept, others are dropped silently; the
		// match is on the key exactly as given, before setValue lowercases it.
		ArrayList<String> fieldlist=this.tableColumnNames.get(tablename);
		for(String fieldname:row.keySet())
		{
			if(fieldlist.contains(fieldname))
			{
				setValue(fieldname, row.get(fieldname));
			}
		}
		return this;
	}
	/***
	 *  JSONObject ,json提取数据库字段值
	 */
	public InsertSQL addJSONValue(JSONObject object) throws YosException
	{
		ArrayList<String> fieldlist=this.tableColumnNames.get(tablename);
		for(String fieldname:object.keySet())
		{
			if(fieldlist.contains(fieldname))
			{
				setValue(fieldname, object.get(fieldname));
			}
		}
		return this;
	}
	@Override
	public InsertSQL setSiteid(String siteid) throws YosException {
		setValue("siteid", siteid);
		return this;
	}

	@Override
	public InsertSQL setUniqueid(long uniqueid) throws YosException {
		setValue(uniquecolumnname, uniqueid);
		return this;
	}

	public InsertSQL setValue(String key, Object value) throws YosException {
		if (keyvaluemap == null)
			keyvaluemap = new HashMap<String, Object>();
		if (value instanceof Boolean) {
			// Booleans are stored as numbers: true becomes 1, false becomes 0.
			value = ((Boolean) value).booleanValue() ? 1 : 0;
		}
		// For the unique column, null, an empty string or any number at or below zero is replaced
		// by createTableID, so setValue(id, 0) stores a fresh id; a non-numeric string makes
		// Long.parseLong throw.
		if (key.equalsIgnoreCase(uniquecolumnname)) {
			if (value == null || value.toString().equals("") || Long.parseLong(value.toString()) <= 0) {
				value = createTableID(tablename);
			}
		}
		// Lowercasing the key lets addDefaultField and getSQL find entries with their lowercase
		// containsKey checks.
		keyvaluemap.put(key.toLowerCase(), value);
		return this;
	}
	/**
	 * 根据Controller对象中content的key的值设定
	 * @param key
	 * @return
	 * @throws YosException
	 */
	public InsertSQL setValue(String key) throws YosException
	{
		// Without a controller, or when content lacks the key, nothing is stored.
		if(null!=controller)
		{
			if(controller.content.containsKey(key))
			{
				setValue(key,controller.content.get(key));
			}
		}
		return this;
	}
   /**
    * 保存某个日期字段时，写入数据库当前日期
    * @param key
    * @return
    */
	public InsertSQL  setDateValue(String key)
	{
		if(keyvaluemap==null)
			keyvaluemap=new  HashMap<String,Object>();
		// Stores the Date.class marker rather than a value, so the database clock supplies the
		// time at insert.
		keyvaluemap.put(key.toLowerCase(),Date.class);
		return this;
	}
	/***
	 * copy数据
	 * @param sourceid
	 * @param excludeFields  排除的字段
	 * @return
	 * @throws YosException
	 */
	public InsertSQL copy(long sourceid, String... excludeFields) throws YosException {
		QuerySQL querySQL = new QuerySQL(dbConnect, tablename);
		querySQL.setUniqueid(sourceid);
		Rows rows = querySQL.query();
		if (rows.isNotEmpty()) {
			// The exclusion list starts with the caller's fields and adds the id, audit, rowindex,
			// permission and data-version columns, so the copy gets a new id from getSQL and fresh
			// audit values from addDefaultField; matching against the source row's keys is
			// case-sensitive.
			ArrayList<String> excludeFieldList = new ArrayList<String>(Arrays.asList(excludeFields));
			excludeFieldList.add(uniquecolumnname);
			excludeFieldList.add("createby");
			excludeFieldList.add("createdate");
			excludeFieldList.add("createuserid");
			excludeFieldList.add("changeby");
			excludeFieldList.add("changedate");
			excludeFieldList.add("changeuserid");
			excludeFieldList.add("rowindex");
			excludeFieldList.add("createdepid");
			excludeFieldList.add("authdepid");
			excludeFieldList.add("authuserid");
			excludeFieldList.add(this.getdataversioncolumnname(this.tablename));
			Row row = rows.getRow(0);
			for (String fieldname : row.keySet()) {
				if (!excludeFieldList.contains(fieldname)) {
					setValue(fieldname, row.get(fieldname));
				}
			}
		}
		return this;
	}
	/***
	 * copy数据
	 * @param sourceobject
	 * @param sourceid
	 * @param copyfields 字段名，或 "源字段:目标字段"
	 * @return
	 * @throws YosException
	 */
	public InsertSQL copy(String sourceobject,long sourceid, String  ... copyfields) throws YosException {
		QuerySQL querySQL = new QuerySQL(dbConnect,sourceobject);
		querySQL.setUniqueid(sourceid);
		Rows sourceRows = querySQL.query();
		if (sourceRows.isNotEmpty()) {
			Row sourceRow =sourceRows.getRow(0);
			Set<String> rowketSet = sourceRow.keySet();
			for (String fieldname : copyfields) {
				// "src:dst" copies source column src into target column dst; unlike plain names,
				// src is not checked against the source row's keys.
				if (fieldname.contains(":")) {
					String[] fs = fieldname.split(":");
					setValue(fs[1], sourceRow.get(fs[0]));
				}else {
					 if (rowketSet.contains(fieldname)) {
						 setValue(fieldname, sourceRow.get(fieldname));
					}
				}
				
			}
		}
		return this;
	}

	/**
	 * 取插入SQL语句，当前日期使用 now()，值中的反斜杠及单引号自动转义。 注意： 字段名称会自动转换为小写字母
	 * 
	 * @return
	 */
	public String getSQL() throws YosException {
		// Audit defaults go in first, so they take part in the column loop below.
		addDefaultField();
		StringBuilder headsql = new StringBuilder("insert into ").append(tablename).append("(");
		StringBuilder valuesql = new StringBuilder("select ");
		boolean isfirstfield = true;
		// A generated id is added only when no id was set through setValue, setUniqueid or a copy.
		if (!keyvaluemap.containsKey(uniquecolumnname)) {
			// 添加主键ID
			keyvaluemap.put(uniquecolumnname, this.createTableID(tablename));
		}
		// 版本号字段不写入
		keyvaluemap.remove(getdataversioncolumnname(tablename));
		// Both builders are appended in the same pass over the HashMap, so column names and values
		// stay aligned whatever order it yields.
		for (String fieldname : keyvaluemap.keySet()) {
			Object value = keyvaluemap.get(fieldname);
			// The string "null" in any case is written as SQL NULL, the same as a Java null.
			if (value == null || "null".equalsIgnoreCase(value.toString())) {
				headsql.append(isfirstfield ? "" : ",").append(fieldname);
				valuesql.append(isfirstfield ? "" : ",").append("NULL");
			} else if (value == Date.class) {
				headsql.append(isfirstfield ? "" : ",").append(fieldname);
				valuesql.append(isfirstfield ? "now()" : ",now()");
			} else if (value instanceof Date || value instanceof java.util.Calendar) {
				Date date = (value instanceof Date) ? (Date) value : ((Calendar) value).getTime();
				headsql.append(isfirstfield ? "" : ",").append(fieldname);
				// A column typed "date" gets the date-only text; any other column gets date and
				// time.
				if ("date".equals(this.getColumnType(tablename, fieldname))) {
					valuesql.append(isfirstfield ? "" : ",").append("'").append(getDate_Str(date)).append("'");
				} else {
					valuesql.append(isfirstfield ? "" : ",").append("'").append(getDateTime_Str(date)).append("'");
				}
			} else {
				headsql.append(isfirstfield ? "" : ",").append(fieldname);
				// All other values, numbers included, are escaped and quoted as string literals.
				valuesql.append(isfirstfield ? "" : ",").append("'").append(escapeSQL(value)).append("'");
			}
			isfirstfield = false;
		}
		headsql.append(")\r\n").append(valuesql);
		// 附加条件
		if (!wherelist.isEmpty()) {
			headsql.append("\r\nwhere ");
			boolean isfirstwhere = true;
			for (String where : wherelist) {
				headsql.append(isfirstwhere ? "(" : " and (").append(parameterDo(where)).append(")");
				isfirstwhere = false;
			}
		}
		return headsql.toString();
	}

	private void addDefaultField() throws YosException {
		ArrayList<String> list = getTableColumnNames(tablename);
		// User, department and site columns need a controller, while the two date columns below
		// are filled either way.
		if (controller != null) {
			if (list.contains("createuserid") && !keyvaluemap.containsKey("createuserid")) {
				// 创建用户ID
				setValue("createuserid", controller.userid);
			}
			if (list.contains("createby") && !keyvaluemap.containsKey("createby")) {
				// 创建用户名
				setValue("createby", controller.username);
			}
			if (list.contains("createdepid") && !keyvaluemap.containsKey("createdepid")) {
				// 创建用户部门ID
				setValue("createdepid", controller.departmentid);
			}
			if (list.contains("changeuserid") && !keyvaluemap.containsKey("changeuserid")) {
				// 修改用户ID
				setValue("changeuserid", controller.userid);
			}
			if (list.contains("changeby") && !keyvaluemap.containsKey("changeby")) {
				// 修改用户名
				setValue("changeby", controller.username);
			}
			if (list.contains("siteid") && !keyvaluemap.containsKey("siteid")) {
				// 站点ID
				setValue("siteid", controller.siteid);
			}
			if (list.contains("authdepid") && !keyvaluemap.containsKey("authdepid")) {
				// 数据权限部门ID
				setValue("authdepid", controller.departmentid);
			}
			if (list.contains("authuserid") && !keyvaluemap.containsKey("authuserid")) {
				// 数据权限用户ID
				setValue("authuserid", controller.userid);
			}
		}
		if (list.contains("changedate") && !keyvaluemap.containsKey("changedate")) {
			// 更改日期
			setDateValue("changedate");
		}
		if (list.contains("createdate") && !keyvaluemap.containsKey("createdate")) {
			// 创建日期
			setDateValue("createdate");
		}
	}
	/**
	 * -1 means the insert has not run yet.
	 */
	private int effectrows=-1;
	/**
	 *新增 
	 * @return 影响的行数
	 * @throws YosException
	 */
	public int insert() throws YosException
	{
		// Later calls return the cached count without executing the statement again.
		if(effectrows==-1)
		{
			effectrows=dbConnect.runSqlUpdate(getSQL());
		}
		return 	effectrows;
	}
	/**
	 * 取新增数据的主键ID
	 * @return
	 */
	public long  getUniqueid()
	{
		// Returns 0 when no id is stored; after getSQL the id is always present.
		return Long.parseLong(keyvaluemap.getOrDefault(uniquecolumnname, 0L).toString());
	}
	/**
	 * Caches the record read back by getRow.
	 */
	private  Row  row=null;
	/***
	 * 取新增记录
	 * @return
	 * @throws YosException 
	 */
	public Row getRow() throws YosException
	{
		if(null==row)
		{
			if(effectrows==-1)
				insert();
			// "1=1" lets each filter be appended with a leading "and".
			StringBuilder querySql =new   StringBuilder("select * from ").append(tablename).append(" where ( 1=1 ) ");
			if(keyvaluemap.containsKey(uniquecolumnname))
			{
				// The id is appended unquoted, while siteid is escaped and quoted.
				querySql.append(" and ").append(uniquecolumnname).append("=").append(keyvaluemap.get(uniquecolumnname));
				if(keyvaluemap.containsKey("siteid"))
				{
					querySql.append(" and siteid='").append(escapeSQL(keyvaluemap.get("siteid"))).append("'");
				}
				Rows rows=this.dbConnect.runSqlQuery(querySql.toString());
				// Only an exact single match is cached; otherwise an empty Row is returned and the
				// next call queries again.
				if(rows.size()==1)
				{
					row=rows.get(0);
				}
			}
		}
		return row==null?new Row():row;
	}
}
