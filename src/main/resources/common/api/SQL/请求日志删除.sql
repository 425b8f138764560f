delete from sys_userrequestlog where usersiteid=$usersiteid$ and `date`=curdate()
