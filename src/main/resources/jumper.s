# m<map>=count, then per jumper x,y,map,col,row,facing (map 0: and the scene name)
m0=3,10,3,13,2,8,0,清水镇,0,0,0,10,8,2,云海之巅,19,0,13,17,9,2,清水镇东
m13=1,1,8,0,10,8,2
