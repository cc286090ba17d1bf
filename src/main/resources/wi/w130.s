# war 130: normal=required members, enemy count, war exp
normal=0,2,20
# r=col,row,facing for party slots 0..5
r=6,10,0,7,9,0,7,11,0,5,9,0,5,10,0,5,11,0
# e<n>=id,name,sprite,col,row,facing,14 stats,8 skills,8 levels,8 unused,exp
e1=50,山贼甲,30,11,9,1,1,16,4,30,0,0,0,0,0,0,0,0,0,0,-11,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,10
e2=51,山贼乙,30,11,11,1,1,16,4,30,0,0,0,0,0,0,0,0,0,0,-11,0,0,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,10
