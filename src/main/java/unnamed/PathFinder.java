/*
 * Computes how far a unit can move across a tile map and traces a route back through the result.
 * resetGrid turns terrain into a cost grid, and setMode also blocks the tiles held by enemies or
 * by war participants. spreadReach floods the remaining move points outward into a caller-owned
 * reach map and logs each cell it updates. findPath then climbs that map from a cell to the
 * target. resetGrid or setMode must run before spreadReach, because grid is null until then.
 */
package unnamed;

import java.util.Vector;

public final class PathFinder {
	/**
	 * Move cost per cell, indexed [row][col]: 12 marks a blocked cell and 1 an open one.
	 */
	private byte[][] grid;
	/**
	 * Only the value 1 matters here; resetGrid treats it as impassable.
	 */
	private byte[][] terrain;
	private byte width;
	private byte height;
	
	private RpgGame game;
	
	public PathFinder(byte cols, byte rows, byte[][] terrain,RpgGame game) {
		this.width = cols;
		this.height = rows;
		this.terrain = terrain;
		
		this.game = game;
	}

	/**
	 * Builds a fresh grid on each call, so units marked by an earlier setMode are cleared.
	 */
	public final void resetGrid(){
		this.grid = null;
		this.grid = new byte[this.height][this.width];
		for (int i = 0; i < this.grid.length; i++) {
			for (int j = 0; j < this.grid[i].length; j++) {
				this.grid[i][j] = (byte)(this.terrain[i][j] == 1? 12:1);
			}
		}
	}
	
	/**
	 * Type 0 blocks each non-null enemy's tile, and type 1 blocks the tile of each party member
	 * whose warParticipants flag is 1. Any other type leaves plain terrain costs.
	 */
	public final void setMode(int type){
		this.resetGrid();
		if (type == 0) {
			//敌方
			for (int i = 0; i < this.game.enemies.length; i++) {
				if(this.game.enemies[i] != null){
					this.grid[this.game.enemies[i].tileRow][this.game.enemies[i].tileCol] = 12;
				}
			}
		}else if(type == 1){
			//我方
			
			for (int i = 0; i < this.game.memberCount; i++) {
				if(this.game.warParticipants[i] == 1){
					
					this.grid[this.game.partyMembers[i].tileRow][this.game.partyMembers[i].tileCol] = 12;
				}
			}
			
		}
	}
	/**
	 * Depth-first flood. A cell is taken only when moves exceeds the value reach already holds
	 * there. Each neighbour whose cost fits within moves is then visited with moves minus that
	 * cost. from is the direction of the step that led here (3 up, 2 down, 1 left, 0 right), and
	 * the neighbour behind it is skipped. Returns the updated count of rows written to changed,
	 * which needs room for every update, including revisits.
	 */
	public final int spreadReach(byte[][] reach,byte x,byte y,int moves,final int from,int count,byte[][] changed){
		if(moves > reach[y][x]){
			
			reach[y][x] = (byte)moves;
			changed[count][0]=x;
			changed[count][1]=y;
			count++;
			
			int remaining;
			//up
			if(from != 2){
				// Example: with 3 moves and open cells costing 1, the neighbours get 2, then 1,
				// then 0. A cost-12 cell stops any budget below 12.
				if((remaining = moves - this.getCell(x,y-1)) >= 0 ){
				//didn't arrive at the threshold level
					count = spreadReach(reach,x,(byte)(y-1),remaining,3,count,changed);
					
				}
			}
			//down
			if(from != 3){
				if((remaining = moves - this.getCell(x,y+1)) >= 0){
					count = spreadReach(reach,x,(byte)(y+1),remaining,2,count,changed);
				}
			}
			//left
			if(from != 0){
				if((remaining = moves - this.getCell(x-1,y)) >= 0){
					count = spreadReach(reach,(byte)(x-1),y,remaining,1,count,changed);
				}
			}
			//right
			if(from != 1){
				if ((remaining = moves - this.getCell(x+1,y)) >= 0){
					count = spreadReach(reach,(byte)(x+1),y,remaining,0,count,changed);
				}
			}
		}
		return count;
	}
	
	/**
	 * Off-map coordinates report 12, the same cost as blocked terrain, so map edges stop spreading
	 * like walls.
	 */
	public final int getCell(int x,int y){
		if(x< 0 || x>= this.width || y < 0 || y >= this.height){
			return 12;
		}
		return this.grid[y][x];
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
		
		// Neighbours outside the map keep 0, so they lose to any positive value in prep.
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
		
		// Ties go to up, then down, then left, then right. The walk ends only on (tx, ty), so it
		// relies on the largest neighbour leading there step by step, as a reach map flooded from
		// the target does.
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
