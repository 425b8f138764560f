-- YOS 表结构脚本：可重复执行（表不存在时创建，缺少的初始数据补充）
create table if not exists sys_object(
	sys_objectid bigint auto_increment primary key,
	siteid varchar(50) comment '站点ID',
	table_name varchar(100) not null unique comment '表名',
	table_comment varchar(200) comment '表描述',
	uniquecolumnname varchar(100) comment '唯一字段',
	issystem tinyint default 0 comment '是否系统表',
	status varchar(10) comment '状态：A新增 C修改 D删除',
	sequence int default 0 comment '排序',
	createdate datetime,
	changedate datetime
) comment '数据表';
create table if not exists sys_objectcols(
	sys_objectcolsid bigint auto_increment primary key,
	table_name varchar(100) not null comment '表名',
	column_name varchar(100) not null comment '字段名',
	column_title varchar(200) comment '字段标题',
	column_default varchar(200) comment '默认值',
	numeric_precision bigint comment '长度',
	numeric_scale int comment '小数位',
	column_type varchar(50) comment '字段类型',
	column_comment varchar(200) comment '字段描述',
	is_nullable tinyint default 1 comment '可为空',
	status varchar(10) comment '状态：A新增 C修改 D删除',
	savedatalog tinyint default 0 comment '记录数据日志',
	uniqued tinyint default 0 comment '唯一',
	sequence int comment '排序',
	createdate datetime,
	changedate datetime,
	unique(table_name, column_name)
) comment '数据表字段';
create table if not exists sys_system(
	systemid bigint primary key,
	systemname varchar(100)
) comment '系统';
create table if not exists sys_systemclient(
	systemclientid bigint primary key,
	systemid bigint,
	systemclientname varchar(100)
) comment '系统客户端';
create table if not exists sys_systemmodule(
	systemmoduleid bigint primary key,
	systemclientid bigint,
	systemmodulename varchar(100)
) comment '系统模块';
create table if not exists sys_systemapp(
	systemappid bigint primary key,
	systemmoduleid bigint,
	systemapp varchar(100),
	systemappname varchar(100),
	remarks varchar(500)
) comment '系统应用';
create table if not exists sys_objectapps(
	sys_objectappsid bigint primary key,
	table_name varchar(100),
	systemappid bigint
) comment '数据表关联应用';
create table if not exists sys_dataquery_sqltemplet(
	sys_dataquery_sqltempletid bigint primary key,
	templetname varchar(100),
	datakey varchar(50),
	sqlstr text
) comment 'SQL模板';
create table if not exists sys_apiapps(
	sys_apiappsid bigint primary key,
	apiid bigint,
	apiversion int,
	systemappid bigint,
	sequence int,
	createflag tinyint,
	lastrequesttime datetime
) comment '应用调用接口';
create table if not exists sys_apidoc(
	sys_apidocid bigint primary key,
	apiid bigint,
	apiversion int,
	document text
) comment '接口文档';
create table if not exists sys_listsortscheme(
	sys_listsortschemeid bigint primary key,
	apiid bigint,
	apiversion int,
	methodpath varchar(200),
	schemename varchar(100)
) comment '列表排序方案';
create table if not exists sys_listsortschememx(
	sys_listsortschememxid bigint primary key,
	sys_listsortschemeid bigint,
	fieldname varchar(100),
	sorttype varchar(10),
	sequence int
) comment '列表排序方案明细';
create table if not exists sys_cacheobject(
	sys_cacheobjectid bigint auto_increment primary key,
	table_name varchar(100) not null unique,
	table_comment varchar(200)
) comment '缓存数据表';
create table if not exists sys_cacheobjectcols(
	sys_cacheobjectcolsid bigint auto_increment primary key,
	table_name varchar(100) not null,
	column_name varchar(100) not null,
	column_type varchar(50),
	column_comment varchar(200),
	unique(table_name, column_name)
) comment '缓存数据表字段';
create table if not exists sys_api(
	sys_apiid bigint primary key,
	apiid bigint,
	apiversion int,
	intervaltime bigint
) comment '接口请求间隔';
create table if not exists sys_parameter(
	sys_parameterid bigint auto_increment primary key,
	parameter varchar(100) not null unique,
	value varchar(500),
	remarks varchar(200)
) comment '系统参数';
create table if not exists sys_users(
	userid bigint primary key,
	name varchar(50),
	departmentid bigint,
	isthirddeveloper tinyint default 0
) comment '用户';
create table if not exists sys_useraccesstoken(
	sys_useraccesstokenid bigint primary key,
	accesstoken varchar(100),
	sessionid varchar(100),
	usersiteid bigint,
	userid bigint,
	siteid varchar(50),
	systemclient varchar(50),
	createdate datetime
) comment '持久化登录账号';
create table if not exists sys_userrequestlog(
	userrequestlogid bigint primary key,
	usersiteid bigint,
	userid bigint,
	siteid varchar(50),
	ip varchar(100),
	useragent varchar(500),
	`date` date,
	requesttimes int,
	lastrequestdate datetime
) comment '用户请求日志';
create table if not exists sys_requesterrlog(
	sys_requesterrlogid bigint primary key,
	apiid bigint,
	title varchar(200),
	classname varchar(200),
	method varchar(100),
	message text,
	stacktrace longtext,
	request longtext,
	userid bigint,
	siteid varchar(50),
	systemappid bigint,
	createdate datetime
) comment '接口异常日志';
create table if not exists sys_datalog(
	datalogid bigint auto_increment primary key,
	type varchar(20),
	table_name varchar(100),
	dataid bigint,
	olddata longtext,
	newdata longtext,
	changeuserid bigint,
	changedate datetime,
	changeby varchar(50)
) comment '数据日志';
insert ignore into sys_parameter(parameter,value,remarks) values
	('system_sessionidcheck','false','校验身份令牌与会话ID'),
	('system_runmode_debug','false','调试模式'),
	('system_api_requestlog','true','记录接口请求日志'),
	('system_db_sqllog','true','记录接口数据库操作');
insert ignore into sys_cacheobject(table_name,table_comment) values
	('apimethod','接口方法'),('apiclass','接口类'),('apirequestlog','接口请求日志'),('apirequestsqllog','接口请求数据库操作日志');
insert ignore into sys_cacheobjectcols(table_name,column_name,column_type,column_comment) values
	('apimethod','classname','varchar','接口类名'),
	('apimethod','method','varchar','接口方法名'),
	('apimethod','title','varchar','接口名称'),
	('apimethod','notes','varchar','接口说明'),
	('apimethod','cacheinglife','int','缓存时长'),
	('apimethod','iscacheing','int','是否缓存'),
	('apimethod','iscacheingclean','int','是否清除缓存'),
	('apimethod','cleandatas','varchar','清除的缓存'),
	('apimethod','intervaltime','bigint','请求间隔'),
	('apimethod','accesstoken','int','是否校验登录'),
	('apimethod','apiid','bigint','接口ID'),
	('apimethod','apiversion','int','接口版本'),
	('apimethod','deprecated','int','是否弃用'),
	('apimethod','requesttimes','bigint','请求次数'),
	('apimethod','lastrequesttime','datetime','最后请求时间'),
	('apimethod','requesttimelong_avg','bigint','平均执行时长'),
	('apiclass','classname','varchar','接口类名'),
	('apiclass','title','varchar','接口类名称'),
	('apiclass','notes','varchar','接口类说明'),
	('apirequestlog','requestlogid','varchar','请求日志ID'),
	('apirequestlog','classname','varchar','接口类名'),
	('apirequestlog','method','varchar','接口方法名'),
	('apirequestlog','createdate','datetime','请求时间'),
	('apirequestlog','iscacheing','int','是否读取缓存'),
	('apirequestlog','request','varchar','请求内容'),
	('apirequestlog','usermsg','varchar','用户信息'),
	('apirequestsqllog','requestlogid','varchar','请求日志ID'),
	('apirequestsqllog','runtime','bigint','执行时长'),
	('apirequestsqllog','sql','varchar','SQL语句'),
	('apirequestsqllog','success','int','是否成功'),
	('apirequestsqllog','errmsg','varchar','错误信息'),
	('apirequestsqllog','createtimeinmillis','bigint','执行时间');
-- 登记sys_object中没有的表（系统表，唯一字段为主键）
insert into sys_objectcols(table_name,column_name,column_title,numeric_precision,numeric_scale,column_type,column_comment,is_nullable,savedatalog,uniqued,sequence,createdate,changedate)
	select TABLE_NAME,COLUMN_NAME,if(COLUMN_COMMENT='',COLUMN_NAME,COLUMN_COMMENT),ifnull(NUMERIC_PRECISION,CHARACTER_MAXIMUM_LENGTH),ifnull(NUMERIC_SCALE,0),DATA_TYPE,COLUMN_COMMENT,IS_NULLABLE='YES',0,COLUMN_KEY in ('PRI','UNI'),ORDINAL_POSITION,now(),now()
	from information_schema.`COLUMNS` c where TABLE_SCHEMA=database() and not exists(select * from sys_object where sys_object.table_name=c.TABLE_NAME);
insert into sys_object(table_name,table_comment,uniquecolumnname,issystem,sequence,createdate,changedate)
	select TABLE_NAME,TABLE_COMMENT,ifnull((select COLUMN_NAME from information_schema.KEY_COLUMN_USAGE k where k.TABLE_SCHEMA=t.TABLE_SCHEMA and k.TABLE_NAME=t.TABLE_NAME and k.CONSTRAINT_NAME='PRIMARY' limit 1),''),1,0,now(),now()
	from information_schema.`TABLES` t where TABLE_SCHEMA=database() and TABLE_TYPE='BASE TABLE' and not exists(select * from sys_object where sys_object.table_name=t.TABLE_NAME);
