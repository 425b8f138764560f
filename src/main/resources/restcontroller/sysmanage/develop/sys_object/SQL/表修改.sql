update sys_object set table_comment=$table_comment$,sequence=$sequence$,status=(case when status is null then 'C' else status end),changedate=now()
where table_name=$table_name$
