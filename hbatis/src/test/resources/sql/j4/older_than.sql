select name from j4_user where age > #{age} order by id
