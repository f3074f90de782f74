select database() as name, #{n} as n
