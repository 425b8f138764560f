select t1.table_name,t1.table_comment,t1.uniquecolumnname,t1.issystem,t1.status,t1.sequence,t1.createdate,t1.changedate,t2.TABLE_ROWS as table_rows
from sys_object t1
left join information_schema.`TABLES` t2 on t2.TABLE_SCHEMA=$TABLE_SCHEMA$ and t2.TABLE_NAME=t1.table_name
where $where$
