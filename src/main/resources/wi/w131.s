# war 131: normal=required members, enemy count, war exp
normal=1,2,30
# r=col,row,facing for party slots 0..5
r=6,11,0,6,12,0,5,11,0,5,12,0,4,11,0,4,12,0
r1=0
# e<n>=id,name,sprite,col,row,facing,14 stats,8 skills,8 levels,8 unused,exp
e1=52,山贼头目,30,11,11,1,1,14,3,30,0,0,0,0,0,0,0,0,0,0,-11,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,10
e2=53,飞贼,30,11,12,1,1,14,3,30,0,0,0,0,0,0,0,0,0,0,-12,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,10
