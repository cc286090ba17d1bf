# name=dx,dy: top-left offset of the frame from the drawing point (default: bottom-centre)
cursor=0,0
r-2_0=0,0
r-2_1=0,0
r-2_2=0,0
r-2_3=0,0
