/*
 * Registers each API-annotated method of the Controller subclasses under the restcontroller
 * package as one YOSAPI and runs requests against it. initialize scans the package and files every
 * registered method in three static maps: by "class#method", by id and version parsed from its
 * apiversion class name, and by that apiversion class. Rows in sys_api then override the request
 * interval of the interfaces they name. action first calls request_validate for the token,
 * session, debug and interval checks, then reads the response cache. If nothing is cached, it
 * builds the controller reflectively from the request JSON, invokes the method, and exports or
 * caches the result. Its finally block starts background threads that clear dependent caches,
 * count user activity and write request logs, all sharing static maps across every instance.
 */
package common.api;

import beans.parameter.Parameter;
import beans.socket.Socket;
import beans.systemapp.SystemApp;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import common.BaseClass;
import common.Controller;
import common.ReturnObject_Err;
import common.YosException;
import common.annotation.API;
import common.annotation.CACHEING;
import common.annotation.CACHEING_CLEAN;
import common.annotation.cm;
import common.data.InsertSQL;
import common.data.Row;
import common.data.Rows;
import common.data.SQLFactory;
import common.data.UpdateSQL;
import common.data.db.DBConnect;
import common.data.db.DataPool;
import common.data.db.SQLLog;
import common.data.db.SQLiteMemory;
import common.data.db.SQLiteTable;
import common.data.db.SQLiteTableData;
import common.parameter.License;
import common.parameter.parameter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.reflections.Reflections;

import restcontroller.ClientUserInfo;

import utility.tools.MessageMonitoringStation;
import utility.tools.WebRequest;

/**
 * 此类用来执行具体的接口功能
 */
public class YOSAPI extends BaseClass {

    /**
     * The controller class that action instantiates through its single-JSONObject constructor; its
     * getName() also forms the "class#method" registry key.
     */
    public Class getClazz() {
        return clazz;
    }

    public void setClazz(Class clazz) {
        this.clazz = clazz;
    }

    /**
     * Set once during initialize and read by action, the cache-clean thread and the log threads.
     */
    private Class clazz;

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    /**
     * The annotated method, invoked with no arguments, whose return value is cast to String; it is
     * also the key of the per-method map in parameter.APIIntervaltimeCheck.
     */
    protected Method method;

    public API getApi() {
        return api;
    }

    public long getId(){return id;}
    public void setId(long id){this.id=id;}
    /**
     * Parsed from the apiversion class name in initialize; it stays 0 when the name does not match
     * the restcontroller.R$id...$v... pattern, and saveRequestLog then skips the sys_apiapps link.
     */
    private long id;

    public int getVersion(){return version;}
    public void setVersion(int version){this.version=version;}
    /**
     * The number after the "v" of the apiversion class's simple name, e.g. 2 for R$id600000$v2; 0
     * when the name does not match.
     */
    private int version;

    public void setApi(API api) {
        this.api = api;
    }

    /**
     * Also used as the key of apiintervaltimeMap, so interval overrides follow the annotation
     * instance, not the id.
     */
    private API api;
    public CACHEING getCacheing() {
        return cacheing;
    }

    public void setCacheing(CACHEING cacheing) {
        this.cacheing = cacheing;
    }

    public boolean isCacheing(){
        return isCacheing;
    }
    /**
     * Only initialize sets the annotation and the flag together; calling setCacheing by itself
     * leaves isCacheing false.
     */
    private CACHEING cacheing= null;
    /**
     * When true, action reads and writes DataPool and request_validate skips interval limiting.
     */
    private boolean isCacheing =false;

    public boolean isCacheing_Clean(){
        return isCacheing_clean;
    }
    public CACHEING_CLEAN getCacheing_clean() {
        return cacheing_clean;
    }

    public void setCacheing_clean(CACHEING_CLEAN cacheing_clean) {
        this.cacheing_clean = cacheing_clean;
    }
    /**
     * As with caching, only initialize sets this flag; setCacheing_clean by itself does not change
     * it.
     */
    private CACHEING_CLEAN cacheing_clean= null;
    /**
     * When true, cacheingclean starts its removal thread after every request that passed
     * validation.
     */
    private boolean isCacheing_clean =false;

    /**
     * Static per-interface interval overrides in milliseconds, filled from sys_api during
     * initialize and by setApiIntervaltime; it takes precedence over API.intervaltime().
     */
    private static HashMap<API,Long> apiintervaltimeMap=new HashMap<>();
    /**
     * 此方法用来动态设置接口的请求间隔时间
     */
    public static void setApiIntervaltime(long apiid,int apiversion,long intervaltime)throws YosException{
        // getApi throws YosException for an unknown id or version, so no entry is stored; an
        // apiversion of 0 or less selects the highest registered version.
        apiintervaltimeMap.put(YOSAPI.getApi(apiid,apiversion).getApi(),intervaltime);
    }
    /**
     * 此方法用来获取接口的请求间隔时间，用于限制频繁请求；值为-1时取1000毫秒
     */
    public long getApiIntervaltime(){
        // An override wins over the annotation value. Example: annotation -1 with no override
        // gives 1000 ms; an override of 0 gives 0, which request_validate treats as no limit.
        long intervaltime= apiintervaltimeMap.getOrDefault(getApi(),getApi().intervaltime());
        return intervaltime==-1?1000:intervaltime;
    }

    /**
     * Looks up by the key initialize builds, so className must be the fully qualified getName()
     * form, e.g. "restcontroller.X#m".
     */
    public static YOSAPI getApi(String className, String methodName) throws YosException {
       initialize();

        // The same "className#methodName" format as in initialize; overloaded methods share one
        // key.
        String cmkey = new StringBuffer(className).append("#").append(methodName).toString();
        if(!yosApiNameMap.containsKey(cmkey)){
            throw new YosException("找不到" + className + "的" + methodName + "接口");
        }
       return yosApiNameMap.get(cmkey);
    }

    /**
     * 根据接口版本类取接口信息
     * @param apiversionclass 类似@API(apiversion =R$id600000$v2.apiversionClass)
     */
    public static YOSAPI getApi(Class apiversionclass)throws YosException{
        // Trace for restcontroller.R$id600000$v2: the lowercased name is
        // "restcontroller.r$id600000$v2" and the simple name "v2" gives version 2. Removing the
        // prefix leaves "600000$v2", and removing "$v2" leaves id 600000. Classes that do not
        // match return null instead of throwing.
        String apiversion = apiversionclass.getName().toLowerCase();
        if (apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
            // The simple name must be "v" followed by digits; anything else makes parseInt throw
            // NumberFormatException.
            int version=Integer.parseInt(apiversionclass.getSimpleName().replace("v",""));//去掉前缀v取版本号
            long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id","").replace("$v" + version,""));//从R$id600000$v2中取编号
            return getApi(apiid,version);
        }
        return null;
    }

    /**
     * apiversion大于0时取指定版本，否则取最大版本号
     */
    public static YOSAPI getApi(long apiid,int apiversion) throws YosException {
        // Triggers the one-time scan on first use, so callers never need to call initialize
        // beforehand.
        initialize();
        if(!yosApiIDMap.containsKey(apiid)){
            throw new YosException("找不到ID为"+apiid+"的接口");
        }

        HashMap<Integer, YOSAPI> map= yosApiIDMap.get(apiid);
        // Example: registered versions {1, 3}. apiversion 3 returns version 3, apiversion 2
        // throws, and apiversion 0 or -1 falls to the else branch and returns version 3.
        if(apiversion>0) {
            if(!map.containsKey(apiversion)){
                throw new YosException("找不到ID为"+apiid+"version为"+apiversion+"的接口");
            }
            return map.get(apiversion);
        }else{
            // Versions come from parsed digits and are never negative, so starting at 0 finds the
            // largest key.
            int maxVersion=0;
            for(int version:map.keySet()){
                if(version>maxVersion) maxVersion=version;
            }
            // A map created by initialize is never empty, so this throws only when its one key is
            // not above 0 and is also not 0 itself.
            if(!map.containsKey(maxVersion)){
                throw new YosException("找不到ID为"+apiid+"version为"+maxVersion+"的接口");
            }
            return map.get(maxVersion);
        }
    }

    /**
     * The whole scan runs under the class lock, so concurrent first requests wait for one complete
     * registration; every later call still takes the lock but only checks isinit.
     */
    public static void initialize() {
        synchronized (YOSAPI.class) {//避免首次请求的并发冲突
            if (!isinit) {
                //取restcontroller包里所有Controller子类
                Reflections reflections = new Reflections("restcontroller");
                // Reflections matches by package prefix, so subpackages of restcontroller are
                // included.
                Set<Class<? extends Controller>> subTypes = reflections.getSubTypesOf(Controller.class);
                for (Class<? extends Controller> clazz : subTypes) {
                    // getDeclaredMethods lists only methods declared by this class itself, of any
                    // visibility, so an annotated method inherited from a parent is registered
                    // only under the parent's name.
                    Method[] methods = clazz.getDeclaredMethods();
                    for (Method method : methods) {
                        if (method.isAnnotationPresent(API.class)) {
                            API api = method.getAnnotation(API.class);

                            YOSAPI yosapi = new YOSAPI();
                            yosapi.setClazz(clazz);
                            yosapi.setMethod(method);
                            yosapi.setApi(api);
                            if (method.isAnnotationPresent(CACHEING.class)) {
                                yosapi.setCacheing(method.getAnnotation(CACHEING.class));
                                yosapi.isCacheing = true;
                            }
                            if (method.isAnnotationPresent(CACHEING_CLEAN.class)) {
                                yosapi.setCacheing_clean(method.getAnnotation(CACHEING_CLEAN.class));
                                yosapi.isCacheing_clean = true;
                            }
                            // Same parsing as getApi(Class). Interfaces whose apiversion class
                            // does not match are reachable only through the "class#method" key,
                            // with id and version left at 0.
                            String apiversion = api.apiversion().getName().toLowerCase();
                            if (apiversion.startsWith("restcontroller.r$id") && apiversion.contains("$v")) {
                                int version=Integer.parseInt(api.apiversion().getSimpleName().replace("v",""));//去掉前缀v取版本号
                                long apiid = Long.parseLong(apiversion.replace("restcontroller.r$id","").replace("$v" + version,""));//从R$id600000$v2中取编号
                                HashMap<Integer, YOSAPI> idapimap;
                                if(yosApiIDMap.containsKey(apiid)){
                                    idapimap=yosApiIDMap.get(apiid);
                                }else{
                                    idapimap =new HashMap<>();
                                }
                                yosapi.setId(apiid);
                                yosapi.setVersion(version);
                                // Two methods naming the same apiversion class overwrite each
                                // other here and in yosApiVersionsMap; which one remains depends
                                // on the iteration order of the scanned set.
                                idapimap.put(version,yosapi);
                                yosApiIDMap.put(apiid,idapimap);
                                yosApiVersionsMap.put(api.apiversion(),yosapi);
                            }
                            //类名#方法名
                            String cmkey = new StringBuffer(clazz.getName()).append("#").append(method.getName()).toString();
                            // Overloads of one method name in a class collapse into a single
                            // entry, and the last one iterated wins.
                            yosApiNameMap.put(cmkey, yosapi);
                        }
                    }

                }
                // Set before sys_api is read because the loop below calls getApi, which calls
                // initialize again. The lock is reentrant for this thread, so the flag makes that
                // inner call return at once instead of rescanning.
                isinit = true;
                //初始化接口间隔规则
                try{
                    // Reads apiid, apiversion and intervaltime; if the query fails, the stack
                    // trace is printed and the annotation defaults stay in force.
                    Rows rows=new DBConnect().runSqlQuery("select * from sys_api");
                    for(Row row:rows){
                        try{//接口已不存在时跳过该规则
                        // An apiversion of 0 or less in sys_api applies the rule to the newest
                        // version of that id.
                        apiintervaltimeMap.put(getApi(row.getLong("apiid"),row.getInteger("apiversion")).getApi(),row.getLong("intervaltime"));
                        }catch(YosException e){
                            e.printStackTrace();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null to let the request proceed, or a ReturnObject_Err to reject it. The checks run
     * in a fixed order: token, session id, third-party developer flag, debug mode, then interval;
     * the interval check runs last so rejected requests never reserve an interval slot.
     */
    protected Object request_validate(YosRequest request) throws YosException { //校验是否需登陆及是否重复请求
        License.get();

        if (getApi().accesstoken()) { //判断accesstoken是否有效
            // An empty token fails at once. A token missing from memory is looked up in the
            // database by istokeninuserlist, which repopulates tokenlist, usersiteIdList and
            // tokenSessionidlist when it finds it.
            if ("".equals(request.getAccesstoken()) || (!parameter.tokenlist.containsKey(request.getAccesstoken()) && !istokeninuserlist(request))) {
                return new ReturnObject_Err().setErrCode(-1).setErrMsg("登陆状态已过期，请重新登陆！");
            }
            // When system_sessionidcheck is "true" in any letter case, the session id stored for
            // the token must equal the request's session id exactly.
            if(Parameter.get("system_sessionidcheck").equalsIgnoreCase("true")){
                if(!parameter.tokenSessionidlist.containsKey(request.getAccesstoken()) || !parameter.tokenSessionidlist.get(request.getAccesstoken()).equals(request.getRequestsessionid())){
                return new ReturnObject_Err().setErrCode(-1).setErrMsg("身份令牌无效，请重新登陆！");
                }
            }
            // Accounts whose user row has isthirddeveloper set are refused on every
            // token-protected interface.
            if(request.getUserRow().getBoolean("isthirddeveloper")){
                    return new ReturnObject_Err().setErrCode(-1).setErrMsg("账号请求接口调用错误！");
            }
        }

        // Debug requests are refused unless system_runmode_debug is "true" in any letter case.
        if(request.isdebug && !Parameter.get("system_runmode_debug").equalsIgnoreCase("true")){//非调试模式，不允许调试类接口
            return new ReturnObject_Err().setErrMsg("系统非调试模式下，不可执行此操作！");
        }

            // The limit is kept per method and per access-token value. For interfaces without
            // token checks, all callers with the same token value, such as an empty one, share one
            // slot and get the "system busy" text.
            if (!isCacheing()) {//缓存接口不做间隔频繁性判断；间隔时间为0或负数时也不做判断
                long intervaltime = getApiIntervaltime();
                if (intervaltime > 0) {
                    synchronized (YOSAPI.class) {//避免用户并发请求接口
                        Map<String, Long> userintervaltimemap;
                        // Maps each token to the earliest time in milliseconds it may call again.
                        // Example, interval 1000: a call at t=5000 stores 6000 and a call at 5500
                        // is rejected. A call at 6000 passes, since 6000 > 6000 is false, and
                        // stores 7000.
                        if (parameter.APIIntervaltimeCheck.containsKey(method)) {
                            userintervaltimemap = parameter.APIIntervaltimeCheck.get(method);
                            if (userintervaltimemap.containsKey(request.getAccesstoken())) {
                                // A rejected call returns before the put below, so rejections do
                                // not push the next allowed time further out.
                                if (userintervaltimemap.get(request.getAccesstoken()) > Calendar.getInstance().getTimeInMillis()) {
                                    if(getApi().accesstoken()){
                                        return new ReturnObject_Err().setErrMsg("操作太过频繁，请稍后再试！");
                                    }else {
                                        return new ReturnObject_Err().setErrMsg("系统繁忙，请稍后再试！");
                                    }
                                }
                            }
                        } else {
                            userintervaltimemap = new HashMap<>();
                        }
                        // Each accepted call moves this token's window forward by the interval.
                        userintervaltimemap.put(request.getAccesstoken(), Calendar.getInstance().getTimeInMillis() + intervaltime);
                        // Needed for a newly created map; for an existing one it rewrites the same
                        // reference.
                        parameter.APIIntervaltimeCheck.put(method, userintervaltimemap);
                    }
                }
            }

            return null;
    }

    /**
     * Public and static, so one flag covers the whole process; once true, initialize does nothing
     * more.
     */
    public static boolean isinit = false;
    /**
     * "class#method" to interface; this is the map that getApi(String, String) searches.
     */
    protected static HashMap<String, YOSAPI> yosApiNameMap = new HashMap<>();
    /**
     * id to version-number map; it is what the getApi(long, int) version rules and the "id..."
     * form of cache cleaning use.
     */
    public static HashMap<Long, HashMap<Integer, YOSAPI>> yosApiIDMap = new HashMap<>();//ID,versionNumber
    /**
     * apiversion class to interface, used by the "v..." form of cache cleaning.
     */
    protected static HashMap<Class, YOSAPI> yosApiVersionsMap = new HashMap<>();//apiversionclass,YOSAPI

    /**
     * Returns either a ReturnObject_Err or the controller's JSON text parsed by fastjson. After
     * validation passes, the finally block runs for every outcome, including errors and failed
     * exports, so cache cleaning and logging always happen for validated requests.
     */
    public Object action(YosRequest request) throws YosException {
        long starttimes=Calendar.getInstance().getTimeInMillis();
        // Recorded on the request before anything else, so the request carries its target even
        // when validation rejects it.
        request.setClasspath(getClazz().getName());
        request.setMethodname(getMethod().getName());

        Object validateObject = request_validate(request);
        if(validateObject!=null){
            // A rejected request is logged without a controller and as not cached; the cache-clean
            // and user-activity threads are not started because this return comes before the try
            // block.
            saveRequestLog(request,null,false,starttimes);
            return validateObject;
        }

        String result = null;
        Object obj = null;//供后面生成apirequestsqllog使用
        boolean isfromcache =false;//供后面生成apirequestlog使用
        try {
            if (isCacheing()) {
                //取缓存
                if(!((Boolean)request.getContent().getOrDefault("nocache",false))){
                    // A true "nocache" in the content skips only this read; a fresh result is
                    // still written back to the cache below.
                    Object data= DataPool.get(request);
                    if(data!=null){
                        result=data.toString();
                        // Only a non-null cached value counts as a cache hit; otherwise the
                        // controller runs as usual.
                        isfromcache =result!=null;
                    }
                }
            }
            JSONObject requestContent=request.getContent();
            // The content object is changed in place, so the controller, the cache-clean step and
            // the request logs all see the token inside it.
            requestContent.put("accesstoken", request.getAccesstoken());
            if(!isfromcache){//缓存中读取的就不需要生成了
                //构造方法
                boolean isExport = requestContent.getBooleanValue("isExport");
                // An export with a non-empty exportFields asks for page 1 of 1000000 rows so the
                // file holds the whole result in one page; without exportFields the client's
                // paging stands.
                if (isExport && requestContent.containsKey("exportFields")){
                    if(!requestContent.getJSONArray("exportFields").isEmpty()){
                        requestContent.put("pageSize",1000000);
                        requestContent.put("pageNumber",1);
                    }
                }
                // The controller needs a constructor taking only a JSONObject. It must then expose
                // public setYosapi(YOSAPI, YosRequest) and setSorting(), plus
                // setrequestFileItemList(List) when files are attached; a missing one raises
                // NoSuchMethodException, which is mapped to an error below.
                Constructor cla =getClazz().getDeclaredConstructor(JSONObject.class);
                obj = cla.newInstance(requestContent);
                //自动负责设置 YOSAPI对象引用
                obj.getClass().getMethod("setYosapi", YOSAPI.class,YosRequest.class).invoke(obj, this,request);
                //排序信息
                obj.getClass().getMethod("setSorting").invoke(obj);
                //设置文件集合对象
                if(request.getFileItems()!=null) {
                    // Called only when the request holds a file list, so controllers without
                    // uploads never see the call.
                    obj.getClass().getMethod("setrequestFileItemList", List.class).invoke(obj, request.getFileItems());
                }

                //执行方法
                result = (String) getMethod().invoke(obj);
                // Exports are rebuilt only when the controller's JSON has code 1. fastExport
                // chooses the CSV upload over the spreadsheet one, and the file name is the system
                // app name plus the current milliseconds; the returned file rows replace "data".
                // Export results are never cached, while a plain result of a caching interface is
                // stored for CACHEING.life().
                if( isExport && requestContent.containsKey("exportFields") && !requestContent.getJSONArray("exportFields").isEmpty()){//判断是开启了导出
                        try {
                            JSONObject r =JSONObject.parseObject(result);
                            if (r.getIntValue("code") == 1) {
                                JSONArray exportFieldsArray= requestContent.getJSONArray("exportFields");
                                Rows excelRows;
                                if(requestContent.getBooleanValue("fastExport")){
                                    excelRows =((Controller) obj).uploadCSVToObs(SystemApp.getSystemAppName(request.getSystemappId()) + Calendar.getInstance().getTimeInMillis(), exportFieldsArray, r.getJSONArray("data"));
                                }else {
                                    excelRows = ((Controller) obj).uploadEasyExcelToObs(SystemApp.getSystemAppName(request.getSystemappId()) + Calendar.getInstance().getTimeInMillis(),"Sheet1", exportFieldsArray, r.getJSONArray("data"));
                                }
                                r.put("data", excelRows.toJsonArray());
                                result =r.toString();
                            }
                        }catch(Exception e){
                            // An export failure returns its own error at once; the finally block
                            // still runs, and nothing is cached.
                            e.printStackTrace();
                            ReturnObject_Err returnObject_err = new ReturnObject_Err();
                            returnObject_err.setErrMsg("数据导出失败"+ e.getMessage());
                            return returnObject_err;
                        }
                } else if(isCacheing()) {
                    //缓存方法返回值，导出结果不缓存
                    DataPool.put(request,result,getCacheing().life());
                }
            }
        } catch (InstantiationException e) {
            // The reflection failures each map to a fixed message naming the class, and the method
            // where relevant, and are logged; none of them writes sys_requesterrlog.
            logger.error(e.getMessage(), e);
            return new ReturnObject_Err().setErrMsg("类" + getClazz().getName() + "实例化异常");
        } catch (IllegalAccessException e) {
            logger.error(e.getMessage(), e);
            return new ReturnObject_Err().setErrMsg("类" + getClazz().getName() + "安全权限异常，可能该类为非public类");
        } catch (NoSuchMethodException e) {
            logger.error(e.getMessage(), e);
            return new ReturnObject_Err().setErrMsg("找不到指定的类" + getClazz().getName() + "的" + getMethod().getName() + "方法");
        } catch (IllegalArgumentException e) {
            logger.error(e.getMessage(), e);
            return new ReturnObject_Err().setErrMsg("类" + getClazz().getName() + "的" + getMethod().getName() + "方法参数不合法");
        } catch (InvocationTargetException e) {
            // The controller method itself threw; the real exception is its target exception.
            logger.error(e.getMessage(), e);
            Throwable targetException = e.getTargetException();
            ReturnObject_Err returnObject_err=new ReturnObject_Err();
            // A YosException with consolelog false is an expected business error; only its message
            // is returned, with no error-log row and no alert.
            if(targetException instanceof YosException && !((YosException)targetException).consolelog){
                returnObject_err.setErrMsg(targetException.getMessage() + "");
                return returnObject_err;
            }
            // An optimistic-lock failure is recognised only by its exact message, ignoring case,
            // and becomes a "data was updated, reload" message.
            if ("DataVersion conflict".equalsIgnoreCase(targetException.getMessage() + "")) {
                returnObject_err.setErrMsg("数据已更新，请获取最新数据后再重试！");
                return returnObject_err;
            } else {
                targetException.printStackTrace();
                try {
                    // Anonymous requests have no user row, so they log userid 0 and an empty
                    // siteid.
                    Row row =request.getUserRow();
                    long userid=0L;
                    String siteid="";
                    if(row!=null){
                        userid=row.getLong("userid");
                        siteid=row.getString("siteid");
                    }
                    // Every unexpected controller exception writes one sys_requesterrlog row with
                    // the message, stack trace and request content.
                    InsertSQL insertSQL=SQLFactory.createInsertSQL(dbConnect,"sys_requesterrlog");
                    insertSQL.setValue("apiid",getId());
                    insertSQL.setValue("title",getApi().title());
                    insertSQL.setValue("classname",getClazz().getName());
                    insertSQL.setValue("method",getMethod().getName());
                    insertSQL.setValue("message", targetException.getMessage()+" ");
                    insertSQL.setValue("stacktrace",JSON.toJSON(targetException.getStackTrace()));
                    insertSQL.setValue("request",request.getContent());
                    insertSQL.setValue("userid",userid);
                    insertSQL.setValue("siteid",siteid);
                    insertSQL.setValue("systemappid",request.getSystemappId());
                    insertSQL.setDateValue("createdate");
                    // The alert logic sits in finally so an alert is still considered even if the
                    // log insert fails.
                    try {
                        insertSQL.insert();
                    } finally {
                        // errloglist and hour are static and shared by every request thread, so
                        // both are used only under this lock.
                        synchronized (errloglist) {
                        //异常发送预警消息，同一位置每小时只发一次
                        if (!errloglist.contains(getId()+targetException.getStackTrace()[0].toString())) {
                            // Alerts are keyed by interface id plus the top stack frame: the same
                            // interface failing at the same line sends one message until the list
                            // is cleared. An empty stack trace makes the lookup throw, which the
                            // outer catch logs.
                            StringBuilder errmsg = new StringBuilder("\n接口请求或执行异常！\n" + "接口名称：" + getApi().title() + "\n接口ID：" + getId() + "\n");
                            if(row!=null) {
                                errmsg.append("操作账号：").append(siteid).append(" ").append(row.getString("name")).append("(").append(userid).append(")").append("\n");
                                errmsg.append("操作位置：").append(row.getString("systemclient")).append(" ").append(SystemApp.getSystemAppName(request.getSystemappId())).append("(").append(request.getSystemappId()).append(")").append("\n");
                            }
                            errmsg.append("异常原因：").append(targetException.getMessage()).append("\n");
                            errmsg.append("异常位置：\n");
                            // Only the first four frames, i = 0 to 3, go into the message.
                            for (int i = 0; i < targetException.getStackTrace().length; i++) {
                                if (i > 3)   break;
                                errmsg.append(targetException.getStackTrace()[i].toString()).append("\n");
                            }
                            errmsg.append("\n相关人员请及时处理！");
                            MessageMonitoringStation.send(errmsg.toString());
                            errloglist.add(getId()+targetException.getStackTrace()[0].toString());
                        }
                        // The list is cleared after the add, when the hour of day differs from the
                        // stored one. So the first alert after a change of hour also loses its own
                        // key, and a repeat of it in the new hour alerts again.
                        if(hour!=Calendar.getInstance().get(Calendar.HOUR_OF_DAY)){
                            errloglist.clear();
                            hour=Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                        }
                        }

                    }
                } catch (Exception ee) {
                    logger.error(ee.getMessage(), ee);
                    ee.printStackTrace();
                }
                // All other exceptions send their raw message back to the caller.
                returnObject_err.setErrMsg(targetException.getMessage());
                return returnObject_err;
            }
        } catch (Exception e) {
            // Any other failure, including a failed cast of the controller's return value to
            // String, ends here with a generic message.
            logger.error(e.getMessage(), e);
            return new ReturnObject_Err().setErrMsg("发生未知异常" + e.getMessage());
        } finally {
            // Starts its own thread, so the response does not wait for cache removal.
            cacheingclean(request);//缓存清理
            createUserRequestLog(request);//用户行为日志存储
            saveRequestLog(request,obj,isfromcache,starttimes);
        }
        // OrderedField keeps the controller's key order in the returned object.
        return JSON.parse(result,Feature.OrderedField);
    }
    /**
     * The hour of day of the last clearing; it starts at 0, so the first alert in any other hour
     * clears the list.
     */
    private static int hour=0;
    /**
     * Keys are the interface id concatenated with the top stack frame's text.
     */
    private static  ArrayList<String> errloglist=new ArrayList<>();
    /**
     * Memoises the sys_apiapps lookup per set of table names for as long as this instance lives,
     * which is the life of the process because the instances sit in static maps. Arrays.asList
     * gives value equality, so equal name arrays hit the same entry.
     */
    private HashMap<List<String>,Rows> dataCleanTableRows=new HashMap<>();
    /**
     * The same per-instance memo, keyed by system app names instead of table names.
     */
    private HashMap<List<String>,Rows> dataCleanAppRows=new HashMap<>();
    /**
     * Removes cache entries for the requester's token and for every user id added through
     * addCacheing_cleanUser. The targets come from five CACHEING_CLEAN attributes, handled in
     * order: cms, apiversions, apiClass, tablename and systemapp.
     */
    private void cacheingclean(YosRequest request){
        if(isCacheing_clean){
            // Any failure in one stage is caught by the outer catch and ends the thread, so later
            // stages are skipped for that request.
            new Thread(){
                @Override
                public void run() {
                    super.run();
                    try{
                        ArrayList<Long>cacheing_cleanUserids= request.getCacheing_cleanUsers();
                        // Each entry gives a class whose name is combined with each listed method
                        // name.
                        cm[] cms =getCacheing_clean().cms();
                        for(cm cm1:cms){
                            String classpath=cm1.clazz().getName();
                            String[] methods=cm1.method();
                            for(String method:methods){
                                DataPool.remove(request.getAccesstoken(),classpath,method);
                                for(Long cacheing_cleanUserid:cacheing_cleanUserids){
                                    DataPool.remove(cacheing_cleanUserid,classpath,method);
                                }
                            }
                        }

                        // Names are read from the lowercased simple name: "v2" selects that one
                        // registered version through yosApiVersionsMap, while "id600000" strips
                        // "id" and clears every registered version of 600000. Classes not found in
                        // the registries are skipped.
                        Class[]apiversions=getCacheing_clean().apiversions();
                        for(Class clazz:apiversions){
                            String clazzSimpleName=clazz.getSimpleName().toLowerCase();
                            // The "v" test comes first, so the "id" branch only sees names that do
                            // not start with "v".
                            if(clazzSimpleName.startsWith("v")){
                                if(yosApiVersionsMap.containsKey(clazz)){
                                    YOSAPI yosapi=yosApiVersionsMap.get(clazz);
                                    String classpath=yosapi.getClazz().getName();
                                    String method=yosapi.getMethod().getName();
                                    DataPool.remove(request.getAccesstoken(),classpath,method);
                                    for(Long cacheing_cleanUserid:cacheing_cleanUserids){
                                        DataPool.remove(cacheing_cleanUserid,classpath,method);
                                    }
                                }
                            }else if(clazzSimpleName.startsWith("id")){
                                // After "id" is removed the rest must be digits, or parseLong
                                // throws and the outer catch ends the thread.
                                long apiid=Long.parseLong(clazzSimpleName.replace("id",""));
                                if(yosApiIDMap.containsKey(apiid)){
                                    HashMap<Integer,YOSAPI>apiversionmap =yosApiIDMap.get(apiid);
                                    for(int version:apiversionmap.keySet()){
                                        YOSAPI yosapi=apiversionmap.get(version);
                                        String classpath=yosapi.getClazz().getName();
                                        String method=yosapi.getMethod().getName();
                                        DataPool.remove(request.getAccesstoken(),classpath,method);
                                        for(Long cacheing_cleanUserid:cacheing_cleanUserids){
                                            DataPool.remove(cacheing_cleanUserid,classpath,method);
                                        }
                                    }
                                }
                            }
                        }

                        // The two-argument remove is given only the class name, without a method
                        // name.
                        Class[]apiClasses=getCacheing_clean().apiClass();
                        for(Class apiClass:apiClasses){
                            DataPool.remove(request.getAccesstoken(),apiClass.getName());
                            for(Long cacheing_cleanUserid:cacheing_cleanUserids){
                                DataPool.remove(cacheing_cleanUserid,apiClass.getName());
                            }
                        }

                        // Finds the interfaces used by the system apps that own these tables,
                        // through sys_objectapps joined to sys_apiapps, then clears each of them.
                        String[]tablenames=getCacheing_clean().tablename();
                        if(tablenames.length>0){
                            Rows tablenameRows=null;
                            // On a memo hit the database is not queried, so links added to
                            // sys_apiapps later are not seen by this instance.
                            if(dataCleanTableRows.containsKey(Arrays.asList(tablenames))){//同样的tablenames值只执行一次
                                tablenameRows=dataCleanTableRows.get(Arrays.asList(tablenames));
                            }else{
                                SQLFactory tablenameapiquery=new SQLFactory("sql:select distinct t2.apiid,t2.apiversion from sys_objectapps t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.table_name in $table_name$");
                                tablenameapiquery.addParameter_in("table_name",tablenames);
                                tablenameRows= tablenameapiquery.runSqlQuery(dbConnect);
                                dataCleanTableRows.put(Arrays.asList(tablenames),tablenameRows);
                            }
                            // Interfaces listed in the database but no longer registered make
                            // getApi throw; that row is skipped with a printed trace and the loop
                            // continues.
                            for(Row tablenameRow:tablenameRows){
                                long apiid=tablenameRow.getLong("apiid");
                                int apiversion=tablenameRow.getInteger("apiversion");
                                try{
                                    YOSAPI yosapi=getApi(apiid,apiversion);
                                    DataPool.remove(request.getAccesstoken(),yosapi.getClazz().getName(),yosapi.method.getName());
                                    for(Long cacheing_cleanUserid:cacheing_cleanUserids){
                                        DataPool.remove(cacheing_cleanUserid,yosapi.getClazz().getName(),yosapi.method.getName());
                                    }
                                }catch (Exception e){e.printStackTrace();}
                                }
                            }



                        //清除相关应用的缓存
                        String[]systemapps=getCacheing_clean().systemapp();
                        // Works like the table-name stage but selects apps by
                        // sys_systemapp.systemapp, and uses its own memo map.
                        if(systemapps.length>0){
                            Rows systemappsRows=null;
                            if(dataCleanAppRows.containsKey(Arrays.asList(systemapps))){//同样的systemapps值只执行一次
                                systemappsRows=dataCleanAppRows.get(Arrays.asList(systemapps));
                            }else{
                                // The names go in through addParameter_in as the $systemapp$ list.
                                SQLFactory systemappquery=new SQLFactory("sql:select distinct t2.apiid,t2.apiversion from sys_systemapp t1 inner join sys_apiapps t2 on t1.systemappid=t2.systemappid where t1.systemapp in $systemapp$");
                                systemappquery.addParameter_in("systemapp",systemapps);
                                systemappsRows = systemappquery.runSqlQuery(dbConnect);
                                dataCleanAppRows.put(Arrays.asList(systemapps),systemappsRows);
                            }
                                for(Row systemappsRow:systemappsRows){
                                    long apiid=systemappsRow.getLong("apiid");
                                    int apiversion=systemappsRow.getInteger("apiversion");
                                    try{
                                        YOSAPI yosapi=getApi(apiid,apiversion);
                                        DataPool.remove(request.getAccesstoken(),yosapi.getClazz().getName(),yosapi.method.getName());
                                        for(Long cacheing_cleanUserid:cacheing_cleanUserids){
                                            DataPool.remove(cacheing_cleanUserid,yosapi.getClazz().getName(),yosapi.method.getName());
                                        }
                                    }catch (Exception e){e.printStackTrace();}
                            }
                        }
                    }catch(Exception e){
                        // Only printed; the request has already been answered.
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }
    /**
     * Date of the last daily purge of the in-memory logs; static, so the purge runs once per day
     * per process.
     */
    private static String day ="";

    /**
     * Writes the logs on a separate thread. When system_api_requestlog is true, it records the
     * request row, the apimethod counters (request count, cache-read count, last run time) and
     * per-SQL rows, plus the daily purge. The sys_apiapps link is written even when request
     * logging is off.
     */
    private void saveRequestLog(YosRequest request,Object obj,boolean isfromcache,long starttime) throws YosException {
        new Thread(){
            @Override
            public void run() {

                try {
            //保存日志
            String datetime =getDateTime_Str();
            long runtime=Calendar.getInstance().getTimeInMillis()-starttime;
            //获取是否开启请求日志记录
            if (Parameter.get("system_api_requestlog").equalsIgnoreCase("true")) {
                        //格式化日志存储
                        String requestlogid=request.getRequestKey() + Calendar.getInstance().getTimeInMillis();
                        //存储请求日志
                        SQLiteTable sqLiteTable=SQLiteTable.getTable("apirequestlog");
                        // The row is written only when the in-memory table exists; requestlogid is
                        // the request key plus the current milliseconds, and it also ties the
                        // per-SQL rows to this request.
                        if(!sqLiteTable.dosNotExist()) {
                        SQLiteTableData sqLiteTableData = sqLiteTable.makeData();
                        sqLiteTableData.set("requestlogid", requestlogid);
                        // Removing the package prefix shortens each stored row.
                        sqLiteTableData.set("classname", getClazz().getName().replace("restcontroller.", ""));//可减少数据存储成本
                        sqLiteTableData.set("method", getMethod().getName());
                        sqLiteTableData.set("createdate", datetime);
                        sqLiteTableData.set("iscacheing", isfromcache ? 1 : 0);
                        sqLiteTableData.set("runtime", runtime);
                        sqLiteTableData.set("request", request.getContent().toString(), true);
                        // usermsg is the cached user row as JSON when the token resolves to one,
                        // and "{}" otherwise.
                        if (parameter.tokenlist.containsKey(request.getAccesstoken())) {
                            if (parameter.usersiteIdList.containsKey(parameter.tokenlist.get(request.getAccesstoken()))) {
                                sqLiteTableData.set("usermsg", parameter.usersiteIdList.get(parameter.tokenlist.get(request.getAccesstoken())).toJsonObject().toJSONString(), true);
                            } else {
                                sqLiteTableData.set("usermsg", "{}");
                            }
                        } else {
                            sqLiteTableData.set("usermsg", "{}");
                        }
                        sqLiteTableData.insert();
                    }
                    //存储API接口日志
                    if(!SQLiteTable.getTable("apimethod").dosNotExist())
                        SQLiteMemory.runSqlUpdate("update apimethod set requesttimes=ifnull(requesttimes,0)+1,lastrequesttime='" + datetime + "',readcachetimes=ifnull(readcachetimes,0)+" + (isfromcache?1:0) + ",requesttimelong_last=" + runtime +" where classname='" + getClazz().getName().replace("restcontroller.", "") + "' and method='" + getMethod().getName() + "'");

                    //存储接口请求的数据库操作记录
                    if (Parameter.get("system_db_sqllog").equalsIgnoreCase("true")&&obj instanceof BaseClass) {
                        // Reached only when system_db_sqllog is true and a controller was built;
                        // obj is null after a cache hit or a rejection, so instanceof is false
                        // there.
                        SQLiteTable apirequestsqllog=SQLiteTable.getTable("apirequestsqllog");
                        if(!apirequestsqllog.dosNotExist()) {
                        ArrayList<SQLLog> sqlLogList = new ArrayList<>();
                        try {
                            // If getSQLLog is missing or fails, the list stays empty and no SQL
                            // rows are written.
                            sqlLogList = (ArrayList<SQLLog>) obj.getClass().getMethod("getSQLLog").invoke(obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        for (SQLLog sqlLog : sqlLogList) {
                            SQLiteTableData sqLiteTableData = apirequestsqllog.makeData();
                            sqLiteTableData.set("requestlogid", requestlogid);
                            sqLiteTableData.set("runtime", sqlLog.getRuntime());
                            sqLiteTableData.set("sql", sqlLog.getSQL(), true);
                            sqLiteTableData.set("success", sqlLog.isSuccess() ? 1 : 0);
                            sqLiteTableData.set("errmsg", sqlLog.getErrmsg(), true);
                            sqLiteTableData.set("createtimeinmillis", Calendar.getInstance().getTimeInMillis());
                            sqLiteTableData.set("numofaffectedrows", sqlLog.getNumofaffectedrows());
                            sqLiteTableData.set("classname",getClazz().getName().replace("restcontroller.",""));//可减少数据存储成本
                            sqLiteTableData.set("method",getMethod().getName());
                            sqLiteTableData.insert();
                        }
                        // The list returned by getSQLLog is emptied after its rows are stored.
                        sqlLogList.clear();
                    }
                    }
                    //清理过期日志
                    if(!day.equals(getDate_Str())){//一天只进来一次
                        // Keeps only the last day: request rows are purged by createdate and SQL
                        // rows by createtimeinmillis, which is compared with the time exactly one
                        // day back.
                        sqLiteTable.deleteData("datetime(createdate) < datetime('now','-1 day','localtime') ");
                        Calendar calendar= Calendar.getInstance();
                        calendar.add(Calendar.DAY_OF_MONTH,-1);
                        SQLiteTable.getTable("apirequestsqllog").deleteData("createtimeinmillis < "+calendar.getTimeInMillis());
                        //存储接口总平均请求时间
                        ArrayList<String> sqlist=new ArrayList<>();
                        // After the purge, each classname/method average over the remaining rows
                        // is written into apimethod.requesttimelong_avg as a whole number.
                        Rows apirequestlogRows= SQLiteMemory.runSqlQuery("select classname,method,round(avg(ifnull(runtime,0))) avgruntime from apirequestlog group by classname,method");
                        for(Row apirequestlogRow:apirequestlogRows){
                            sqlist.add("update apimethod set requesttimelong_avg="+apirequestlogRow.getBigDecimal("avgruntime").longValue()+" where  classname='"+apirequestlogRow.getString("classname")+"' and method='"+apirequestlogRow.getString("method")+"'");
                        }
                        SQLiteMemory.runSqlUpdate(sqlist);
                        day = getDate_Str();
                    }
                }
                //写入应用接口调用关联
                if(request.getSystemappId()>0 && id>0){
                    // Written only when the request names a system app and the interface has a
                    // parsed id. Example key: system app 3, id 600000, version 2 gives
                    // "3-600000-2".
                    String key=request.getSystemappId()+"-"+id+"-"+getVersion();
                    // The first sighting in this process inserts; later ones only refresh
                    // lastrequesttime.
                    if(!sys_apiapps_keyList.contains(key)) {
                    InsertSQL sqlFactory = SQLFactory.createInsertSQL(dbConnect, "sys_apiapps");
                    sqlFactory.setValue("sys_apiappsid", createTableID("sys_apiapps"));
                    sqlFactory.setValue("apiid", id);
                    sqlFactory.setValue("apiversion", getVersion());
                    sqlFactory.setValue("systemappid", request.getSystemappId());
                    sqlFactory.setValue("sequence", 0);
                    sqlFactory.setValue("createflag", 1);
                    sqlFactory.setValue("lastrequesttime",datetime);
                    // The not-exists guard stops a duplicate row when the key list is empty again
                    // after a restart.
                    sqlFactory.setWhere("not exists(select * from sys_apiapps where systemappid='" + request.getSystemappId() + "' and apiid='" + id + "' and apiversion='" + getVersion() + "')");
                    sqlFactory.insert();
                    sys_apiapps_keyList.add(key);
                    }else{
                        // Later requests update lastrequesttime on the row matching app, id and
                        // version.
                        UpdateSQL sqlFactory =SQLFactory.createUpdateSQL(dbConnect,"sys_apiapps");
                        sqlFactory.setValue("lastrequesttime",datetime);
                        sqlFactory.setWhere("apiid",id);
                        sqlFactory.setWhere("apiversion",getVersion());
                        sqlFactory.setWhere("systemappid",request.getSystemappId());
                        sqlFactory.update();
                    }
                }
            } catch (YosException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Synchronised because many log threads read and add keys at the same time.
     */
    private static List<String> sys_apiapps_keyList=Collections.synchronizedList(new ArrayList<>());

    /**
     * usersiteid to the id of today's sys_userrequestlog row; cleared when the day changes.
     */
    private static HashMap<Long,Long> userRequestLogMap= new HashMap<>();//用户请求用户行为日志集合 usersiteid,userrequestlogid
    /**
     * usersiteid to the requests counted since the last database write.
     */
    private static HashMap<Long,Long> userRequestLogcountMap= new HashMap<>();//用户请求用户行为日志集合 usersiteid,quantity
    /**
     * Date string of the day the counters below belong to.
     */
    private static String lastday="";
    /**
     * Today's request total, seeded from the database on the first request of a day and then
     * incremented in memory.
     */
    private static long requestcount_today=0L;
    private static long requestcount_today_lastsend=0L;
    /**
     * The time in milliseconds of the last statistics push, used to space pushes at least 2
     * seconds apart.
     */
    private static long requestcount_today_lastsendtimes=0L;
    private static long requestusercount_today=0L;
    /**
     * Counts only requests whose token is already in tokenlist. A thread is started per request,
     * and the lock on userRequestLogMap makes those threads apply their updates one at a time.
     */
    private void createUserRequestLog(YosRequest request){
        if(parameter.tokenlist.containsKey(request.getAccesstoken())){//已认证的请求才记录用户操作记录
        new Thread(){
            @Override
            public void run() {
                synchronized (userRequestLogMap) {//各请求线程依次更新用户请求统计
                try {
                    // Resolves the user through the in-memory token and user maps; a missing user
                    // row throws NullPointerException here, which is not a YosException.
                    long usersiteid=parameter.tokenlist.get(request.getAccesstoken());
                    Row row=parameter.usersiteIdList.get(usersiteid);
                    long userid=row.getLong("userid");
                    String siteid=row.getString("siteid");
                    String nowday=getDate_Str();
                    // On the first request of a new day, the per-user row ids are dropped and
                    // today's totals are reloaded from the database; the pending counts in
                    // userRequestLogcountMap are kept.
                    if(!lastday.equals(nowday)){
                        lastday = nowday;
                        userRequestLogMap.clear();
                        Rows rows=dbConnect.runSqlQuery("select sum(requesttimes)as requestcount_today,count(distinct userid)requestusercount_today from sys_userrequestlog where `date`= date_format(now(),'%Y-%m-%d')");
                        if(rows.isNotEmpty()){
                            requestcount_today= rows.get(0).getBigDecimal("requestcount_today").longValue();
                            requestusercount_today=rows.get(0).getLong("requestusercount_today");
                        }
                    }
                    //判断是否为该操作员第一次请求
                    if(!userRequestLogMap.containsKey(usersiteid)){
                    // 取数据库跟此账号相关当天的用户日志记录
                    Rows rows=dbConnect.runSqlQuery("select userrequestlogid from sys_userrequestlog where usersiteid='"+usersiteid+"' and date_format(date,'%Y-%m-%d')=date_format(now(),'%Y-%m-%d')");
                    // The first request from this account today in this process reuses today's row
                    // if one exists. Otherwise the named delete and insert statements run as one
                    // batch, using ip and user agent when an HTTP request is present.
                    if(rows.isEmpty()){
                        ArrayList<String> sqllist=new ArrayList<>();
                        long userrequestlogid = createTableID("sys_userrequestlog");
                        SQLFactory deletesql = new SQLFactory(this, "请求日志删除");
                        deletesql.addParameter("usersiteid",usersiteid);
                        sqllist.add(deletesql.getSQL());
                        SQLFactory insertsql = new SQLFactory(this, "请求日志插入");
                        insertsql.addParameter("userrequestlogid",userrequestlogid);
                        insertsql.addParameter("usersiteid",usersiteid);
                        insertsql.addParameter("userid",userid);
                        insertsql.addParameter("siteid",siteid);
                        if(request.getHttpServletRequest()!=null) {
                            insertsql.addParameter("ip", escapeSQL(WebRequest.getRequestIP(request.getHttpServletRequest())));
                            insertsql.addParameter("useragent", escapeSQL(WebRequest.getUserAgent(request.getHttpServletRequest())));
                        }else{
                            insertsql.addParameter("ip", "");
                            insertsql.addParameter("useragent", "");
                        }
                        sqllist.add(insertsql.getSQL());
                        dbConnect.runSqlUpdate(sqllist);
                        userRequestLogMap.put(usersiteid,userrequestlogid);
                    }else{
                        userRequestLogMap.put(usersiteid,rows.get(0).getLong("userrequestlogid"));
                    }
                     // That first request starts the pending count at 1.
                     userRequestLogcountMap.put(usersiteid,1L);
                    }else{//更新请求次数
                        // Writes are batched: counts 2 to 9 stay in memory, and the request that
                        // makes it 10 adds 10 to requesttimes and resets the count to 0. Counts
                        // below ten are not yet in the database.
                        long count=userRequestLogcountMap.get(usersiteid);
                        count++;
                        if(count>9){//拼够10条才更新进去
                            userRequestLogcountMap.put(usersiteid,0L);
                            long userrequestlogid=userRequestLogMap.get(usersiteid);
                          dbConnect.runSqlUpdate("update sys_userrequestlog set lastrequestdate=now(),requesttimes=requesttimes+"+count+" where usersiteid='"+usersiteid+"' and userrequestlogid="+userrequestlogid);
                        }else{
                            userRequestLogcountMap.put(usersiteid,count);
                        }
                    }

                    // Counted for every authenticated request, whether or not its batch was
                    // written.
                    requestcount_today++;
                    long now =Calendar.getInstance().getTimeInMillis();
                    // The push includes the count sent last time, the number of websocket clients
                    // as the online figure, and today's distinct users.
                    if(now-2000>requestcount_today_lastsendtimes){//间隔2秒以上才推送请求统计
                        JSONObject object=new JSONObject();
                        object.put("requestcount_today",requestcount_today);
                        object.put("requestcount_today_lastsend",requestcount_today_lastsend);
                        object.put("onlineusersiteaccount",parameter.websocketClients.size());
                        object.put("requestusercount_today",requestusercount_today);
                        Socket.sendData("requestcount_today",object);
                        requestcount_today_lastsend=requestcount_today;
                        requestcount_today_lastsendtimes=now;
                    }

                } catch (YosException e) {
                    e.printStackTrace();
                }
                }
            }
        }.start();
    }
    }
    /**
     * Rebuilds an in-memory login from the persisted account list, using the session-id query when
     * system_sessionidcheck is "true". It returns false when no row matches. Each matching row is
     * cached under its usersiteid, and the token is mapped to it, so with several rows the last
     * one's usersiteid wins.
     */
    protected boolean istokeninuserlist(YosRequest request)throws YosException{
        DBConnect dbConnect = new DBConnect();
        SQLFactory factory =null;
        // Uses its own DBConnect, not the instance field.
        if(Parameter.get("system_sessionidcheck").equalsIgnoreCase("true")){
            factory= new SQLFactory(this, "持久化账号列表查询_sessionid");
            factory.addParameter("sessionid",request.getRequestsessionid());
        }else{
            factory= new SQLFactory(this, "持久化账号列表查询");
        }
        factory.addParameter("accesstoken",escapeSQL(request.getAccesstoken()));
        Rows rows = dbConnect.runSqlQuery(factory.getSQL());
        if (rows.isEmpty()) {
            return false;
        } else {
            for (Row row : rows) {
                //为每个账号创建信息缓存
                long usersiteid=row.getLong("usersiteid");
                // The login time is the moment of this lookup, not the original login.
                row.put("logintime",dateTimeFormat.format(Calendar.getInstance().getTime()));
                if(request.getHttpServletRequest()!=null) {
                    row.put("ip", WebRequest.getRequestIP(request.getHttpServletRequest()));
                    row.put("useragent", WebRequest.getUserAgent(request.getHttpServletRequest()));
                }else{
                    row.put("ip", "");
                    row.put("useragent", "");
                }
                // ClientUserInfo.setLoginReturn adds its values to the row before it is stored in
                // usersiteIdList.
                row.putAll(ClientUserInfo.setLoginReturn(usersiteid, row));
                    parameter.usersiteIdList.put(usersiteid, row);
                    // From here on, request_validate finds the token in memory and skips the
                    // database.
                    parameter.tokenlist.put(request.getAccesstoken(), usersiteid);
                parameter.tokenSessionidlist.put(request.getAccesstoken(),request.getRequestsessionid());
            }
           return true;
        }
    }

   /**
    * Carries one request through action; most setters return this so they can be chained. Content
    * must be set before action, which reads and writes it directly.
    */
   public static class YosRequest{
        public List<FileItem> getFileItems() {
            return fileItems;
        }

        public YosRequest setFileItems(List<FileItem> fileItems) {
            this.fileItems = fileItems;
            return this;
        }

        /**
         * Null for requests not built from a servlet call; then ip and user agent are logged as
         * empty.
         */
        private HttpServletRequest httpServletRequest=null;
        public JSONObject getContent() {
            return content;
        }
        public YosRequest setContent(JSONObject content) {
            this.content = content;
            return this;
        }
        /**
         * Modified by action, which adds accesstoken and may add paging for exports.
         */
        private JSONObject content=null;
        public boolean isdebug() {
            return isdebug;
        }

        public void setIsdebug(boolean isdebug) {
            this.isdebug = isdebug;
        }

        /**
         * Read by request_validate as a field; it is refused unless debug run mode is on.
         */
        private boolean isdebug=false;


        public String getAccesstoken() {
            return accesstoken;
        }

        public YosRequest setAccesstoken(String accesstoken) {
            this.accesstoken = accesstoken;
            return this;
        }
        /**
         * Keys the interval map, the cache removals and the user lookups; request_validate treats
         * an empty value as not logged in.
         */
        private String accesstoken=null;

       public String getRequestsessionid() {
            return requestsessionid;
        }

        public YosRequest setRequestsessionid(String requestsessionid) {
            this.requestsessionid = requestsessionid;
            return this;
        }
       private String requestsessionid=null;

        public String getRequestKey() {
            return requestKey;
        }

        public YosRequest setRequestKey(String requestKey) {
            this.requestKey = requestKey;
            return this;
        }

        /**
         * Prefix of requestlogid in the in-memory request log.
         */
        private String requestKey = null;

        public HttpServletRequest getHttpServletRequest() {
            return httpServletRequest;
        }

        public YosRequest setHttpServletRequest(HttpServletRequest httpServletRequest) {
            this.httpServletRequest = httpServletRequest;
            return this;
        }

        public String getClasspath() {
            return classpath;
        }

        public void setClasspath(String classpath) {
            this.classpath = classpath;
        }
        private String classpath=null;

        public String getMethodname() {
            return methodname;
        }

        public void setMethodname(String methodname) {
            this.methodname = methodname;
        }
        private String methodname=null;

        public long getUsersiteid(){
            // 0 when the token is unknown.
            return parameter.tokenlist.getOrDefault(getAccesstoken(),0L);
        }
        /**
         * Null when the cached user map holds no row for that usersiteid.
         */
        public Row getUserRow(){return parameter.usersiteIdList.getOrDefault(getUsersiteid(),null);}

        private List<FileItem> fileItems=null;

        public ArrayList<Long> getCacheing_cleanUsers(){
            return cacheing_cleanUsers;
        }
        /**
         * User ids whose cached entries should also be cleared after this request; cacheingclean
         * removes entries for each of them.
         */
        private ArrayList<Long> cacheing_cleanUsers =new ArrayList<>();
        public void addCacheing_cleanUser(Long userid){
            cacheing_cleanUsers.add(userid);
        }
        public long getSystemappId() {
            return systemappid;
        }

        public YosRequest setSystemappId(long systemappid) {
            this.systemappid = systemappid;
            return this;
        }

        /**
         * 0 means no system app, and the sys_apiapps link is then skipped.
         */
        private long systemappid=0;
        public String getLanguageCode() {
            return languagecode;
        }

        public void setLanguageCode(String languagecode) {
            this.languagecode = languagecode;
        }

        /**
         * Defaults to "ZH" unless set.
         */
        private String languagecode="ZH";

    }
}
