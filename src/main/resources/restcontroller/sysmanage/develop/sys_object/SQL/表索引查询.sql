select t1.INDEX_ID,t1.NAME as name,t1.TYPE as type,t1.N_FIELDS as n_fields
from INFORMATION_SCHEMA.INNODB_INDEXES t1
inner join INFORMATION_SCHEMA.INNODB_TABLES t2 on t1.TABLE_ID=t2.TABLE_ID
where t2.NAME=$table_name$
