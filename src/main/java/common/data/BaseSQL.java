/*
 * Base for single-table SQL builders: construction binds a connection and table, resolves the
 * unique column and loads the column cache. Where conditions are collected as raw fragments for
 * subclasses to join. When built from a Controller, it shares that controller's connection and can
 * fill $key$ placeholders from the request content.
 */
package common.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.data.db.DBConnect;

/**
 * 单表SQL基类
 */
public abstract class BaseSQL<T extends BaseSQL<T>> extends BaseClass {
	public Controller controller = null;
	public String tablename;
	public String uniquecolumnname;
	public ArrayList<String> wherelist = new ArrayList<>();

	public BaseSQL(Controller controller, String tablename) throws YosException {
		this(controller.dbConnect, tablename);
		this.controller = controller;
	}

	public BaseSQL(DBConnect dbConnect, String tablename) throws YosException {
		this.dbConnect = dbConnect;
		this.tablename = tablename;
		this.uniquecolumnname = getuniquecolumnname(tablename);
		getTableColumnNames(tablename);
	}

	public abstract T setSiteid(String siteid) throws YosException;

	public abstract T setUniqueid(long uniqueid) throws YosException;

	@SuppressWarnings("unchecked")
	public T setWhere(String condition) {
		wherelist.add(condition);
		return (T) this;
	}

	/**
	 * 字段等于某值，值为集合时为in条件
	 */
	public T setWhere(String field, Object value) {
		if (value instanceof Collection) {
			StringBuilder in = new StringBuilder();
			for (Object item : (Collection<?>) value) {
				in.append(in.length() == 0 ? "'" : ",'").append(item).append("'");
			}
			// A list of 1 and 2 gives field in ('1','2'); an empty collection gives 1=0, which
			// matches no row.
			return setWhere(in.length() == 0 ? "1=0" : field + " in (" + in + ")");
		}
		return setWhere(field + "='" + value + "'");
	}

	/**
	 * 条件中的$key$替换为请求内容的值
	 */
	public String parameterDo(String condition) {
		if (controller == null) {
			return condition;
		}
		Matcher matcher = Pattern.compile("\\$(\\w+)\\$").matcher(condition);
		StringBuffer result = new StringBuffer();
		while (matcher.find()) {
			// A present key becomes its escaped value in quotes, so $status$ with status new gives
			// 'new' and a null value gives ''; unknown keys stay as written.
			String value = controller.content.containsKey(matcher.group(1)) ? "'" + controller.content.getString(matcher.group(1)) + "'" : matcher.group();
			// quoteReplacement keeps $ or \ in the value from being read as group references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(value));
		}
		return matcher.appendTail(result).toString();
	}
}
