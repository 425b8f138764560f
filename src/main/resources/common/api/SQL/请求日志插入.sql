insert into sys_userrequestlog(userrequestlogid,usersiteid,userid,siteid,ip,useragent,`date`,requesttimes,lastrequestdate)
values($userrequestlogid$,$usersiteid$,$userid$,$siteid$,$ip$,$useragent$,curdate(),1,now())
