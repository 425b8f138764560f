select t1.sys_objectappsid,t1.table_name,t1.systemappid,t2.systemapp,t2.systemappname,t3.systemmodulename,t4.systemclientname,t5.systemname
from sys_objectapps t1
inner join sys_systemapp t2 on t1.systemappid=t2.systemappid
left join sys_systemmodule t3 on t2.systemmoduleid=t3.systemmoduleid
left join sys_systemclient t4 on t3.systemclientid=t4.systemclientid
left join sys_system t5 on t4.systemid=t5.systemid
where t1.table_name=$table_name$
