insert into sys_object(table_name,table_comment,uniquecolumnname,issystem,status,sequence,createdate,changedate)
values($table_name$,$table_comment$,$uniquecolumnname$,0,'A',$sequence$,now(),now())
