/*
 * Maintains a catalog of tables and columns in sys_object and sys_objectcols, and turns the
 * changes recorded there into DDL on the live database, which is addressed with MySQL syntax
 * (information_schema, InnoDB index tables, column comments). The edit endpoints only write
 * catalog rows and set a pending status flag: 'A' tells applydbchanges to create a table or add a
 * column, 'C' to alter it, and 'D' to drop it. applydbchanges then runs the DDL, clears the flags
 * and rebuilds the data-log triggers, the data-version trigger and the indexes, so callers must
 * edit first and apply afterwards. Other endpoints manage indexes, link tables to system apps, run
 * ad-hoc SQL and saved SQL templates, and list columns per data source. The static
 * lasttableAnalyzeTime is the one piece of state declared here that is shared across requests.
 */
package restcontroller.sysmanage.develop.sys_object;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.BaseClass;
import common.Controller;
import common.YosException;
import common.annotation.API;
import common.annotation.CACHEING;
import common.data.QuerySQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.DBConnectPool;
import common.data.db.SQLiteMemory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import restcontroller.R;

@API(title = "管理端-开发-数据库管理")
public class sys_object extends Controller {
    /**
     * The request JSON goes straight to Controller, which makes it available as content to every
     * endpoint below.
     */
    public sys_object(JSONObject content) throws YosException {
        super(content);
    }
    /**
     * Lists catalog tables one page at a time, using the optional filters under where. Each row is
     * then enriched with the names of its linked apps and a savedatalog flag. At most once every
     * ten minutes, the call also starts a background ANALYZE of the listed tables.
     */
    @API(title = "表信息查询", apiversion = R.ID10000101.v1.class)
    public String queryObjectList() throws YosException {
        // The query starts from " 1=1 " so that each filter can be appended as " and(...)" no
        // matter which filters are present. With no filters, every catalog row matches.
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = content.getJSONObject("where");
            // A condition matches the table name or comment by substring, or the key column name
            // exactly. For example, "order" matches table_name "sales_order", while it matches
            // uniquecolumnname only if that column is named exactly "order".
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append("t1.table_name like'%").append(whereObject.getString("condition")).append("%' ");
                where.append("or t1.table_comment like'%").append(whereObject.getString("condition")).append("%' ");
                where.append("or t1.uniquecolumnname ='").append(whereObject.getString("condition")).append("' ");
                where.append(")");
            }
            // issystem is compared as text, so the client sends the stored value as a string, for
            // example "1".
            if (whereObject.containsKey("issystem") && !"".equals(whereObject.getString("issystem"))) {
                where.append(" and(");
                where.append("t1.issystem ='").append(whereObject.getString("issystem")).append("' ");
                where.append(")");
            }
            // The app filter keeps a table only if it has at least one sys_objectapps link to a
            // sys_systemapp whose code or name contains the text.
            if (whereObject.containsKey("app") && !"".equals(whereObject.getString("app"))) {
                where.append(" and(");
                where.append("exists (select * from sys_objectapps inner join sys_systemapp on sys_objectapps.systemappid=sys_systemapp.systemappid and sys_objectapps.table_name=t1.table_name and (sys_systemapp.systemapp like'%" + whereObject.getString("app") + "%' or sys_systemapp.systemappname like '%" + whereObject.getString("app") + "%')  )");
                where.append(")");
            }
            // The field filter keeps a table if any of its catalog columns has a name or title
            // containing the text.
            if (whereObject.containsKey("fieldname") && !"".equals(whereObject.getString("fieldname"))) {
                where.append(" and(");
                where.append("exists (select * from sys_objectcols where sys_objectcols.table_name=t1.table_name and (sys_objectcols.column_name like'%" + whereObject.getString("fieldname") + "%' or sys_objectcols.column_title like '%" + whereObject.getString("fieldname") + "%')  )");
                where.append(")");
            }
            //---模糊查询结束
        }

        // The named template "表信息查询" supplies the main query, including paging and sorting. The
        // where text goes in through addParameter_SQL, as an SQL fragment, while the schema name
        // goes in through addParameter, as an ordinary value.
        SQLFactory selectTable = new SQLFactory(this,"表信息查询",pageSize,pageNumber,pageSorting);
        selectTable.addParameter_SQL("where",where);
        selectTable.addParameter("TABLE_SCHEMA",dbConnect.getDBName());
        Rows tableRows = dbConnect.runSqlQuery(selectTable.getSQL());
        // App links for all tables on the page are fetched in a single query, using a list-valued
        // setWhere, and grouped by table_name. This avoids one query per table in the loop below.
        QuerySQL sys_objectappsQuerySQL = SQLFactory.createQuerySQL(this,"sys_objectapps","table_name");
        sys_objectappsQuerySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_systemapp", "sys_systemapp", "systemappid=:systemappid", "systemappname");
        sys_objectappsQuerySQL.setWhere("sys_objectapps.table_name", tableRows.toArrayList("table_name"));
        RowsMap sys_objectappsRowsMap = sys_objectappsQuerySQL.query().toRowsMap("table_name");
        // This is the list of tables that have at least one column with savedatalog=1, which marks
        // a table as keeping a data log.
        ArrayList<String> sys_objectcolsList = dbConnect.runSqlQuery("select distinct table_name from sys_objectcols where savedatalog=1").toArrayList("table_name");
        for (Row row : tableRows) {
            String table_name = row.getString("table_name");
            row.put("apps", sys_objectappsRowsMap.get(table_name).toJsonArray("systemappname"));
            // A table reports savedatalog 1 when any of its columns is logged. The contains check
            // is a linear scan of the list built above.
            row.put("savedatalog", sys_objectcolsList.contains(table_name) ? 1 : 0);
        }
        // This throttle uses wall-clock milliseconds: 1000*60*10 = 600000 ms, which is ten
        // minutes. The static timestamp starts at 0, so the first call after startup always
        // triggers analysis, and it is shared by every controller instance.
        if (Calendar.getInstance().getTimeInMillis() - lasttableAnalyzeTime > 1000 * 60 * 10) {
            lasttableAnalyzeTime = Calendar.getInstance().getTimeInMillis();
            tableAnalyze(tableRows.toArrayList("table_name"));
        }
        return getSucReturnObject().setData(tableRows).toString();
    }

    /**
     * Holds the time, in epoch milliseconds, of the last ANALYZE run started from queryObjectList.
     * It is static so that it survives across the per-request controller objects.
     */
    private static long lasttableAnalyzeTime = 0;
    /**
     * Builds one "ANALYZE TABLE name;" statement per table and runs them as a single batch on a
     * new thread, so the list response does not wait for the statistics refresh. Any exception
     * inside the thread is caught and discarded, and the caller never sees it.
     */
    public void tableAnalyze(ArrayList<String> tablelist) throws YosException {
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    ArrayList<String> sqlist = new ArrayList<>();
                    for (String table_name : tablelist) {
                        sqlist.add("ANALYZE TABLE " + table_name+";");
                    }
                    dbConnect.runSqlUpdate(sqlist);
                }catch (Exception e){}
            }
        }.start();
    }

    /**
     * Returns one page of catalog column rows for table_name with the listed fields. setCondition
     * names the columns that a keyword search is matched against.
     */
    @API(title = "表字段信息查询", apiversion = R.ID10000201.v1.class)
    public String queryObjectColList() throws YosException {
        String table_name = content.getString("table_name");
        QuerySQL querySQL = SQLFactory.createQuerySQL(this,"sys_objectcols").setPage(pageSize, pageNumber);
        querySQL.addQueryFields("table_name,column_name,column_title,column_default,numeric_precision,numeric_scale,column_type,column_comment,is_nullable,status,createdate,changedate, savedatalog,uniqued,sequence");
        querySQL.setWhere("table_name", table_name);
        querySQL.setCondition(new String[]{"column_name", "column_comment"});
        Rows tableRows = querySQL.query();
        return getSucReturnObject().setData(tableRows).toString();
    }

    /**
     * Creates or edits a catalog table entry. The name is lowercased, must start with a letter,
     * and may contain only letters, digits and underscores. The comment must not be empty. A new
     * name gets a sys_object row plus default columns; an existing name gets its comment or
     * sequence updated. No DDL runs here.
     */
    @API(title = "新增修改表", apiversion = R.ID10000301.v1.class)
    public String insertormodify_object() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        String table_comment = content.getString("table_comment");
        int sequence = content.getIntValue("sequence");
        // The first character is checked alone, after lowercasing. For example, "2abc" fails here
        // and falls to the error at the end of the method, and an empty name is rejected before
        // charAt could fail.
        if (!table_name.equals("") && String.valueOf(table_name.charAt(0)).matches("^[a-zA-Z]*")) {
            // Underscores are removed before the pattern check, so "order_item" becomes
            // "orderitem" and passes. "order-item" still contains "-" and is rejected.
            if (!table_name.replace("_", "").matches("^[a-z0-9]*")) {
                return getErrReturnObject().setErrMsg("表名必须为小写英文字母或英文数字组合").toString();
            } else if ("".equals(table_comment)) {
                return getErrReturnObject().setErrMsg("数据表描述不可为空").toString();
            } else {
                ArrayList<String> list = new ArrayList<>();
                if (dbConnect.runSqlQuery("select *from sys_object where table_name='" + table_name + "'").isEmpty()) {
                    // The key column is always named after the table: "order_item" gets
                    // "order_itemid". Other code finds it through uniquecolumnname.
                    String uniquecolumnname = table_name + "id";
                    //表信息新增
                    SQLFactory insertTable = new SQLFactory(this,"表新增");
                    insertTable.addParameter("table_name",table_name);
                    insertTable.addParameter("table_comment",table_comment);
                    insertTable.addParameter("uniquecolumnname",uniquecolumnname);
                    insertTable.addParameter("sequence",sequence);
                    list.add(insertTable.getSQL());
                    //字段信息新增：ID
                    SQLFactory insertCol = new SQLFactory(this,"字段新增");
                    insertCol.addParameter("table_name",table_name);
                    insertCol.addParameter("column_name",uniquecolumnname);
                    insertCol.addParameter("column_title",table_comment+"ID");
                    insertCol.addParameter("column_default","null");
                    insertCol.addParameter("numeric_precision",19);
                    insertCol.addParameter("numeric_scale",0);
                    insertCol.addParameter("column_type","bigint");
                    insertCol.addParameter("column_comment",table_comment+"ID");
                    insertCol.addParameter("is_nullable",0);
                    insertCol.addParameter("savedatalog",0);
                    insertCol.addParameter("uniqued",1);
                    insertCol.addParameter("sequence",1);
                    list.add(insertCol.getSQL());
                    //站点
                    SQLFactory insertCol1 = new SQLFactory(this,"字段新增");
                    insertCol1.addParameter("table_name",table_name);
                    insertCol1.addParameter("column_name","siteid");
                    insertCol1.addParameter("column_title","站点");
                    insertCol1.addParameter("column_default","null");
                    insertCol1.addParameter("numeric_precision",50);
                    insertCol1.addParameter("numeric_scale",0);
                    insertCol1.addParameter("column_type","varchar");
                    insertCol1.addParameter("column_comment","站点ID");
                    insertCol1.addParameter("is_nullable",0);
                    insertCol1.addParameter("savedatalog",0);
                    insertCol1.addParameter("uniqued",0);
                    insertCol1.addParameter("sequence",2);
                    list.add(insertCol1.getSQL());
                    //字段信息新增：createuserid
                    if (!content.getBooleanValue("isasync")) {
                        SQLFactory insertCol2 = new SQLFactory(this,"字段新增");
                        insertCol2.addParameter("table_name",table_name);
                        insertCol2.addParameter("column_name","createuserid");
                        insertCol2.addParameter("column_title","创建人账号ID");
                        insertCol2.addParameter("column_default","null");
                        insertCol2.addParameter("numeric_precision",19);
                        insertCol2.addParameter("numeric_scale",0);
                        insertCol2.addParameter("column_type","bigint");
                        insertCol2.addParameter("column_comment","创建人账号ID");
                        insertCol2.addParameter("is_nullable",1);
                        insertCol2.addParameter("savedatalog",0);
                        insertCol2.addParameter("uniqued",0);
                        insertCol2.addParameter("sequence",1002);
                        list.add(insertCol2.getSQL());
                    }
                    //字段信息新增：createby
                    if (!content.getBooleanValue("isasync")) {
                        SQLFactory insertCol2 = new SQLFactory(this,"字段新增");
                        insertCol2.addParameter("table_name",table_name);
                        insertCol2.addParameter("column_name","createby");
                        insertCol2.addParameter("column_title","创建人");
                        insertCol2.addParameter("column_default","null");
                        insertCol2.addParameter("numeric_precision",50);
                        insertCol2.addParameter("numeric_scale",0);
                        insertCol2.addParameter("column_type","varchar");
                        insertCol2.addParameter("column_comment","创建人");
                        insertCol2.addParameter("is_nullable",1);
                        insertCol2.addParameter("savedatalog",0);
                        insertCol2.addParameter("uniqued",0);
                        insertCol2.addParameter("sequence",1003);
                        list.add(insertCol2.getSQL());
                    }
                    //字段信息新增：createdate
                    if (!content.getBooleanValue("isasync")) {
                        SQLFactory insertCol2 = new SQLFactory(this,"字段新增");
                        insertCol2.addParameter("table_name",table_name);
                        insertCol2.addParameter("column_name","createdate");
                        insertCol2.addParameter("column_title","创建时间");
                        insertCol2.addParameter("column_default","null");
                        insertCol2.addParameter("numeric_precision",19);
                        insertCol2.addParameter("numeric_scale",0);
                        insertCol2.addParameter("column_type","datetime");
                        insertCol2.addParameter("column_comment","创建时间");
                        insertCol2.addParameter("is_nullable",1);
                        insertCol2.addParameter("savedatalog",0);
                        insertCol2.addParameter("uniqued",0);
                        insertCol2.addParameter("sequence",1004);
                        list.add(insertCol2.getSQL());
                    }
                    //字段信息新增：changeuserid
                    if (!content.getBooleanValue("isasync")) {
                        SQLFactory insertCol2 = new SQLFactory(this,"字段新增");
                        insertCol2.addParameter("table_name",table_name);
                        insertCol2.addParameter("column_name","changeuserid");
                        insertCol2.addParameter("column_title","修改人账号ID");
                        insertCol2.addParameter("column_default","null");
                        insertCol2.addParameter("numeric_precision",19);
                        insertCol2.addParameter("numeric_scale",0);
                        insertCol2.addParameter("column_type","bigint");
                        insertCol2.addParameter("column_comment","修改人账号ID");
                        insertCol2.addParameter("is_nullable",1);
                        insertCol2.addParameter("savedatalog",0);
                        insertCol2.addParameter("uniqued",0);
                        insertCol2.addParameter("sequence",1007);
                        list.add(insertCol2.getSQL());
                    }
                    //字段信息新增：changeby
                    if (!content.getBooleanValue("isasync")) {
                        SQLFactory insertCol2 = new SQLFactory(this,"字段新增");
                        insertCol2.addParameter("table_name",table_name);
                        insertCol2.addParameter("column_name","changeby");
                        insertCol2.addParameter("column_title","修改人");
                        insertCol2.addParameter("column_default","null");
                        insertCol2.addParameter("numeric_precision",50);
                        insertCol2.addParameter("numeric_scale",0);
                        insertCol2.addParameter("column_type","varchar");
                        insertCol2.addParameter("column_comment","修改人");
                        insertCol2.addParameter("is_nullable",1);
                        insertCol2.addParameter("savedatalog",0);
                        insertCol2.addParameter("uniqued",0);
                        insertCol2.addParameter("sequence",1008);
                        list.add(insertCol2.getSQL());
                    }
                    //字段信息新增：changedate
                    if (!content.getBooleanValue("isasync")) {
                        SQLFactory insertCol2 = new SQLFactory(this,"字段新增");
                        insertCol2.addParameter("table_name",table_name);
                        insertCol2.addParameter("column_name","changedate");
                        insertCol2.addParameter("column_title","修改时间");
                        insertCol2.addParameter("column_default","null");
                        insertCol2.addParameter("numeric_precision",19);
                        insertCol2.addParameter("numeric_scale",0);
                        insertCol2.addParameter("column_type","datetime");
                        insertCol2.addParameter("column_comment","修改时间");
                        insertCol2.addParameter("is_nullable",1);
                        insertCol2.addParameter("savedatalog",0);
                        insertCol2.addParameter("uniqued",0);
                        insertCol2.addParameter("sequence",1009);
                        list.add(insertCol2.getSQL());
                    }
                } else {
                    // Existing table path: the row is re-read to check the system flag and to
                    // compare the old comment with the new one.
                    Rows sys_objectrows = dbConnect.runSqlQuery("select *from sys_object where table_name='" + table_name + "'");
                    if (sys_objectrows.isEmpty()) {
                        return getErrReturnObject().setErrMsg("不存在的表！").toString();
                    }
                    // Rows flagged issystem cannot be edited through this endpoint.
                    if (sys_objectrows.get(0).getBoolean("issystem")) {
                        return getErrReturnObject().setErrMsg("系统表不可修改！").toString();
                    }
                    String old_table_comment = sys_objectrows.get(0).getString("table_comment");
                    // When only the sequence changes, the else branch updates sys_object.sequence
                    // alone and sets no status flag, so applydbchanges has nothing to do for that
                    // edit.
                    if (!old_table_comment.equals(table_comment)) {
                        //表信息修改
                        SQLFactory modifyTable = new SQLFactory(this,"表修改");
                        modifyTable.addParameter("table_name",table_name);
                        modifyTable.addParameter("table_comment",table_comment);
                        modifyTable.addParameter("sequence",sequence);
                        list.add(modifyTable.getSQL());
                        String uniquecolumnname = sys_objectrows.get(0).getString("uniquecolumnname");
                        // The key column's title and comment follow the table comment. The case
                        // expression sets status to 'C' only when it is null, so a pending 'A' or
                        // 'D' is kept. For example, comment "Order" gives the title "Order" and
                        // the comment "OrderID".
                        list.add("update sys_objectcols set status=(case when status is null then 'C' else status end ),column_title='" + table_comment + "',column_comment='" + table_comment + "ID' where table_name='" + table_name + "' and column_name='" + uniquecolumnname + "'");
                        // Other tables that have a column with the same name as this table's key
                        // column, such as a reference column "order_itemid", get the same title
                        // and comment. The next statement flags those tables 'C' if they have no
                        // status yet, so applydbchanges rewrites their column comments too.
                        list.add("update sys_objectcols set status=(case when status is null then 'C' else status end ),column_title='" + table_comment + "',column_comment='" + table_comment + "ID' where table_name!='" + table_name + "' and column_name='" + uniquecolumnname + "'");
                        list.add("update sys_object set status=(case when status is null then 'C' else status end ) where table_name!='" + table_name + "' and exists(select * from sys_objectcols where sys_objectcols.table_name=sys_object.table_name and column_name='" + uniquecolumnname + "')");
                    }else {
                        list.add("update sys_object set sequence="+sequence+" where table_name='" + table_name + "'");
                    }
                }
                // Every statement collected for this branch is handed to runSqlUpdate in one list.
                dbConnect.runSqlUpdate(list);
                return getSucReturnObject().toString();
            }
        } else {
            return getErrReturnObject().setErrMsg("表名必须以小写英文字母开头").toString();
        }
    }

    /**
     * Marks a catalog table for deletion, removes it, or undoes a pending status. A status of 'C'
     * blocks deletion until the change is applied. With isdelete, a table still in 'A' (never
     * created) is removed from the catalog at once. Any other table is checked for data and
     * flagged 'D' for applydbchanges to drop.
     */
    @API(title = "删除表", apiversion = R.ID10000401.v1.class)
    public String delete_object() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        boolean isdelete = content.getBooleanValue("isdelete");
        Rows rows = dbConnect.runSqlQuery("select * from sys_object where table_name='" + table_name + "'");
        if (rows.isEmpty()) {
            return getErrReturnObject().setErrMsg("不存在的表！").toString();
        }
        // System tables are refused before any status logic runs.
        boolean issystem = rows.get(0).getBoolean("issystem");
        if (issystem) {
            return getErrReturnObject().setErrMsg("系统表不可删除！").toString();
        }
        ArrayList<String> list = new ArrayList<>();
        String oldstatus = rows.get(0).getString("status");
        if (oldstatus.equals("C")) {
            return getErrReturnObject().setErrMsg("当前状态不可删除！").toString();
        }else {
            if (isdelete) {
                if (oldstatus.equals("A")) {
                    list.add("delete from sys_object where table_name='" + table_name + "'");
                    list.add("delete from sys_objectcols where table_name='" + table_name + "'");
                } else {
                    // This counts the rows of the live table by its name. For example, a table
                    // holding 3 rows returns the "has data" error, and only an empty table is
                    // flagged 'D' along with its columns.
                    if (dbConnect.runSqlQuery("select count(0) as count from " + table_name).get(0).getLong("count") > 0) {
                        return getErrReturnObject().setErrMsg("该表存在数据，不可删除！").toString();
                    } else {
                        list.add("update sys_object set status='D' where table_name='" + table_name + "'");
                        list.add("update sys_objectcols set status='D' where table_name='" + table_name + "'");
                    }
                }
            } else {
                // When isdelete is false, the status of the table and every one of its catalog
                // columns is set to null. This cancels whatever change flags were pending.
                list.add("update sys_object set status=null where table_name='" + table_name + "'");
                list.add("update sys_objectcols set status=null where table_name='" + table_name + "'");
            }
            dbConnect.runSqlUpdate(list);
            return getSucReturnObject().toString();
        }
    }

    /**
     * Adds the data-version column to a table that has no pending status, then applies it
     * immediately. The column is int, not null, default '1', with sequence 3, and its name comes
     * from getdataversioncolumnname. The table is flagged 'C' before applydbchanges is called, in
     * the same request.
     */
    @API(title = "新增数据版本号字段", apiversion = R.ID10023001.v1.class)
    public String insertDataVersionColumn() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        Rows tablerows = dbConnect.runSqlQuery("select * from sys_object where table_name='"+table_name+"'");
        if (tablerows.isEmpty()){
            return getErrReturnObject().setErrMsg("不存在表"+table_name).toString();
        }else {
            // The status must read as an empty string. A table with any pending flag must be
            // applied first, so this change does not mix with other pending edits.
            if (!tablerows.get(0).getString("status").equals("")){
                return getErrReturnObject().setErrMsg("当前表状态下不可添加数据版本号字段，请先进行应用配置更改").toString();
            }
        }
        String column_name = getdataversioncolumnname(table_name);
        // If the column is already in the catalog, nothing is written and success is still
        // returned.
        if (dbConnect.runSqlQuery("select * from sys_objectcols where table_name='"+table_name+"' and column_name='"+column_name+"'").isEmpty()){
            ArrayList<String> sqlist = new ArrayList<>();
            SQLFactory insertCol = new SQLFactory(this,"字段新增");
            insertCol.addParameter("table_name",table_name);
            insertCol.addParameter("column_name",column_name);
            insertCol.addParameter("column_default","1");
            insertCol.addParameter("column_type","int");
            insertCol.addParameter("numeric_precision",10);
            insertCol.addParameter("numeric_scale",0);
            insertCol.addParameter("column_comment","数据版本号");
            insertCol.addParameter("column_title","数据版本号");
            insertCol.addParameter("is_nullable",0);
            insertCol.addParameter("savedatalog",0);
            insertCol.addParameter("uniqued",0);
            insertCol.addParameter("sequence",3);
            sqlist.add(insertCol.getSQL());
            // The ifnull(status,'')='' test flips the status only from none to 'C', so the apply
            // below alters this table.
            sqlist.add("update sys_object set status='C' where table_name='"+table_name+"' and ifnull(status,'')=''");

            dbConnect.runSqlUpdate(sqlist);
            //字段描述参照表
            cleanTableColumnTitle(table_name, column_name);
            //清除字段名称映射
            cleanTableColumnNamesMaps(table_name);

            //进行应用配置更改
            applydbchanges();

        }
        return getSucReturnObject().toString();
    }

    /**
     * Creates or edits one catalog column and flags its table 'C'. Names are lowercase, start with
     * a letter, and use letters, digits and underscores. The key column and the data-version
     * column are refused unless issync is set. Turning on savedatalog requires a changeuserid
     * column. DDL is issued only later, by applydbchanges.
     */
    @API(title = "新增修改表字段", apiversion = R.ID10000501.v1.class)
    public String insertormodify_objectcol() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        String column_name = content.getString("column_name").toLowerCase();
        boolean issync = content.getBooleanValue("issync");
        // column_name is already lowercased, so the single-character pattern accepts only a to z
        // here.
        if (!column_name.equals("") && String.valueOf(column_name.charAt(0)).matches("^[a-z]*")) {
            if (!column_name.replace("_", "").matches("^[a-z0-9]*")) {
                return getErrReturnObject().setErrMsg("字段名称为英文字母或英文数字组合").toString();
            } else {
                String column_default = content.getStringValue("column_default");
                //操作字段名默认值
                String column_type = content.getString("column_type");
                //操作字段类型
                String column_comment = content.getString("column_comment");
                //字段备注
                String column_title = content.getString("column_title");
                //字段标题
                int numeric_precision = content.getInteger("numeric_precision");
                int numeric_scale = content.getInteger("numeric_scale");
                boolean savedatalog = content.getBooleanValue("savedatalog");
                //记录数据日志
                if (savedatalog) {
                    if (dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='" + table_name + "' and column_name='changeuserid'").isEmpty()) {
                        return getErrReturnObject().setErrMsg("添加changeuserid后才可开启数据日志").toString();
                    }
                }
                // Fixed-size types ignore the client's precision and scale: bigint and datetime
                // get 19, int and date get 10, smallint gets 5, all with scale 0. For example,
                // bigint sent with precision 8 is stored as 19. varchar, decimal, text and other
                // types keep the submitted values.
                switch (column_type) {
                    //字段类型
                    case "bigint":
                    case "datetime":
                        numeric_precision = 19;
                        numeric_scale = 0;
                        break;
                    case "int":
                    case "date":
                        numeric_precision = 10;
                        numeric_scale = 0;
                        break;
                    case "smallint":
                        numeric_precision = 5;
                        numeric_scale = 0;
                        break;
                    default:
                        break;
                }
                boolean is_nullable = content.getBooleanValue("is_nullable");
                boolean uniqued = content.getBooleanValue("uniqued");

                Rows sys_objectRows = dbConnect.runSqlQuery("select *from sys_object where table_name='" + table_name + "'");
                if (sys_objectRows.isEmpty()) {
                    return getErrReturnObject().setErrMsg(table_name + "表不存在！").toString();
                } else if (sys_objectRows.get(0).getBoolean("issystem") && !issync) {
                    return getErrReturnObject().setErrMsg("系统表不可修改！").toString();
                } else if (sys_objectRows.get(0).getString("uniquecolumnname").equals(column_name) && !issync) {
                    return getErrReturnObject().setErrMsg("表ID字段不可修改").toString();
                } else if (getdataversioncolumnname(table_name).equalsIgnoreCase(column_name) && !issync) {
                    return getErrReturnObject().setErrMsg("数据版本号字段不可修改").toString();
                }
                if (getdataversioncolumnname(table_name).equals(column_name) && !issync) {
                    return getErrReturnObject().setErrMsg("当前字段名称为系统保留字段，不可手工添加").toString();
                }
                ArrayList<String> sqllist = new ArrayList<>();
                // Whether the column already exists in the catalog decides between the "字段新增"
                // (insert) and "字段修改" (update) templates.
                if (dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "' and column_name='" + column_name + "'").isEmpty()) {
                    SQLFactory insertCol = new SQLFactory(this,"字段新增");
                    insertCol.addParameter("table_name",table_name);
                    insertCol.addParameter("column_name",column_name);
                    insertCol.addParameter("column_default",column_default);
                    insertCol.addParameter("column_type",column_type);
                    // For text columns, precision is passed as the string "null" with scale 0.
                    // getColumn_type adds a size only for varchar and decimal, so text gets no
                    // size in the DDL either way.
                    if (column_type.equals("text")) {
                        insertCol.addParameter("numeric_precision","null");
                        insertCol.addParameter("numeric_scale",0);
                    }else {
                        insertCol.addParameter("numeric_precision",numeric_precision);
                        insertCol.addParameter("numeric_scale",numeric_scale);
                    }
                    insertCol.addParameter("column_comment",column_comment);
                    insertCol.addParameter("column_title",column_title);
                    insertCol.addParameter("is_nullable",is_nullable);
                    insertCol.addParameter("savedatalog",savedatalog);
                    insertCol.addParameter("uniqued",uniqued);
                    // Added columns get sequence 3. This places them after the key (1) and siteid
                    // (2) and before the audit columns (1002 and up).
                    insertCol.addParameter("sequence",3);
                    sqllist.add(insertCol.getSQL());
                } else {
                    SQLFactory modifyCol = new SQLFactory(this,"字段修改");
                    modifyCol.addParameter("table_name",table_name);
                    modifyCol.addParameter("column_name",column_name);
                    modifyCol.addParameter("column_title",column_title);
                    modifyCol.addParameter("column_default",column_default);
                    modifyCol.addParameter("column_type",column_type);
                    if (column_type.equals("text")) {
                        modifyCol.addParameter("numeric_precision","null");
                        modifyCol.addParameter("numeric_scale",0);
                    }else {
                        modifyCol.addParameter("numeric_precision",numeric_precision);
                        modifyCol.addParameter("numeric_scale",numeric_scale);
                    }
                    modifyCol.addParameter("column_comment",column_comment);
                    modifyCol.addParameter("is_nullable",is_nullable);
                    modifyCol.addParameter("savedatalog",savedatalog);
                    modifyCol.addParameter("uniqued",uniqued);
                    sqllist.add(modifyCol.getSQL());
                }

                // The table is flagged 'C' only if it has no status. A table still pending 'A'
                // stays 'A' and is created with all its columns instead of altered.
                sqllist.add("update sys_object set status='C' where table_name='" + table_name + "' and ifnull(status,'')=''");
                dbConnect.runSqlUpdate(sqllist);

                //字段描述参照表
                cleanTableColumnTitle(table_name, column_name);
                //清除字段名称映射
                cleanTableColumnNamesMaps(table_name);
                return getSucReturnObject().toString();
            }
        } else {
            return getErrReturnObject().setErrMsg("字段名称必须以英文字母开头").toString();
        }

    }

    /**
     * Flags, removes or restores one catalog column. The table must exist, must not be a system
     * table, and the column must not be its key. A column in 'C' cannot be deleted. With isdelete,
     * a pending 'A' column row is removed outright, and any other column is flagged 'D' while its
     * table is set to 'C' so the apply drops it. Without isdelete, only a 'D' flag is reset to
     * null.
     */
    @API(title = "删除字段", apiversion = R.ID10000601.v1.class)
    public String delete_objectcol() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        String column_name = content.getString("column_name").toLowerCase();
        boolean isdelete = content.getBooleanValue("isdelete");
        Rows sys_objectRows = dbConnect.runSqlQuery("select *from sys_object where table_name='" + table_name + "'");
        if (sys_objectRows.isEmpty()) {
            return getErrReturnObject().setErrMsg(table_name + "表不存在！").toString();
        }else if (sys_objectRows.get(0).getBoolean("issystem")  ) {
            return getErrReturnObject().setErrMsg("系统表不可修改！").toString();
        }else if (sys_objectRows.get(0).getString("uniquecolumnname").equals(column_name) ) {
            return getErrReturnObject().setErrMsg("表ID字段不可删除").toString();
        }
        //判断是否允许删除
        Rows rows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "' and column_name='" + column_name + "'");
        if (rows.isEmpty()) {
            return getErrReturnObject().setErrMsg("不存在的字段！").toString();
        }
        String oldstatus = rows.get(0).getString("status");
        if (oldstatus.equals("C")) {
            return getErrReturnObject().setErrMsg("当前状态不可删除！").toString();
        }
        ArrayList<String> list = new ArrayList<>();
        // Unlike delete_object, this path does not check whether the live column holds data before
        // flagging it for a drop.
        if (isdelete) {
            if ("A".equals(oldstatus)) {
                list.add("delete from sys_objectcols where table_name='" + table_name + "' and column_name='" + column_name + "'");
            } else {
                list.add("update sys_objectcols set status='D' where table_name='" + table_name + "' and column_name='" + column_name + "'");
                list.add("update sys_object set status='C' where table_name='"+table_name+"'");
            }
        } else {
            if ("D".equals(oldstatus)) {
                list.add("update sys_objectcols set status=null where table_name='" + table_name + "' and column_name='" + column_name + "'");
            }
        }
        dbConnect.runSqlUpdate(list);
        return getSucReturnObject().toString();
    }

    /**
     * Finds columns defined on other catalog tables that the target table lacks, so they can be
     * copied over quickly. Each row carries its source table comment and full type details. The
     * condition text is matched against column name, column comment, table name and table comment.
     */
    @API(title = "快速添加字段查询", apiversion = R.ID10000701.v1.class)
        public String queryObjectColListForAdd() throws YosException {
        String table_name = content.getString("table_name");
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = content.getJSONObject("where");
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append(" t1.column_name like'%").append(whereObject.getString("condition")).append("%' ");
                where.append("or t1.column_comment like'%").append(whereObject.getString("condition")).append("%' ");
                where.append("or t1.table_name like'%").append(whereObject.getString("condition")).append("%' ");
                where.append("or t2.table_comment like'%").append(whereObject.getString("condition")).append("%' ");
                where.append(")");
            }

            //---模糊查询结束
        }
        QuerySQL querySQL = SQLFactory.createQuerySQL(this,"sys_objectcols").setTableAlias("t1");
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner, "sys_object", "t2", "t1.table_name=t2.table_name");
        querySQL.addQueryFields("t1.table_name,t2.table_comment, t1.column_name, t1.column_title, t1.column_comment, t1.column_default, t1.numeric_precision,t1.numeric_scale,t1.column_type,t1.is_nullable");
        // The not-exists clause drops every column name the target table already has. For a table
        // created by insertormodify_object, this means siteid is never offered.
        querySQL.setWhere("not exists(select * from sys_objectcols t3 where t1.column_name=t3.column_name and t3.table_name='" + table_name + "')");
        querySQL.setWhere(where.toString());
        querySQL.setPage(pageSize,pageNumber);
        Rows tableRows = querySQL.query();
        return getSucReturnObject().setData(tableRows).toString();
    }

    /**
     * Applies the pending catalog changes for one table to the live database. 'A' builds a CREATE
     * TABLE, 'D' drops the table and its catalog rows, and 'C' resets the table comment and adds,
     * modifies or drops each flagged column. Any other status produces no statements and returns
     * an error. On success, the flags are cleared, users are logged out, pooled connections are
     * closed, the DDL runs, and then triggers and indexes are rebuilt.
     */
    @API(title = "数据库应用配置更改", apiversion = R.ID10002001.v1.class)
    public String applydbchanges() throws YosException {
        String table_name = content.getString("table_name").toLowerCase();
        //目标表
        Rows tablerows = dbConnect.runSqlQuery("select * from sys_object where table_name='"+table_name+"'");
        if (tablerows.isEmpty()) {
            return getErrReturnObject().setErrMsg("不存在的数据表").toString();
        }
        // Only columns with a non-null status are read. For an 'A' table, the CREATE TABLE
        // contains exactly these rows, and for 'C' these are the only columns touched.
        Rows tablecolrows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "' and status is not null ");
        Row tableRow = tablerows.get(0);
        String uniquecolumnname = tableRow.getString("uniquecolumnname");
        //表配置更改
        ArrayList<String> sqllist = new ArrayList<>();
        String tablestatus = tableRow.getString("status");
        String table_comment = tableRow.getString("table_comment");
        switch (tablestatus) {
            case "A": {
                //新增表
                StringBuffer stringBuffer = new StringBuffer();
                stringBuffer.append("create table ").append(table_name);
                stringBuffer.append("(");
                for (Row tablecolrow : tablecolrows) {
                    String column_name = tablecolrow.getString("column_name");
                    String column_type = tablecolrow.getString("column_type");
                    int numeric_precision = tablecolrow.getInteger("numeric_precision");
                    int numeric_scale = tablecolrow.getInteger("numeric_scale");
                    String column_default = tablecolrow.getString("column_default");
                    boolean is_nullable = tablecolrow.getBoolean("is_nullable");
                    String column_comment = tablecolrow.getString("column_comment");
                    String type = getColumn_type(column_type,numeric_precision,numeric_scale);
                    // Each column becomes "name type [default 'value'] null|not null comment
                    // '...'," with a trailing comma. For example, decimal 10,2 with default 0,
                    // nullable=false and comment "Price" gives "price decimal(10,2) default '0'
                    // not null comment 'Price',". An empty default adds no default clause.
                    stringBuffer.append(column_name + " " + type + (column_default.equals("") ? " ":" default '" + escapeSQL(column_default) + "' ")+ (is_nullable ? "null" : "not null") + " comment '" + escapeSQL(column_comment) + "',");
                }
                // Removes the comma after the last column definition before the closing
                // parenthesis and the table comment.
                stringBuffer.replace(stringBuffer.length()-1, stringBuffer.length(), "");
                stringBuffer.append(")");
                stringBuffer.append("comment '" + escapeSQL(table_comment) + "';");
                sqllist.add(stringBuffer.toString());
                break;
            }
            case "D": {
                //删除表
                boolean isallreadytablehave = !dbConnect.runSqlQuery("SELECT TABLE_NAME,TABLE_COMMENT,TABLE_ROWS  FROM information_schema.`TABLES` where TABLE_SCHEMA='" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "'").isEmpty();
                if (isallreadytablehave) {
                    sqllist.add("drop table " + table_name + ";");
                }
                sqllist.add("delete from sys_object where table_name='" + table_name + "';");
                sqllist.add("delete from sys_objectcols where table_name='" + table_name + "';");
                break;
            }
            // The 'C' branch always queues the table comment statement, so a 'C' table never
            // reaches the "no changes" error, even when no column has a flag.
            case "C": {
                //修改表
                sqllist.add("alter table " + table_name + " comment '" + escapeSQL(table_comment) + "';");
                //字段配置更改
                for (Row tablecolrow : tablecolrows) {
                    String colstatus = tablecolrow.getString("status");
                    String column_name = tablecolrow.getString("column_name");
                    String column_type = tablecolrow.getString("column_type");
                    int numeric_precision = tablecolrow.getInteger("numeric_precision");
                    int numeric_scale = tablecolrow.getInteger("numeric_scale");
                    String column_default = tablecolrow.getString("column_default");
                    boolean is_nullable = tablecolrow.getBoolean("is_nullable");
                    String column_comment = tablecolrow.getString("column_comment");
                    String type = getColumn_type(column_type,numeric_precision,numeric_scale);
                    //判断原数据库表中字段是否存在
                    boolean isallreadycolhave = !dbConnect.runSqlQuery("SELECT * FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "' and TABLE_NAME='" + table_name + "' and COLUMN_NAME='" + column_name + "'").isEmpty();
                    switch (colstatus) {
                        case "A":
                        case "C": {
                            //新增或修改字段
                            if (isallreadycolhave) {
                                //存在该字段
                                if (table_name.equalsIgnoreCase("sys_datalog")&&column_name.equalsIgnoreCase("datalogid")) {
                                    sqllist.add("alter table " + table_name + " modify " + column_name + " bigint auto_increment comment '" + escapeSQL(column_comment) + "';");
                                } else {
                                    sqllist.add("alter table " + table_name + " modify " + column_name + " " + type + (column_default.equals("") ? " ":" default '" + escapeSQL(column_default) + "' ")+ (is_nullable ? "null" : "not null") + " comment '" + escapeSQL(column_comment) + "';");
                                }

                            } else {
                                //不存在该字段
                                if (table_name.equalsIgnoreCase("sys_datalog")&&column_name.equalsIgnoreCase("datalogid")) {
                                    sqllist.add("alter table " + table_name + " add " + column_name + " bigint auto_increment comment '" + escapeSQL(column_comment) + "';");
                                } else {
                                    sqllist.add("alter table " + table_name + " add " + column_name + " " + type + (column_default.equals("") ? " ":" default '" + escapeSQL(column_default) + "' ")+ (is_nullable ? "null" : "not null") + " comment '" + escapeSQL(column_comment) + "';");
                                }
                            }
                            break;
                        }
                        // A column flagged 'D' is dropped only if it exists physically. Its
                        // catalog row is deleted either way.
                        case "D": {
                            //删除字段
                            if (isallreadycolhave) {
                                sqllist.add("alter table " + table_name + " drop column " + column_name + ";");
                            }
                            sqllist.add("delete from sys_objectcols where table_name='" + table_name + "' and  column_name='" + column_name + "';");
                            break;
                        }
                        // Columns with any other status add no statements.
                        default: {
                            //无操作
                        }
                    }
                }
            }
        }
        if (sqllist.isEmpty()) {
            return getErrReturnObject().setErrMsg("无可执行的数据库更改").toString();
        } else {
            // Both status resets go after all the DDL in the same list, so the flags are cleared
            // by the same batch that carries out the changes.
            sqllist.add("update sys_object set status=null,changedate=now() where table_name='"+table_name+"'");
            sqllist.add("update sys_objectcols set status=null where table_name='"+table_name+"'");

            //用户退出登录
            loguserout();
            //释放所有数据库连接
            LinkedList<DBConnectPool.YosConnection> list = DBConnectPool.POOLS_MAP.get("default");
            // Every connection in the "default" pool is closed before the batch runs. A failure to
            // close one is printed, and the loop moves on to the next connection.
            for (DBConnectPool.YosConnection connection : list) {
                try {
                    connection.getConnection().close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            //执行引发重连
            dbConnect.runSqlUpdate(sqllist);
            //创建数据日志触发器
            createDataLogTrigger(table_name);
            //创建数据版本触发器
            createDataVersionTrigger(table_name);
            //创建表索引
            if (!tablestatus.equals("D")) {
                content.put("issimple", true);
                create_Index();
            }
            //清除表字段映射
            cleanTableColumnNamesMaps(table_name);

        }
        return getSucReturnObject().toString();
    }

    /**
     * Rebuilds the three after-row triggers that write changes of logged columns to sys_datalog.
     * Triggers are created only when the table has at least one savedatalog=1 column and a
     * changeuserid column. DROP statements for any existing triggers with these names are queued
     * first and run in the same batch as the creates, so the new definitions do not collide with
     * the old ones.
     */
    private void createDataLogTrigger(String table_name) throws YosException {
        ArrayList<String> sqllist = new ArrayList<>();
        //先默认删除所有相关触发器
        String[] trigger_names = new String[]{"insert_savedatalog_" + table_name, "update_savedatalog_" + table_name, "delete_savedatalog_" + table_name};
        for (String trigger_name : trigger_names) {
            if (dbConnect.runSqlQuery("select * from information_schema.TRIGGERS where TRIGGER_SCHEMA='" + dbConnect.getDBName() + "' and TRIGGER_NAME='" + trigger_name + "'").isNotEmpty()) {
                sqllist.add("DROP TRIGGER " + trigger_name + ";");
            }
        }
        //满足条件的情况下创建触发器
        boolean iscreatetrigger = true;
        //判断是否存在需要记录日志的字段
        Rows savedatalogColumns = dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='" + table_name + "' and savedatalog=1");
        iscreatetrigger = !savedatalogColumns.isEmpty() && iscreatetrigger;
        //判断是否存在修改人changeuserid字段
        Rows havechangeuserid = dbConnect.runSqlQuery("select column_name from sys_objectcols where table_name='" + table_name + "' and column_name='changeuserid'");
        iscreatetrigger = !havechangeuserid.isEmpty() && iscreatetrigger;
        if (iscreatetrigger) {
            // This is the key column, whose value is recorded as dataid in every log row.
            String uniquecolumnname = getuniquecolumnname(table_name);
            for (String trigger_name : trigger_names) {
                if (trigger_name.startsWith("insert")) {
                    //insert记录日志
                    StringBuffer newdatastr = new StringBuffer();
                    for (Row savedatalogColumnRow : savedatalogColumns) {
                        String column_name = savedatalogColumnRow.getString("column_name");
                        // Each logged column contributes a fragment of the form CONCAT('"col":"',
                        // ifnull(new.col,''), '",'). A null value is logged as an empty string.
                        newdatastr.append("CONCAT('\"" + column_name + "\":\"',ifnull(new." + column_name + ",''),'\",'),");
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" after insert on ").append(table_name).append(" FOR EACH ROW begin ");
                    stringBuffer.append(" insert into sys_datalog( type,table_name, dataid, olddata, newdata, changeuserid, changedate, changeby)");
                    // The substring call removes the fragment list's final comma. newdata becomes
                    // '{' + fragments + '"dataid":"<id>"}'. For example, with columns name and qty
                    // on row 15, it reads {"name":"a","qty":"3","dataid":"15"}. olddata is the
                    // literal '{}'.
                    stringBuffer.append(" select 'insert', '").append(table_name).append("',new.").append(uniquecolumnname).append(",").append(" '{}',").append(" CONCAT('{',CONCAT(" + newdatastr.substring(0, newdatastr.length() - 1) + "),CONCAT('\"dataid\":\"',new." + uniquecolumnname + ",'\"'),'}'),").append("new.changeuserid,now(),sys_users.name from sys_users ");
                    // The log row is produced by selecting from sys_users matched on changeuserid.
                    // If changeuserid is null or matches no user, the insert adds no log row.
                    stringBuffer.append(" where sys_users.userid=new.changeuserid");
                    stringBuffer.append("; end; ");
                    sqllist.add(stringBuffer.toString());
                } else if (trigger_name.startsWith("update")) {
                    //update记录日志
                    StringBuffer wherestr = new StringBuffer();
                    StringBuffer olddatastr = new StringBuffer();
                    StringBuffer newdatastr = new StringBuffer();
                    for (Row savedatalogColumnRow : savedatalogColumns) {
                        String column_name = savedatalogColumnRow.getString("column_name");
                        // The WHERE clause is an OR of per-column inequalities, so an update
                        // writes a log row only when at least one logged column changes. Because
                        // of ifnull, a change from null to '' counts as no change.
                        if (wherestr.toString().equals("")) {
                            wherestr.append("ifnull(new." + column_name + ",'')!=ifnull(old." + column_name + ",'')");
                        } else {
                            wherestr.append(" OR ifnull(new." + column_name + ",'')!=ifnull(old." + column_name + ",'')");
                        }
                        // Only the changed columns appear in olddata and newdata. For example, qty
                        // changing from 3 to 5 on row 15 while name stays the same logs
                        // {"qty":"3","dataid":"15"} and {"qty":"5","dataid":"15"}.
                        olddatastr.append("case when ifnull(old." + column_name + ",'')!=ifnull(new." + column_name + ",'') then CONCAT('\"" + column_name + "\":\"',ifnull(old." + column_name + ",''),'\",') else '' end,");
                        newdatastr.append("case when ifnull(old." + column_name + ",'')!=ifnull(new." + column_name + ",'') then CONCAT('\"" + column_name + "\":\"',ifnull(new." + column_name + ",''),'\",') else '' end,");
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" after update on ").append(table_name).append(" FOR EACH ROW begin ");
                    stringBuffer.append(" insert into sys_datalog( type,table_name, dataid, olddata, newdata, changeuserid, changedate, changeby)");
                    stringBuffer.append(" select 'update','").append(table_name).append("',new.").append(uniquecolumnname).append(",").append(" CONCAT('{',CONCAT(" + olddatastr.substring(0, olddatastr.length() - 1) + "),CONCAT('\"dataid\":\"',old." + uniquecolumnname + ",'\"'),'}'),").append(" CONCAT('{',CONCAT(" + newdatastr.substring(0, newdatastr.length() - 1) + "),CONCAT('\"dataid\":\"',new." + uniquecolumnname + ",'\"'),'}'),").append("new.changeuserid,now(),sys_users.name from sys_users ");
                    stringBuffer.append(" where sys_users.userid=new.changeuserid and(" + wherestr + ")");
                    stringBuffer.append("; end; ");
                    sqllist.add(stringBuffer.toString());
                } else if (trigger_name.startsWith("delete")) {
                    //delete记录日志
                    StringBuffer olddatastr = new StringBuffer();
                    for (Row savedatalogColumnRow : savedatalogColumns) {
                        String column_name = savedatalogColumnRow.getString("column_name");
                        olddatastr.append("CONCAT('\"" + column_name + "\":\"',ifnull(old." + column_name + ",''),'\",'),");
                    }
                    StringBuffer stringBuffer = new StringBuffer();
                    stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" after delete on ").append(table_name).append(" FOR EACH ROW begin ");
                    stringBuffer.append(" insert into sys_datalog(type, table_name, dataid, olddata, newdata, changeuserid, changedate, changeby)");
                    // The delete log uses old.changeuserid, so the user recorded is the last one
                    // who modified the row as stored in it, and newdata is '{}'.
                    stringBuffer.append(" select 'delete','").append(table_name).append("',old.").append(uniquecolumnname).append(",").append(" CONCAT('{',CONCAT(" + olddatastr.substring(0, olddatastr.length() - 1) + "),CONCAT('\"dataid\":\"',old." + uniquecolumnname + ",'\"'),'}'),").append(" '{}',").append("old.changeuserid,now(),sys_users.name from sys_users ");
                    stringBuffer.append(" where sys_users.userid=old.changeuserid");
                    stringBuffer.append("; end; ");
                    sqllist.add(stringBuffer.toString());
                }
            }
            dbConnect.runSqlUpdate(sqllist);
        }
    }

    /**
     * Creates or drops a BEFORE UPDATE trigger that enforces the data-version column. An update
     * that leaves the version equal to the stored value has it incremented. Any other value raises
     * SQLSTATE 45000 'DataVersion conflict'. For example, stored version 4 with an update that
     * sends 4, or leaves it unchanged, stores 5, while sending 3 fails.
     */
    private void createDataVersionTrigger(String table_name) throws YosException {
        String trigger_name = "update_" + table_name + "_dvc";
        String dataversioncolumnname = getdataversioncolumnname(table_name);
        ArrayList<String> sqllist = new ArrayList<>();
        boolean isallreadyhavetrigger = dbConnect.runSqlQuery("select * from information_schema.TRIGGERS where TRIGGER_SCHEMA='" + dbConnect.getDBName() + "' and TRIGGER_NAME='" + trigger_name + "'").isNotEmpty();
        boolean isneedtrigger = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "' and column_name='" + dataversioncolumnname + "'").isNotEmpty();
        // The trigger is created only if the column is in the catalog and no trigger with that
        // name exists, so an existing trigger is never redefined. It is dropped only if the column
        // is gone and the trigger remains.
        if (isneedtrigger && !isallreadyhavetrigger) {
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(" create TRIGGER ").append(trigger_name).append(" before update on ").append(table_name).append(" FOR EACH ROW begin ");
            stringBuffer.append(" IF NEW.").append(dataversioncolumnname).append(" = OLD.").append(dataversioncolumnname).append(" ");
            stringBuffer.append(" THEN SET NEW.").append(dataversioncolumnname).append(" = NEW.").append(dataversioncolumnname).append(" + 1;");
            stringBuffer.append(" ELSE SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'DataVersion conflict';");
            stringBuffer.append(" END IF");
            stringBuffer.append("; end; ");
            sqllist.add(stringBuffer.toString());
        }else {
            if (!isneedtrigger && isallreadyhavetrigger) {
                sqllist.add("DROP TRIGGER " + trigger_name + ";");

            }
        }
        if (!sqllist.isEmpty()) {
            dbConnect.runSqlUpdate(sqllist);
        }
    }

    /**
     * Maps a catalog type to its DDL form. varchar gets (precision), decimal gets
     * (precision,scale), and "integer" becomes int. Every other type is returned unchanged, so
     * bigint with precision 19 becomes just "bigint" and the stored precision is not written.
     */
    private String getColumn_type(String column_type, int numeric_precision, int numeric_scale) {
        if (column_type.equals("varchar")) {
            return "varchar(" + numeric_precision + ")";
        } else if (column_type.equals("decimal")) {
            return "decimal(" + numeric_precision + "," + numeric_scale + ")";
        } else if (column_type.equals("integer")) {
            return "int";
        } else {
            return column_type;
        }
    }

    @API(title = "从数据库提取最新数据结构",apiversion = R.ID10016801.v1.class)
    public String refreshDbMsg() throws YosException {
        // This endpoint returns an error message stating the feature is disabled and does no other
        // work.
        return getErrReturnObject().setErrMsg("功能已停用").toString();
    }

    @API(title = "表触发器查询", apiversion = R.ID10000801.v1.class)
    public String query_TriggerList() throws YosException {
        // The named template "表触发器查询" receives the table name and the current schema name as
        // parameters.
        SQLFactory sqlFactory = new SQLFactory(this,"表触发器查询");
        sqlFactory.addParameter("table_name",content.getString("table_name"));
        sqlFactory.addParameter("dbname",dbConnect.getDBName());
        Rows rows = dbConnect.runSqlQuery(sqlFactory);
        return getSucReturnObject().setData(rows).toString();
    }

    /**
     * Lists a table's indexes through the "表索引查询" template, then loads each index's columns by
     * INDEX_ID and attaches their catalog titles.
     */
    @API(title = "表索引查询", apiversion = R.ID10000901.v1.class)
    public String query_IndexList() throws YosException {
        String table_name = content.getString("table_name");
        RowsMap columnmap = getTableColumns(table_name);
        SQLFactory indexsql = new SQLFactory(this,"表索引查询");
        // Tables are identified as "schema/table", the naming that the INNODB_TABLES queries in
        // create_Index also match against.
        indexsql.addParameter("table_name",dbConnect.getDBName() + "/" + table_name);
        Rows indexrows = dbConnect.runSqlQuery(indexsql.getSQL());
        for (Row indexrow : indexrows) {
            SQLFactory indexcolsql = new SQLFactory(this,"表索引字段查询");
            indexcolsql.addParameter("INDEX_ID",indexrow.getString("INDEX_ID"));
            Rows columns = dbConnect.runSqlQuery(indexcolsql.getSQL());
            for (Row column : columns) {
                String column_name = column.getString("NAME");
                if (columnmap.containsKey(column_name)) {
                    column.put("column_title", columnmap.get(column_name).get(0).getString("column_title"));
                }else{
                    column.put("column_title","");
                }
            }
            indexrow.put("columns",columns);
        }
        return getSucReturnObject().setData(indexrows).toString();
    }

    @API(title = "表索引删除", apiversion = R.ID10022601.v1.class)
    public String delete_Index() throws YosException {
        String table_name = content.getString("table_name");
        String index_name = content.getString("name");
        // The comparison ignores case, so "primary" is refused as well. Every other name is
        // dropped, with index and table names passed through quoteSQLName.
        if (index_name.equalsIgnoreCase("PRIMARY") || index_name.equalsIgnoreCase("GEN_CLUST_INDEX")) {
            return getErrReturnObject().setErrMsg("该索引不可删除！").toString();
        }else {
            dbConnect.runSqlUpdate("drop index " + quoteSQLName(index_name) + " on " + quoteSQLName(table_name) + ";");
            return getSucReturnObject().toString();
        }
    }

    /**
     * Creates indexes in one of two modes. With issimple, the table's indexes are brought in line
     * with naming conventions derived from the catalog. Without it, a single named index is
     * created on the columns listed in the request.
     */
    @API(title = "表索引创建", apiversion = R.ID10022701.v1.class)
    public String create_Index() throws YosException {
        String table_name = content.getString("table_name");
        boolean issimple = content.getBooleanValue("issimple");
        if (issimple) {
            String uniquecolumnname = getuniquecolumnname(table_name);
            ArrayList<String> sqlist = new ArrayList<>();
            // A primary key named "<table>_pk" is added on the key column only when
            // KEY_COLUMN_USAGE shows no PRIMARY constraint for this table name.
            if (!uniquecolumnname.equalsIgnoreCase("")) {
                //主键索引
                if (dbConnect.runSqlQuery("select *from INFORMATION_SCHEMA.KEY_COLUMN_USAGE where TABLE_NAME='"+table_name+"' and CONSTRAINT_NAME='PRIMARY'").isEmpty()) {
                    sqlist.add("alter table " + table_name + " add constraint "+table_name+"_pk primary key ("+uniquecolumnname+");");
                }
            }
            //普通索引
            Rows colrows = dbConnect.runSqlQuery("select * from sys_objectcols where table_name='" + table_name + "' and column_name!='" + uniquecolumnname + "'");
            for (Row colrow : colrows) {
                String column_name = colrow.getString("column_name");
                boolean uniqued = colrow.getBoolean("uniqued");
                String uindex_name = column_name + "_uindex";
                String index_name = column_name + "_index_foreign";
                String siteid_index_name = "siteid_index";
                // Three lookups per column check for the conventional index names: "<col>_uindex"
                // for a unique index, "<col>_index_foreign" for a plain index, and the shared
                // "siteid_index".
                Rows uindexrows = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='"+dbConnect.getDBName()+"/" + table_name + "' and t1.name='" + uindex_name + "'; ");
                Rows indexrows = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='"+dbConnect.getDBName()+"/" + table_name + "' and t1.name='" + index_name + "'; ");
                Rows siteidindexrows = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='"+dbConnect.getDBName()+"/" + table_name + "' and t1.name='" + siteid_index_name + "'; ");
                // These two drops handle a change of the uniqued flag. For example, if customerid
                // changes from 0 to 1, customerid_index_foreign is dropped and customerid_uindex
                // is created, and the reverse happens when the flag changes back.
                if (uniqued && indexrows.isNotEmpty()) {
                    //被删除索引
                    sqlist.add("drop index " + index_name + " on " + table_name + ";");
                }
                if (!uniqued && uindexrows.isNotEmpty()) {
                    //被删除唯一索引
                    sqlist.add("drop index " + uindex_name + " on " + table_name + ";");
                }
                // A plain "_index_foreign" index is created only for non-unique columns that
                // isTableUniqueColumnName accepts.
                if (!uniqued && isTableUniqueColumnName(column_name) && indexrows.isEmpty()) {
                    //新增索引
                    sqlist.add("create index " + index_name + " on " + table_name + " (" + column_name + ");");
                }
                if (uniqued && uindexrows.isEmpty()) {
                    //新增唯一索引
                    sqlist.add("create unique index " + uindex_name + " on " + table_name + " (" + column_name + ");");
                }
                if (column_name.equals("siteid") && siteidindexrows.isEmpty()) {
                    //新增索引
                    sqlist.add("create index " + siteid_index_name + " on " + table_name + " (" + column_name + ");");
                }
                // Columns whose type getColumnType reports as smallint also get a "<col>_index"
                // when none exists.
                if (getColumnType(table_name,column_name).equals("smallint")) {
                    index_name = column_name+"_index";
                    Rows rows = dbConnect.runSqlQuery("select t1.name from INFORMATION_SCHEMA.INNODB_INDEXES t1 inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID where t2.NAME='"+dbConnect.getDBName()+"/" + table_name + "' and t1.name='" + index_name + "'; ");
                    if (rows.isEmpty()) {
                        //新增索引
                        sqlist.add("create index " + index_name + " on " + table_name + " (" + column_name + ");");
                    }
                }
            }
            // All statements are queued and run as one batch at the end, so every lookup above
            // sees the indexes as they were before this call.
            if (!sqlist.isEmpty()) {
                dbConnect.runSqlUpdate(sqlist);
            }
        }else {
            //原始模式
            String index_name = content.getString("name");
            SQLFactory indexsql = new SQLFactory(this,"表索引查询");
            indexsql.addParameter("table_name",dbConnect.getDBName() + "/" + table_name);
            RowsMap rowsMap = dbConnect.runSqlQuery(indexsql.getSQL()).toRowsMap("name");
            if (rowsMap.containsKey(index_name)) {
                return getErrReturnObject().setErrMsg("索引已存在！").toString();
            }
            JSONArray columns = content.getJSONArray("columns");
            StringBuilder columnsText = new StringBuilder();
            for (Object columnName : columns) {
                if (columnsText.toString().equals("")) {
                    columnsText.append(quoteSQLName((String) columnName));
                }else {
                    columnsText.append(",").append(quoteSQLName((String) columnName));
                }
            }
            if (columnsText.toString().equals("")) {
                return getErrReturnObject().setErrMsg("请指定索引字段").toString();
            }else {
                dbConnect.runSqlUpdate("create index " + quoteSQLName(index_name) + " on " + quoteSQLName(table_name) + " (" +columnsText+ ");");
            }
        }
        return getSucReturnObject().toString();
    }

    @API(title = "表索引创建_全部", apiversion = R.ID10024501.v1.class)
    public String create_AllIndex() throws YosException {
        // Setting issimple to 1 reads as true in getBooleanValue, so each create_Index call below
        // uses the convention-based mode.
        content.put("issimple",1);
        // Only tables with no pending status are indexed, because tables flagged 'A' may not exist
        // yet. After the loop, content.table_name holds the last table processed.
        Rows objectrows = dbConnect.runSqlQuery("select table_name from sys_object where ifnull(status,'')=''");
        for (Row objectrow : objectrows) {
            String table_name = objectrow.getString("table_name");
            content.put("table_name",table_name);
            create_Index();
        }
        return getSucReturnObject().toString();
    }

    @API(title = "数据表应用查询",apiversion =R.ID10001201.v1.class)
    public String queryObjectApps() throws YosException {
        String table_name = content.getString("table_name");
        // The named template "数据表关联应用查询" returns the apps already linked to table_name.
        SQLFactory sqlFactory = new SQLFactory(this,"数据表关联应用查询");
        sqlFactory.addParameter("table_name",table_name);
        Rows rows = dbConnect.runSqlQuery(sqlFactory.getSQL());
        return getSucReturnObject().setData(rows).toString();
    }

    /**
     * Pages through the system apps not yet linked to table_name. Each app carries its module,
     * client and system names through inner joins, so an app missing any of those links is not
     * listed.
     */
    @API(title = "数据表应用选择",apiversion =R.ID10001301.v1.class)
    public String selectObjectApps() throws YosException {
        StringBuffer where = new StringBuffer(" 1=1 ");
        if (content.containsKey("where")) {
            JSONObject whereObject = content.getJSONObject("where");
            if (whereObject.containsKey("condition") && !"".equals(whereObject.getString("condition"))) {
                where.append(" and(");
                where.append("t1.systemapp like'%").append(whereObject.getString("condition")).append("%' ");
                where.append("or t1.systemappname like'%").append(whereObject.getString("condition")).append("%' ");
                where.append(")");
            }
        }
        String table_name = content.getString("table_name");
        QuerySQL querySQL = SQLFactory.createQuerySQL(this,"sys_systemapp","systemappid","systemapp","systemappname","remarks").setTableAlias("t1");
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner,"sys_systemmodule","t2","t1.systemmoduleid = t2.systemmoduleid","systemmodulename");
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner,"sys_systemclient","t3","t2.systemclientid = t3.systemclientid","systemclientname");
        querySQL.addJoinTable(BaseClass.JOINTYPE.inner,"sys_system","t4","t3.systemid = t4.systemid","systemname");
        querySQL.setWhere(where.toString());
        // Inside this not-exists, the alias t2 refers to sys_objectapps. The outer t2 is the
        // joined sys_systemmodule, so the two are different tables.
        querySQL.setWhere("not exists(select * from sys_objectapps t2 where t2.table_name = '"+ table_name +"' and t1.systemappid = t2.systemappid)");
        querySQL.setPage(pageSize,pageNumber);
        Rows rows = querySQL.query();
        return getSucReturnObject().setData(rows).toString();
    }

    @API(title = "数据表应用添加",apiversion =R.ID10001401.v1.class)
    public String addObjectApps() throws YosException {
        String table_name = content.getString("table_name");
        long systemappid = content.getLong("systemappid");
        SQLFactory sqlFactory = new SQLFactory(this,"数据表关联应用添加");
        // The link row's id comes from createTableID("sys_objectapps"). No duplicate check is made
        // here, but selectObjectApps offers only apps that are not yet linked.
        sqlFactory.addParameter("sys_objectappsid",createTableID("sys_objectapps"));
        sqlFactory.addParameter("systemappid",systemappid);
        sqlFactory.addParameter("table_name",table_name);
        dbConnect.runSqlUpdate(sqlFactory.getSQL());
        return getSucReturnObject().toString();
    }

    @API(title = "数据表应用删除",apiversion =R.ID10001501.v1.class)
    public String deleteObjectApps() throws YosException {
        long sys_objectappsid = content.getLong("sys_objectappsid");
        // The id is read as a long, so the concatenated statement contains only a number.
        dbConnect.runSqlUpdate("delete from sys_objectapps where sys_objectappsid=" + sys_objectappsid);
        return getSucReturnObject().toString();
    }

    /**
     * Runs a query against the data source named by datakey, which defaults to "default", or
     * against SQLiteMemory when the key is "sqliteCache". The response holds the rows, the column
     * list, per-field metadata with catalog titles and Java type names, and the runtime in
     * seconds.
     */
    @API(title = "数据表数据查询",apiversion = R.ID10001601.v1.class)
    public String dataquery() throws YosException {
        String sql = content.getStringValue("sql", true);
        String datakey = content.getString("datakey","default");
        // Unescaping happens in order: a doubled backslash becomes one backslash, then
        // backslash-quote becomes a quote. For example, the characters a\\'b become a\'b after the
        // first step and a'b after the second.
        sql = sql.replace("\\\\", "\\").replace("\\'", "'");
        if (sql.equals("")) {
            return getErrReturnObject().setErrMsg("请输入有效的sql语句").toString();
        }
        Rows rows = null;
        long starttime = Calendar.getInstance().getTimeInMillis();
        try {
            if (datakey.equalsIgnoreCase("sqliteCache")) {
                rows = SQLiteMemory.runSqlQueryWithFieldMeta(sql);
            } else {
                rows = new DBConnect(datakey).runSqlQuery(sql);
            }
        } catch (YosException e) {
            return getErrReturnObject().setErrMsg(e.getMessage()).toString();
        }
        long endtime = Calendar.getInstance().getTimeInMillis();
        JSONObject object = new JSONObject();
        object.put("rows", rows);
        object.put("columns", rows.getFieldList());
        JSONObject metaObject = (JSONObject) JSON.toJSON(rows.getFieldMetaMap());
        for (String fieldname : rows.getFieldMetaMap().keySet()) {
            String tablename = rows.getFieldMeta(fieldname).getTable_name();
            // Titles are looked up by the source table and column reported in each field's
            // metadata, not by the alias shown in the result.
            metaObject.getJSONObject(fieldname).put("column_title", getTableColumnTitle(tablename, rows.getFieldMeta(fieldname).getColumn_name()));
            metaObject.getJSONObject(fieldname).put("fieldtype", rows.getFieldMeta(fieldname).getFieldtype().getSimpleName());
        }
        object.put("columnsmeta", metaObject);
        // Elapsed milliseconds are divided by 1000.00, so 1530 ms is reported as 1.53.
        object.put("runtime", (endtime - starttime) / 1000.00);
        return getSucReturnObject().setData(object).toString();
    }

    @API(title = "SQL语句执行过程解释",apiversion = R.ID10022801.v1.class)
    public String SQLExplain() throws YosException {
        // The whole statement is lowercased, quoted literals included. A filter sent as 'ABC' is
        // explained as 'abc'. The plan comes from a DBConnect built with no datakey.
        String sql = content.getString("sql", true).toLowerCase();
        sql = sql.replace("\\\\", "\\").replace("\\'", "'");
        Rows rows = new DBConnect().runSqlQuery("explain "+sql);
        return getSucReturnObject().setData(rows).toString();
    }

    @API(title = "sql模版查询",apiversion = R.ID10001701.v1.class)
    public String queryTempletSQL() throws YosException {
        long sys_dataquery_sqltempletid = content.getLong("sys_dataquery_sqltempletid");
        // Only the first matching template row is returned. When no row matches, the response is
        // an error.
        Rows rows = dbConnect.runSqlQuery("select * from sys_dataquery_sqltemplet where sys_dataquery_sqltempletid=" + sys_dataquery_sqltempletid);
        if (rows.isNotEmpty()) {
            return getSucReturnObject().setData(rows.get(0)).toString();
        } else {
            return getErrReturnObject().setErrMsg("找不到有效的SQL模板").toString();
        }
    }
    @API(title = "sql模版新增",apiversion =R.ID10001801.v1.class)
    public String insertTempletSQL() throws YosException {
        String templetname = content.getString("templetname");
        String datakey = content.getString("datakey");
        String sqlstr = content.getString("sqlstr",true);
        // The inline "sql:" template uses $name$ placeholders, and the addParameter calls below
        // fill them. The new id comes from createTableID.
        SQLFactory sqlFactory = new SQLFactory("sql:insert into sys_dataquery_sqltemplet(sys_dataquery_sqltempletid,templetname,datakey,sqlstr) select $sys_dataquery_sqltempletid$,$templetname$,$datakey$,$sqlstr$");
        sqlFactory.addParameter("sys_dataquery_sqltempletid",createTableID("sys_dataquery_sqltemplet"));
        sqlFactory.addParameter("templetname",templetname);
        sqlFactory.addParameter("datakey",datakey);
        sqlFactory.addParameter("sqlstr",sqlstr);
        dbConnect.runSqlUpdate(sqlFactory.getSQL());
        return getSucReturnObject().toString();
    }
    @API(title = "sql模版删除",apiversion =R.ID10001901.v1.class)
    public String deleteTempletSQL() throws YosException {
        long sys_dataquery_sqltempletid = content.getLong("sys_dataquery_sqltempletid");
        dbConnect.runSqlUpdate("delete from sys_dataquery_sqltemplet where sys_dataquery_sqltempletid=" + sys_dataquery_sqltempletid);
        return getSucReturnObject().toString();
    }
    /**
     * Returns an object mapping each table name to an array of its column names, for the data
     * source named by datakey.
     */
    @CACHEING(life = 5)
    @API(title = "根据datakey查询数据库表结构",apiversion =R.ID10003201.v1.class)
    public String queryTableFieldsByDataKey() throws YosException {
        String datakey = content.getString("datakey");
        JSONObject object = new JSONObject();
        switch (datakey) {
            case "default": {
                // The "default" key reads the catalog, not the live schema, so tables and columns
                // still pending 'A' are included.
                RowsMap tableRowsMap = dbConnect.runSqlQuery("select table_name,column_name from sys_objectcols").toRowsMap("table_name");
                for (String table_name : tableRowsMap.keySet()) {
                    object.put(table_name, tableRowsMap.get(table_name).toArray("column_name"));
                }
                break;
            }
            case "sqliteCache":{
                // The "sqliteCache" key reads its table list from the sys_cacheobjectcols catalog
                // in the main database.
                RowsMap tableRowsMap = dbConnect.runSqlQuery("select table_name,column_name from sys_cacheobjectcols").toRowsMap("table_name");
                for (String table_name : tableRowsMap.keySet()) {
                    object.put(table_name, tableRowsMap.get(table_name).toArray("column_name"));
                }
                break;
            }
            default: {
                // Any other key opens its own connection, which shadows the controller's dbConnect
                // inside this block. The query used depends on the product name that connection
                // reports.
                DBConnect dbConnect = new DBConnect(datakey);
                switch (dbConnect.getDBProduct()) {
                    case "MySQL": {
                        // For MySQL, only columns in that connection's own schema are listed.
                        RowsMap tableRowsMap = dbConnect.runSqlQuery("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.`COLUMNS` WHERE TABLE_SCHEMA = '" + dbConnect.getDBName() + "'").toRowsMap("TABLE_NAME");
                        for (String table_name : tableRowsMap.keySet()) {
                            object.put(table_name, tableRowsMap.get(table_name).toArray("COLUMN_NAME"));
                        }
                        break;
                    }
                    case "SQL Server": {
                        // For SQL Server, information_schema.columns is read without a schema
                        // filter.
                        RowsMap tableRowsMap = dbConnect.runSqlQuery("select TABLE_NAME,COLUMN_NAME from information_schema.columns").toRowsMap("TABLE_NAME");
                        for (String table_name : tableRowsMap.keySet()) {
                            object.put(table_name, tableRowsMap.get(table_name).toArray("COLUMN_NAME"));
                        }
                        break;
                    }
                    // For Oracle, and for any product not listed here, no entries are added and an
                    // empty object is returned.
                    case "Oracle": {
                        break;
                    }
                }
            }
        }
        return getSucReturnObject().setData(object).toString();
    }
}
