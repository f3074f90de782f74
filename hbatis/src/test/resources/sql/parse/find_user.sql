select id, name from ${table}
where 1 = 1
#IF[name != null](
	and name = #{name}
	#IF[ages != null && ages.size() > 1]( and age between #{ages[0]} and #{ages[1]} )
)
order by id
