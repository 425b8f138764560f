/*
 * Builds a select over one aliased table with optional joins: bare field names get the main alias,
 * and join on-clauses are rewritten so :name means the main table and other bare names mean the
 * joined table. getSQL appends the where fragments and a page limit. The alias is read when
 * setWhere, addJoinTable and setCondition are called, so setTableAlias must come before them.
 */
package common.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONObject;

import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

/**
 * 单表（可关联）数据查询SQL
 */
public class QuerySQL extends BaseSQL<QuerySQL> {
	private String tablealias;
	private ArrayList<String> fieldlist = new ArrayList<>();
	private ArrayList<String> joinfieldlist = new ArrayList<>();
	private StringBuilder joinsql = new StringBuilder();
	private String limit = "";
	private static final List<String> KEYWORDS = Arrays.asList("and", "or", "not", "null", "is", "in", "like");

	public QuerySQL(Controller controller, String tablename) throws YosException {
		super(controller, tablename);
		tablealias = tablename;
	}

	public QuerySQL(DBConnect dbConnect, String tablename) throws YosException {
		super(dbConnect, tablename);
		tablealias = tablename;
	}

	public QuerySQL setTableAlias(String tablealias) {
		this.tablealias = tablealias;
		return this;
	}

	/**
	 * 未指定表别名的字段为主表字段
	 */
	private String field(String fieldname, String alias) {
		fieldname = fieldname.trim();
		// Only a plain word is prefixed: amount becomes t.amount, while o.amount or count(*) pass
		// through unchanged.
		return fieldname.matches("\\w+") ? alias + "." + fieldname : fieldname;
	}

	public QuerySQL addQueryFields(String fields) {
		for (String fieldname : fields.split(",")) {
			// Names are stored as given and qualified only in getSQL, with the alias current at
			// that time.
			fieldlist.add(fieldname.trim());
		}
		return this;
	}

	/**
	 * 关联表，on条件中 :字段 为主表字段，无表别名的字段为关联表字段
	 */
	public QuerySQL addJoinTable(JOINTYPE jointype, String table, String alias, String on, String... fields) {
		// Matches an optional colon plus a name starting with a letter or underscore between
		// separators; a dot is not a separator, so c.x is left alone.
		Matcher matcher = Pattern.compile("(^|[\\s=(,<>!])(:?)([A-Za-z_]\\w*)(?=$|[\\s=),<>!])").matcher(on);
		StringBuffer onsql = new StringBuffer();
		while (matcher.find()) {
			String name = matcher.group(3);
			// With main alias o and join alias c, :customerid=customerid and c2>0 becomes
			// o.customerid=c.customerid and c.c2>0.
			String replacement = matcher.group(2).equals(":") ? tablealias + "." + name : KEYWORDS.contains(name.toLowerCase()) ? name : alias + "." + name;
			matcher.appendReplacement(onsql, Matcher.quoteReplacement(matcher.group(1) + replacement));
		}
		joinsql.append(" ").append(jointype).append(" join ").append(table).append(" ").append(alias).append(" on ").append(matcher.appendTail(onsql));
		for (String fieldname : fields) {
			joinfieldlist.add(field(fieldname, alias));
		}
		return this;
	}

	@Override
	public QuerySQL setWhere(String field, Object value) {
		return super.setWhere(field(field, tablealias), value);
	}

	/**
	 * 请求内容中where.condition对指定字段的模糊查询（取值时已转义）
	 */
	public QuerySQL setCondition(String[] fields) {
		if (controller != null && controller.content.containsKey("where")) {
			JSONObject whereObject = controller.content.getJSONObject("where");
			String condition = whereObject.getString("condition");
			if (condition != null && !condition.equals("")) {
				StringBuilder where = new StringBuilder();
				for (String fieldname : fields) {
					where.append(where.length() == 0 ? "" : " or ").append(field(fieldname, tablealias)).append(" like '%").append(condition).append("%'");
				}
				setWhere(where.toString());
			}
		}
		return this;
	}

	public QuerySQL setPage(int pageSize, int pageNumber) {
		String sorting = controller == null || controller.pageSorting.equals("") ? "" : " order by " + controller.pageSorting;
		// pageNumber 3 with pageSize 20 gives limit 40,20; the sort comes from the controller's
		// pageSorting, not from this builder.
		limit = sorting + " limit " + (pageNumber - 1) * pageSize + "," + pageSize;
		return this;
	}

	@Override
	public QuerySQL setUniqueid(long uniqueid) {
		return setWhere(uniquecolumnname, uniqueid);
	}

	@Override
	public QuerySQL setSiteid(String siteid) {
		return setWhere("siteid", siteid);
	}

	public String getSQL() {
		ArrayList<String> fields = new ArrayList<>();
		// With no fields chosen, the main table's columns are selected as alias.*; joined fields
		// always follow the main ones.
		for (String fieldname : fieldlist.isEmpty() ? Arrays.asList("*") : fieldlist) {
			fields.add(fieldname.equals("*") ? tablealias + ".*" : field(fieldname, tablealias));
		}
		fields.addAll(joinfieldlist);
		StringBuilder sql = new StringBuilder("select ").append(String.join(",", fields));
		sql.append(" from ").append(tablename).append(" ").append(tablealias).append(joinsql).append(" where 1=1");
		for (String where : wherelist) {
			// where 1=1 lets each fragment be added with and even when none exist; $key$
			// placeholders are filled now, from the content as it stands.
			sql.append(" and (").append(parameterDo(where)).append(")");
		}
		return sql.append(limit).toString();
	}

	public Rows query() throws YosException {
		return dbConnect.runSqlQuery(getSQL());
	}
}
