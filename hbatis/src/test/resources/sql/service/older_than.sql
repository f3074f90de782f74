select name from service_user where age > #{age} order by id
