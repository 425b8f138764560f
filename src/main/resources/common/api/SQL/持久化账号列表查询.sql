select usersiteid,userid,siteid,systemclient from sys_useraccesstoken where accesstoken=$accesstoken$
