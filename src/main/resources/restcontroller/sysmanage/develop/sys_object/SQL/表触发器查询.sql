select TRIGGER_NAME as trigger_name,EVENT_MANIPULATION as event,ACTION_TIMING as timing,ACTION_STATEMENT as statement,CREATED as created
from information_schema.TRIGGERS
where TRIGGER_SCHEMA=$dbname$ and EVENT_OBJECT_TABLE=$table_name$
