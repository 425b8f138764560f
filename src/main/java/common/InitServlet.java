/*
 * Boots the backend when the servlet container calls init, then reports shutdown through the
 * context listener. Startup runs in a fixed order: it registers SQLite cache columns and creates
 * the cache tables, checks the schema, and loads the API registry. It then scans the controller
 * classes into the in-memory apimethod and apiclass tables and uses those rows to delete stale API
 * configuration from the main database. Last, it schedules a maintenance task, starts the message
 * client and sends a heartbeat. The in-memory tables link the steps: ApiMonitorInit fills them and
 * ApiClean reads them, so ApiClean must run after it.
 */
package common;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.api.YOSAPI;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.RowsMap;
import common.data.SQLFactory;
import common.data.db.DBConnect;
import common.data.db.SQLiteMemory;
import common.data.db.SQLiteTable;
import common.data.db.initialization.DBInitialization;
import common.mq.ClientMQTT;
import common.parameter.properties;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.PropertyConfigurator;
import org.reflections.Reflections;

import utility.tools.MessageMonitoringStation;

/**
 * Acts as both a servlet, for init and destroy, and a context listener, for the shutdown notice;
 * the logger comes from the YosLogger interface.
 */
public class InitServlet extends HttpServlet  implements ServletContextListener,YosLogger{
	private static final long serialVersionUID = 1L;
	/**
	 * Single-thread scheduler for the maintenance task; it is null until init reaches the
	 * scheduling block, which is why destroy checks it.
	 */
	private ScheduledExecutorService service;
	
	
	/**
	 * The order of steps matters: the SQLite tables must exist before ApiMonitorInit writes to
	 * apimethod, and YOSAPI.initialize must run before it because the scan looks APIs up through
	 * YOSAPI.getApi.
	 */
	@Override
	public void init(ServletConfig config) {
		logger.info("\n ____  ____                  _____      _                    ____  ____   ___     ______   \n" +
				"|_  _||_  _|                |_   _|    (_)                  |_  _||_  _|.'   `. .' ____ \\  \n" +
				"  \\ \\  / /__   _   _ .--.     | |      __   ,--.   _ .--.     \\ \\  / / /  .-.  \\| (___ \\_| \n" +
				"   \\ \\/ /[  | | | [ `.-. |    | |   _ [  | `'_\\ : [ `.-. |     \\ \\/ /  | |   | | _.____`.  \n" +
				"   _|  |_ | \\_/ |, | | | |   _| |__/ | | | // | |, | | | |     _|  |_  \\  `-'  /| \\____) | \n" +
				"  |______|'.__.'_/[___||__] |________|[___]\\'-;__/[___||__]   |______|  `.___.'  \\______.' \n" +
				"                                                                                           ");
		logger.info("===========init Yos config============");
		//消息推送提示
		try{
			// Wrapped in its own try so that a failed notice does not stop startup.
			MessageMonitoringStation.send("正在加载...");
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
		//设置默认Cookie处理器
		CookieHandler.setDefault(new CookieManager());
		//加载日志配置文件
		PropertyConfigurator.configure(properties.getLog4jProperties());
		//初始化sqlite
		SQLiteInit();
		//校验表结构
		DBInitialization.SchemaInit();
		//加载api
		YOSAPI.initialize();
		
		//加载api信息到内存数据库
		ApiMonitorInit();
		// Reads the apimethod rows that ApiMonitorInit has just written, so these two calls must
		// stay in this order.
		ApiClean();
		
		//启动定时任务维护
		try {
			// Any failure here or below, such as a missing class or an InitService that is not a
			// Runnable, is printed and skipped, and startup goes on without the scheduled task.
			super.init(config);
			service = Executors.newScheduledThreadPool(1);  
			// The task class is loaded by name through reflection and needs a no-argument
			// constructor.
			Class<?> clz = Class.forName("common.InitService");
			Constructor<?>cla = clz.getDeclaredConstructor();
			Object obj = cla.newInstance();
			// First run comes 5 seconds after startup; after that each run starts 600 seconds
			// after the previous one ends, so runs never overlap on the single thread.
			service.scheduleWithFixedDelay((Runnable)obj, 5, 600, TimeUnit.SECONDS);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
		//启动消息服务
		ClientMQTT.MQinit();

		//消息推送提示
		MessageMonitoringStation.send("启动完成!");
		// Called only after the message client has been started above.
		MessageMonitoringStation.heartBeat();
		logger.info("===========YOS Successfully Started============");
	}
	
	 /**
     * 初始化SQLite
     */
	private void SQLiteInit() {
		// Inserts six column definitions into sys_cacheobjectcols, then creates a SQLite table for
		// each cache object. Each insert has a NOT EXISTS guard, so a restart does not duplicate a
		// row that is already there. A YosException in any step ends the whole method after
		// printing, and any later inserts or tables are skipped.
		try {
			//补充sys_cacheobjectcols数据（YOS增加的对象，SQLite表同时增加字段）
			DBConnect dbConnect = new DBConnect();
			// A fresh id is generated for each candidate row, but the row is written only when the
			// where-guard finds no row for the same table_name and column_name.
			InsertSQL insertSQL = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL.setValue("sys_cacheobjectcolsid",insertSQL.createTableID("sys_cacheobjectcols"));
			insertSQL.setValue("table_name","apirequestsqllog");
			insertSQL.setValue("column_type","int");
			insertSQL.setValue("column_name","numofaffectedrows");
			insertSQL.setValue("column_comment","影响行数");
			insertSQL.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='numofaffectedrows' )");
			insertSQL.insert();
			InsertSQL insertSQL1 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL1.setValue("sys_cacheobjectcolsid",insertSQL1.createTableID("sys_cacheobjectcols"));
			insertSQL1.setValue("table_name","apirequestsqllog");
			insertSQL1.setValue("column_type","varchar");
			insertSQL1.setValue("column_name","classname");
			insertSQL1.setValue("column_comment","接口类名");
			insertSQL1.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='classname' )");
			insertSQL1.insert();
			InsertSQL insertSQL2 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL2.setValue("sys_cacheobjectcolsid",insertSQL2.createTableID("sys_cacheobjectcols"));
			insertSQL2.setValue("table_name","apirequestsqllog");
			insertSQL2.setValue("column_type","varchar");
			insertSQL2.setValue("column_name","method");
			insertSQL2.setValue("column_comment","接口方法名");
			insertSQL2.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestsqllog' and column_name='method' )");
			insertSQL2.insert();
			InsertSQL insertSQL3 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL3.setValue("sys_cacheobjectcolsid",insertSQL3.createTableID("sys_cacheobjectcols"));
			insertSQL3.setValue("table_name","apirequestlog");
			insertSQL3.setValue("column_type","bigint");
			insertSQL3.setValue("column_name","runtime");
			insertSQL3.setValue("column_comment","接口执行时长");
			insertSQL3.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apirequestlog' and column_name='runtime' )");
			insertSQL3.insert();
			InsertSQL insertSQL4 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL4.setValue("sys_cacheobjectcolsid",insertSQL4.createTableID("sys_cacheobjectcols"));
			insertSQL4.setValue("table_name","apimethod");
			insertSQL4.setValue("column_type","bigint");
			insertSQL4.setValue("column_name","readcachetimes");
			insertSQL4.setValue("column_comment","缓存读取次数");
			insertSQL4.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apimethod' and column_name='readcachetimes' )");
			insertSQL4.insert();
			InsertSQL insertSQL5 = SQLFactory.createInsertSQL(dbConnect, "sys_cacheobjectcols");
			insertSQL5.setValue("sys_cacheobjectcolsid",insertSQL5.createTableID("sys_cacheobjectcols"));
			insertSQL5.setValue("table_name","apimethod");
			insertSQL5.setValue("column_type","bigint");
			insertSQL5.setValue("column_name","requesttimelong_last");
			insertSQL5.setValue("column_comment","接口执行时长");
			insertSQL5.setWhere("not exists(select * from sys_cacheobjectcols where table_name='apimethod' and column_name='requesttimelong_last' )");
			insertSQL5.insert();
		
			///校验SQLite表
			Rows sys_cacheobjectRows = dbConnect.runSqlQuery("select table_name from sys_cacheobject");
			// Groups every column definition by table_name, so each cache object below gets its
			// column rows with one lookup and no query per table.
			RowsMap sys_cacheobjectcolsRowsMap = dbConnect.runSqlQuery("select table_name,column_name,column_type from sys_cacheobjectcols").toRowsMap("table_name");
			for(Row sys_cacheobjectRow:sys_cacheobjectRows) {
				String table_name = sys_cacheobjectRow.getString("table_name");
				Rows sys_cacheobjectcolsRows = sys_cacheobjectcolsRowsMap.get(table_name);
				// Cache objects with no column definitions get no table.
				if(!sys_cacheobjectcolsRows.isEmpty()) {
					logger.info("创建缓存数据表：" + table_name);
					SQLiteTable sqLiteTable = SQLiteTable.getTable(table_name);
					// Columns are applied only when the table is created; a table that already
					// exists is left as it is, so new definitions do not reach it.
					if(sqLiteTable.dosNotExist()) {
						for(Row sys_cacheobjectcolsRow:sys_cacheobjectcolsRows) {
							// Lower-casing the names and types makes the switch below match
							// regardless of case; for example "BIGINT" maps to BIGINT.
							String column_name = sys_cacheobjectcolsRow.getString("column_name").toLowerCase();
							String column_type = sys_cacheobjectcolsRow.getString("column_type").toLowerCase();
							switch (column_type) {
							case "datetime":sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.DATETIME);break;
							case "date":sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.DATE);break;
							case "bigint":sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.BIGINT);break;
							case "int":sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.INT);break;
							// Any type not listed, for example "text", falls through to VARCHAR.
							case "varchar":default:sqLiteTable.addColumn(column_name,SQLiteTable.FieldType.VARCHAR);break;
							}
						}
						// The table is created only after all of its columns have been added.
						sqLiteTable.create();
					}
				}
			}
		}catch (YosException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
     * YOS接口内存监视器初始化.
     * 在内存数据库中汇总存储YOS所有接口的初始化信息
     */
	private void ApiMonitorInit() {
		// Builds one insert statement per API method and per API class, then runs them all in a
		// single batch at the end.
		ArrayList<String> SQLlist = new ArrayList<String>();
		// Scans only the restcontroller package, and only Controller subclasses are taken.
		Reflections reflections = new Reflections("restcontroller");
		Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);  
        for(Class<? extends Controller>clazz : subTypes){
        	// Drops the package prefix, so restcontroller.Foo is stored as "Foo". Method paths in
        	// ApiClean rebuild the prefix from this value.
        	String classname = clazz.getName().replace("restcontroller.", "");
        	String classtitle = "";
        	String classnotes = "";
        	boolean isapiclass = false;
    		// The class-level annotation is optional; without it the title and notes stay empty.
    		if(clazz.isAnnotationPresent(API.class)){
    			API classapi = clazz.getAnnotation(API.class);
    			classtitle = classapi.title();
    			classnotes = classapi.notes();
    		}
            // Only methods declared on the class itself are scanned, so inherited methods are not
            // included here.
            Method[] methods = clazz.getDeclaredMethods();
            for(Method method : methods){  
                if(method.isAnnotationPresent(API.class)){
                	boolean iscacheing = method.isAnnotationPresent(CACHEING.class);
                	// Methods without CACHEING get a cache life of 0.
                	int cacheinglife = iscacheing ? method.getAnnotation(CACHEING.class).life() : 0;
                	boolean iscacheingclean = method.isAnnotationPresent(CACHEING_CLEAN.class);
                	// Collects the APIs whose cache this method clears. Entries come from five
                	// sources: named methods, API version classes, whole API classes, table names
                	// and system apps. The same API can be added more than once.
                	JSONArray cacheingcleanArray = new JSONArray();
        			if(iscacheingclean) {
        				CACHEING_CLEAN cacheing_clean = method.getAnnotation(CACHEING_CLEAN.class);
        				cm[] cms = cacheing_clean.cms();
        				for(cm cm:cms) {
        					String[] mds = cm.method();
        					for(String md:mds) {
        						try {
    								// getMethod finds only a public method with no parameters; any
    								// other name throws, and the exception is printed and that
    								// entry skipped.
    								Method m = cm.clazz().getMethod(md);
    								if(m.isAnnotationPresent(API.class)) {
    									API a = m.getAnnotation(API.class);
            							// The ordered JSONObject keeps the keys in insertion order
            							// in the stored JSON.
            							JSONObject cacheingcleanObject = new JSONObject(true);
            							cacheingcleanObject.put("classname", cm.clazz().getName().replace("restcontroller.", ""));
                						cacheingcleanObject.put("method", m.getName());
                						cacheingcleanObject.put("title", a.title());
                						cacheingcleanObject.put("notes", a.notes());
                						cacheingcleanArray.add(cacheingcleanObject);
    								}
                				}catch (Exception e) {
               						e.printStackTrace();
               					}
        					}
        				}
        				Class[] apiversionclasses = cacheing_clean.apiversions();
        				for(Class apiversionclass:apiversionclasses) {
        					try {
								// A version class that is not registered returns null and adds
								// nothing.
								YOSAPI yosapi = YOSAPI.getApi(apiversionclass);
								if(yosapi != null) {
									Method m = yosapi.getMethod();
        							API a = yosapi.getMethod().getAnnotation(API.class);
        							JSONObject cacheingcleanObject = new JSONObject(true);
        							cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
            						cacheingcleanObject.put("method", m.getName());
            						cacheingcleanObject.put("title", a.title());
            						cacheingcleanObject.put("notes", a.notes());
        							cacheingcleanObject.put("id", yosapi.getId());
        							cacheingcleanObject.put("version", yosapi.getVersion());
        							cacheingcleanArray.add(cacheingcleanObject);
    							}
       						} catch (YosException e) {
       							e.printStackTrace();
   							}
        				}
        				Class[] apiClasses = cacheing_clean.apiClass();
        				for(Class apiClass:apiClasses) {
        					try {
    							Method[] methods1 = apiClass.getMethods();
    							for(Method method1:methods1) {
    								// Only methods that carry both API and CACHEING count, because
    								// only cached methods have something to clear.
    								if(method1.isAnnotationPresent(API.class) && method1.isAnnotationPresent(CACHEING.class)) {
    									YOSAPI yosapi = YOSAPI.getApi(method1.getAnnotation(API.class).apiversion());
    									if(yosapi != null) {
        									API a = yosapi.getMethod().getAnnotation(API.class);
        									JSONObject cacheingcleanObject = new JSONObject(true);
        									cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
            								// The method name comes from the scanned method, while
            								// the class name, id and version come from the
            								// registry entry for its apiversion.
            								cacheingcleanObject.put("method", method1.getName());
            								cacheingcleanObject.put("title", a.title());
            								cacheingcleanObject.put("notes", a.notes());
        									cacheingcleanObject.put("id", yosapi.getId());
        									cacheingcleanObject.put("version", yosapi.getVersion());
        									cacheingcleanArray.add(cacheingcleanObject);
        								}
    								}
    							}
    						} catch (YosException e) {
    							e.printStackTrace();
    						}
        				}
        				String[] tablenames = cacheing_clean.tablename();
        				for(String tablename:tablenames) {
        					try {
        						DBConnect dbConnect = new DBConnect();
        						// Finds every API used by any app that owns the table, by joining
        						// the object-to-app and API-to-app tables; DISTINCT removes
        						// duplicate pairs.
        						Rows rows = dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_objectapps t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.table_name='"+tablename+"'");
        						for(Row row:rows) {
        							YOSAPI yosapi = YOSAPI.getApi(row.getLong("apiid"),row.getInteger("apiversion"));
        							if(yosapi != null) {
        								Method m = yosapi.getMethod();
            							API a = yosapi.getMethod().getAnnotation(API.class);
            							JSONObject cacheingcleanObject = new JSONObject(true);
            							cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                						cacheingcleanObject.put("method", m.getName());
                						cacheingcleanObject.put("title", a.title());
                						cacheingcleanObject.put("notes", a.notes());
            							cacheingcleanObject.put("id", yosapi.getId());
            							cacheingcleanObject.put("version", yosapi.getVersion());
            							cacheingcleanArray.add(cacheingcleanObject);
        							}
        						}
							} catch (YosException e) {
								e.printStackTrace();
							}
        				}
        				String[] systemapps = cacheing_clean.systemapp();
        				for(String systemapp:systemapps) {
        					try {
        						DBConnect dbConnect = new DBConnect();
        						// Same lookup as for table names, but keyed by the system app
        						// name.
        						Rows rows = dbConnect.runSqlQuery("select distinct t2.apiid,t2.apiversion from sys_systemapp t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.systemapp='"+systemapp+"'");
        						for(Row row:rows) {
        							YOSAPI yosapi = YOSAPI.getApi(row.getLong("apiid"),row.getInteger("apiversion"));
        							if(yosapi != null) {
        								Method m = yosapi.getMethod();
            							API a = yosapi.getMethod().getAnnotation(API.class);
            							JSONObject cacheingcleanObject = new JSONObject(true);
            							cacheingcleanObject.put("classname", yosapi.getClazz().getName().replace("restcontroller.", ""));
                						cacheingcleanObject.put("method", m.getName());
                						cacheingcleanObject.put("title", a.title());
                						cacheingcleanObject.put("notes", a.notes());
            							cacheingcleanObject.put("id", yosapi.getId());
            							cacheingcleanObject.put("version", yosapi.getVersion());
            							cacheingcleanArray.add(cacheingcleanObject);
        							}
        						}
							} catch (YosException e) {
								e.printStackTrace();
							}
        				}
        			}
        			API methdapi = method.getAnnotation(API.class);
        			Class apiversionClass = methdapi.apiversion();
        			String apiversion = apiversionClass.getName().toLowerCase();
        			int deprecated = (methdapi.deprecated()) ? 1 : 0;
        			// Only version classes named in the r$id…$v form yield an apiid and a version;
        			// all other methods store empty strings for both.
        			if(apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
        				// The version comes from the simple class name with every "v" removed; for
        				// example "v2" gives 2.
        				int version = Integer.parseInt(apiversionClass.getSimpleName().replace("v", ""));
        				// For example "restcontroller.r$id1001$v2" loses its prefix to give
        				// "1001$v2", then loses "$v2" to give apiid 1001.
        				long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id","").replace("$v"+version,""));
        				// Single quotes in the title, notes and clean list are doubled so each
        				// stays inside its SQL string literal; for example "it's" is written as
        				// "it''s".
        				SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) values ('"+classname+"','"+method.getName()+"','"+methdapi.title().replace("'","''")+"','"+methdapi.notes().replace("'","''")+"','"+cacheinglife+"','"+(iscacheing?1:0)+"','"+(iscacheingclean?1:0)+"','"+cacheingcleanArray.toJSONString().replace("'","''")+"','"+methdapi.intervaltime()+"','"+(methdapi.accesstoken() ? "1" : "0")+"','"+apiid+"','"+version+"',"+deprecated+");");
        			}else {
        				SQLlist.add("insert into apimethod(classname,method,title,notes,cacheinglife,iscacheing,iscacheingclean,cleandatas,intervaltime,accesstoken,apiid,apiversion,deprecated) values ('"+classname+"','"+method.getName()+"','"+methdapi.title().replace("'","''")+"','"+methdapi.notes().replace("'","''")+"','"+cacheinglife+"','"+(iscacheing?1:0)+"','"+(iscacheingclean?1:0)+"','"+cacheingcleanArray.toJSONString().replace("'","''")+"','"+methdapi.intervaltime()+"','"+(methdapi.accesstoken() ? "1" : "0")+"','','',"+deprecated+");");
        			}
        			// Marks the class as having at least one API method, so it gets an apiclass
        			// row below.
        			isapiclass = true;
                }            
            }
            if(isapiclass == true) {
    			SQLlist.add("insert into apiclass(classname,title,notes) values ('"+classname+"','"+classtitle.replace("'","''")+"','"+classnotes.replace("'","''")+"' );");
    		}
        }
        // All inserts are sent in one batch after the scan has finished.
        SQLiteMemory.runSqlUpdate(SQLlist);
	}
	
    /**
     * api清理.
     * 删除已不存在的APIid及classname+method对应的配置数据
     */
	public void ApiClean(){
		try {
			Rows apimethodRows = SQLiteMemory.runSqlQuery("select classname,method,apiid,apiversion from apimethod");
			ArrayList<String> methodpathList = new ArrayList<String>();
			for(Row apimethodRow:apimethodRows) {
				// Rebuilds the full path stored in sys_listsortscheme; for example class "Foo" and
				// method "bar" give "restcontroller.Foo.bar".
				methodpathList.add("restcontroller."+apimethodRow.getString("classname")+"."+apimethodRow.getString("method"));
			}
			// Methods outside the r$id naming pattern add empty-string ids to this list.
			ArrayList<String> apiidList = apimethodRows.toArrayList("apiid");
			//清除sys_listsortscheme
			ArrayList<String> sqlist = new ArrayList<String>();
			DBConnect dbConnect = new DBConnect();
			Rows sys_listsortschemeRows = dbConnect.runSqlQuery("select * from sys_listsortscheme");
			for(Row sys_listsortschemeRow:sys_listsortschemeRows) {
				long sys_listsortschemeid = sys_listsortschemeRow.getLong("sys_listsortschemeid");
				String methodpath = sys_listsortschemeRow.getString("methodpath");
				String apiid = sys_listsortschemeRow.getString("apiid");
				// A sort scheme is kept if either its method path or its apiid still exists; it is
				// deleted only when both are gone.
				if(!methodpathList.contains(methodpath) && !apiidList.contains(apiid)) {
					sqlist.add("delete from sys_listsortscheme where sys_listsortschemeid="+sys_listsortschemeid);
				}
			}
			//清除sys_apiapps
			Rows sys_apiappsRows = dbConnect.runSqlQuery("select * from sys_apiapps");
			for(Row sys_apiappsRow:sys_apiappsRows) {
				long sys_apiappsid = sys_apiappsRow.getLong("sys_apiappsid");
				String apiid = sys_apiappsRow.getString("apiid");
				if(!apiidList.contains(apiid)) {
					sqlist.add("delete from sys_apiapps where sys_apiappsid="+sys_apiappsid);
				}
			}
			//清除sys_apidoc
			Rows sys_apidocRows = dbConnect.runSqlQuery("select * from sys_apidoc");
			for(Row sys_apidocRow:sys_apidocRows) {
				long sys_apidocid = sys_apidocRow.getLong("sys_apidocid");
				String apiid = sys_apidocRow.getString("apiid");
				if(!apiidList.contains(apiid)) {
					sqlist.add("delete from sys_apidoc where sys_apidocid="+sys_apidocid);
				}
			}
			// Placed after the scheme deletes so that detail rows left without a parent by those
			// deletes are also removed.
			sqlist.add("delete from sys_listsortschememx where not exists (select *from sys_listsortscheme where sys_listsortscheme.sys_listsortschemeid=sys_listsortschememx.sys_listsortschemeid)");
			// All deletes run in one batch; a YosException anywhere above prints and deletes
			// nothing.
			dbConnect.runSqlUpdate(sqlist);
		}catch (YosException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stops the maintenance scheduler so that no further runs are started.
	 */
	@Override
	public void destroy() {
		//停止定时任务维护
		if (service != null) {
			service.shutdown();
		}
	}

	/**
	 * Left empty because all startup work is done in init.
	 */
	@Override
	public void contextInitialized(ServletContextEvent servletContextEvent) {
		
	}
	/**
	 * Sends only a shutdown notice; a failure is printed and does not block shutdown.
	 */
	@Override
	public void contextDestroyed(ServletContextEvent servletContextEvent) {
		try {
			MessageMonitoringStation.send("正在关闭！");
	    }catch (Exception e) {
	        e.printStackTrace();
	    }
	}

}
