package unnamed;

import java.util.Vector;

public final class PathFinder {
	private byte[][] grid;
	private byte[][] terrain;
	private byte width;
	private byte height;
	
	private RpgGame map;
	
	public PathFinder(byte col, byte row, byte[][] terrain,RpgGame map) {
		this.width = col;
		this.height = row;
		this.terrain = terrain;
		
		this.map = map;
	}

	public final void resetGrid(){
		this.grid = null;
		this.grid = new byte[this.height][this.width];
		for (int i = 0; i < this.grid.length; i++) {
			for (int j = 0; j < this.grid[i].length; j++) {
				this.grid[i][j] = (byte)(this.terrain[i][j] == 1? 12:1);
			}
		}
	}
	
	public final void setMode(int type){
		this.resetGrid();
		if (type == 0) {
			//敌方
			for (int i = 0; i < this.map.enemies.length; i++) {
				if(this.map.enemies[i] != null){
					this.grid[this.map.enemies[i].tileRow][this.map.enemies[i].tileCol] = 12;
				}
			}
		}else if(type == 1){
			//我方
			
			for (int i = 0; i < this.map.memberCount; i++) {
				if(this.map.warParticipants[i] == 1){
					
					this.grid[this.map.partyMembers[i].tileRow][this.map.partyMembers[i].tileCol] = 12;
				}
			}
			
		}
	}
	public final int spreadReach(byte[][] rgrid,byte x,byte y,int ply,final int from,int chgrid,byte[][] changed){
		if(ply > rgrid[y][x]){
			
			rgrid[y][x] = (byte)ply;
			changed[chgrid][0]=x;
			changed[chgrid][1]=y;
			chgrid++;
			
			int cost;
			//up
			if(from != 2){
				if((cost = ply - this.getCell(x,y-1)) >= 0 ){
				//didn't arrive at the threshold level
					chgrid = spreadReach(rgrid,x,(byte)(y-1),cost,3,chgrid,changed);
					
				}
			}
			//down
			if(from != 3){
				if((cost = ply - this.getCell(x,y+1)) >= 0){
					chgrid = spreadReach(rgrid,x,(byte)(y+1),cost,2,chgrid,changed);
				}
			}
			//left
			if(from != 0){
				if((cost = ply - this.getCell(x-1,y)) >= 0){
					chgrid = spreadReach(rgrid,(byte)(x-1),y,cost,1,chgrid,changed);
				}
			}
			//right
			if(from != 1){
				if ((cost = ply - this.getCell(x+1,y)) >= 0){
					chgrid = spreadReach(rgrid,(byte)(x+1),y,cost,0,chgrid,changed);
				}
			}
		}
		return chgrid;
	}
	
	public final int getCell(int x,int y){
		if(x< 0 || x>= this.width || y < 0 || y >= this.height){
			return 12;
		}
		return (int)this.grid[y][x];
	}
	/**
	 * 递归 总是从当前移动力值较大的方向移动
	 *  
	 * @param prep 一路上的痕迹
	 * @param tx 目标X
	 * @param ty 目标Y
	 * @param cx 当前X
	 * @param cy 当前Y
	 * @return 从目标点到当前点的坐标序列
	 */
	public final Vector findPath(byte[][] prep,byte tx,byte ty,byte cx,byte cy){
		Object path = null;
		byte[] start = {cx,cy};
		
		//如果到达目标返回
		if(tx == cx && ty == cy ){
			path = new Vector();
			((Vector)path).addElement(start);
			return (Vector)path;
		}
		
		
		byte mode=0,t1=0,t2=0,t3=0,t4=0;
		
		if(cy > 0){
			t1 = prep[cy - 1][cx];
		}
		if(cy < this.height - 1 ){
			t2 = prep[cy + 1][cx];
		}
		if(cx > 0){
			t3 = prep[cy][cx - 1];
		}
		if(cx < this.width - 1){
			t4 = prep[cy][cx + 1];
		}
		mode = t1 > t2 ? t1 : t2;
		mode = (byte)(mode > t3 ? mode : t3);
		mode = (byte)(mode > t4 ? mode : t4);
		
		if (mode == t1) {
			path = findPath(prep,tx,ty,cx,(byte)(cy-1));
		}else if( mode == t2 ){
			path = findPath(prep,tx,ty,cx,(byte)(cy+1));
		}else if(mode == t3){
			path = findPath(prep,tx,ty,(byte)(cx-1),cy);
		}else{
			path = findPath(prep,tx,ty,(byte)(cx+1),cy);
		}
		((Vector)path).addElement(start);
		return (Vector)path;
	}
	
}
