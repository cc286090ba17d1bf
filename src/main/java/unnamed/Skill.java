/*
 * Holds one skill's per-level data parsed from a config file, works out which map cells it hits,
 * and animates its effect there. openConfig opens the skill table, and load parses a skill and its
 * animations into a static cache keyed by id. get and getName read that cache, so load must come
 * first. During play, getArea yields target cells as [x, y] pairs, reset and advance step the
 * animations on a 150 ms clock, and drawEffect paints them over each target cell.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

import quickgame.client.Animation;
import quickgame.client.util.ConfigFile;

public final class Skill{
	String name;
	/**
	 * Shape selector for getArea, set to the absolute value of mode.
	 */
	byte type;
	/**
	 * A negative mode makes load fetch two animations, and -1 also makes drawEffect alternate
	 * between them.
	 */
	byte mode;
	/**
	 * Reach per level, indexed by getArea's lv argument (levels 0 to 9).
	 */
	byte[] ranges;
	
	//持续时间
	byte[] durations;
	
	//对范围内的基本影响(%,加减)
	byte[] power;
	
	//消耗TP
	byte[] spCost;
	
	//总帧数
	byte frames;
	
	Animation effect;
	Animation altEffect;
	
	/**
	 * Skills keyed by Byte id; filled by load and dropped by clearCache.
	 */
	static Hashtable cache;
	
	
	/* 技能类型
	 * 0	攻击+直线 上下左右
	 * 1	攻击+十字 上下左右
	 * 2	攻击+矩形 上下左右
	 * 3	攻击+圆形
	 */
	//武将攻击朝向
	byte lastFacing;
	
	//////////////////////////////////构造/////////////////////////////////
	public Skill(byte skillId,ConfigFile config){
		// Reads the values under key "sk"+id in order: name, mode, frame count, then ten ranges,
		// ten costs, ten durations and nine power values. That is 42 values, walked by the running
		// index k.
		String[] content = config.getValues("sk"+skillId);
		this.name = content[0];
		
		//模式
		this.mode  = Byte.parseByte(content[1]);
		
		this.type = (byte)Math.abs(this.mode);
		
		this.frames = Byte.parseByte(content[2]);

		int i = 0;
		int k = 3;
		
		spCost = new byte[5*2];
		
		this.ranges = new byte[10];
		this.durations = new byte[10];
		this.power = new byte[10];
		
		//攻击范围
		for (; i< 10; i++,k++) {
			this.ranges[i] = Byte.parseByte(content[k]);
		}
		
		//消耗TP
		for (i = 0; i< 10; i++,k++) {
			this.spCost[i] = Byte.parseByte(content[k]);
		}
				
		//持续时间
		for (i = 0; i< 10; i++,k++) {
			this.durations[i] = Byte.parseByte(content[k]);
		}
		
		//数值偏移
		for (i = 0; i< 9; i++,k++) {
			// Only nine power values are read, so power[9] keeps its default of 0.
			this.power[i] = Byte.parseByte(content[k]);
		}
		
	}

	/**
	 * Each returned row is {x, y}. Slots that fall off the cols by rows map become {-1, -1} rather
	 * than being removed, so the array length depends only on type and level. Facing 3 is up
	 * (y-1), 2 down, 1 left and 0 right. Any other type returns null.
	 */
	public final byte[][] getArea(byte x, byte y,byte facing,byte lv,byte cols,
				byte rows){
		System.out.println("skill type/level/extension: "+ type+"/"+ lv+"/"+ranges[lv]);
		
		byte[][] tars	 	= null;
		
		// 0	攻击+直线 上下左右
		switch(this.type){
			case 0:
				// A straight line of ranges[lv] cells, nearest first; only this shape records
				// lastFacing.
				tars = new byte[this.ranges[lv]][2];
				//范围，从近到远
				lastFacing = facing;
				if (facing == 3) {
					for (int j = 0 ; j < tars.length ; j++) {
						if(y - (1+j) >= 0){
							tars[j][0] = x;
							tars[j][1] = (byte) (y - (1+j));
						}else{
							tars[j][0] = -1;
							tars[j][1] = -1;
						}
					}
				}else if(facing == 2){
					for (int j = 0 ; j < tars.length ; j++) {
						if (y + (1+j) < rows){
							tars[j][0] = x;
							tars[j][1] = (byte) (y + (1+j));
						}else{
							tars[j][0] = -1;
							tars[j][1] = -1;
						}
					}
				}else if (facing == 1){
					for (int j = 0 ; j < tars.length ; j++) {
						if (x - (1+j) >= 0){
							tars[j][0] = (byte) (x - (1+j));
							tars[j][1] = y;
						}
						else{
							tars[j][0] = -1;
							tars[j][1] = -1;
						}
					}
				}else if (facing == 0){
					for (int j = 0 ; j < tars.length ; j++) {
						if (x + (1+j) < cols){
							tars[j][0] = (byte) (x + (1+j));
							tars[j][1] = y;
						}else{
							tars[j][0] = -1;
							tars[j][1] = -1;
						}
					}
				}
				break;
				
			case 1:
				// 1	攻击+十字 上下左右
				tars = new byte[this.ranges[lv]*4][2];
				int k = 0;
				for ( int i = 0; i < this.ranges[lv]; i++) {
					//上
					if( y - (1+i) >= 0){
						tars[k][0] = x;
						tars[k][1] = (byte) (y - (1+i));
					}else{
						tars[k][0] = -1;
						tars[k][1] = -1;
					}
					k++;
					
					//下
					if (y + (1+i) < rows){
						tars[k][0] = x;
						tars[k][1] = (byte) (y + (1+i));
					}else{
						tars[k][0] = -1;
						tars[k][1] = -1;
					}
					k++;
					
					//左
					if (x - (1+i) >= 0){
						tars[k][0] = (byte) (x - (1+i));
						tars[k][1] = y;
					}
					else{
						tars[k][0] = -1;
						tars[k][1] = -1;
					}
					k++;
					
					//右
					if (x + (1+i) < cols){
						tars[k][0] = (byte) (x + (1+i));
						tars[k][1] = y;
					}else{
						tars[k][0] = -1;
						tars[k][1] = -1;
					}
					k++;
				}
				break;
				
			case 2:
				// 2	攻击+矩形 上下左右
				if(this.ranges[lv] == 1){
					tars = new byte[1][2];
				}else{
					// Range r covers 2r+1 lanes, r cells deep, in front of the caster: r = 2 gives
					// 2*2*2+2 = 10 slots. r = 1 is just the single cell ahead.
					tars = new byte[ranges[lv]*ranges[lv]*2+this.ranges[lv]][2];
				}
				int tx,ty;
				if (facing==3){
					if(this.ranges[lv] == 1){
						if( y - 1 >= 0){
							tars[0][0] = x;
							tars[0][1] = (byte) (y - 1);
						}
						else{
							tars[0][0] = -1;
							tars[0][1] = -1;
						}
					}else{
						// Lanes are outer and depth is inner, so k fills lane by lane from x - r
						// to x + r, nearest row first.
						for ( tx = x-this.ranges[lv], k = 0 ; tx<=x+this.ranges[lv]; tx++ ) {
							ty = 0;
							while(ty<this.ranges[lv] ){
								if( y-(1+ty) >= 0 && tx >=0 && tx < cols){
									tars[k][0] = (byte)tx;
									tars[k][1] = (byte) (y-(1+ty));
								}else{
									tars[k][0] = -1;
									tars[k][1] = -1;
								}
								k++;
								ty++;
							}
						}
					}
				}else if(facing==2){
					if(this.ranges[lv] == 1){
						if (y + 1 < rows){
							tars[0][0] = x;
							tars[0][1] = (byte) (y + 1);
						}else{
							tars[0][0] = -1;
							tars[0][1] = -1;
						}
					}else{
						for ( tx = x-this.ranges[lv], k = 0 ; tx<=x+this.ranges[lv]; tx++ ) {
							ty = 0;
							while(ty<this.ranges[lv] ){
								if( y+(1+ty) < rows&& tx >=0 && tx < cols){
									tars[k][0] = (byte)tx;
									tars[k][1] = (byte) (y+(1+ty));
								}else{
									tars[k][0] = -1;
									tars[k][1] = -1;
								}
								k++;
								ty++;
							}
						}
					}
					
				}else if(facing==1){
					if(this.ranges[lv] == 1){
						if (x - 1 >=0){
							tars[0][0] = (byte) (x - 1);
							tars[0][1] = y;
						}else{
							tars[0][0] = -1;
							tars[0][1] = -1;
						}
					}else{
						for ( ty = y-this.ranges[lv], k = 0 ; ty<=y+this.ranges[lv]; ty++ ) {
							int tu = 0 ;
							while(tu<this.ranges[lv] ){
								if( x-(1+tu) >= 0 && ty >=0 && ty <rows){
									tars[k][0] = (byte) (x-(1+tu));
									tars[k][1] = (byte)ty;
								}else{
									tars[k][0] = -1;
									tars[k][1] = -1;
								}
								k++;
								tu++;
							}
						}
					}
					
				}else if(facing==0){
					if(this.ranges[lv] == 1){
						if(x + 1 < cols){
							tars[0][0] = (byte) (x + 1);
							tars[0][1] = y;
						}else{
							tars[0][0] = -1;
							tars[0][1] = -1;
						}
					}else{
						for ( ty = y-this.ranges[lv], k = 0; ty<=y+this.ranges[lv]; ty++ ) {
							int tu = 0 ;
							while(tu<this.ranges[lv] ){
								if( x + (1+tu) < cols && ty >=0 && ty <rows){
									tars[k][0] = (byte) (x + (1+tu));
									tars[k][1] = (byte)ty;
								}else{
									tars[k][0] = -1;
									tars[k][1] = -1;
								}
								k++;
								tu++;
							}
						}
					}
				}
				break;
				
			case 3:
				//等级0只取朝向上相邻的一格,其余等级取以自身为中心的方形区域(不含自身)
				if(lv == 0){
					tars = new byte[1][2];
					switch(facing){
						case 0:
							if(x + 1 < cols){
								tars[0][0] = (byte) (x + 1);
								tars[0][1] = y;
							}else{
								tars[0][0] = -1;
								tars[0][1] = -1;
							}
							break;
						case 1:
							if(x - 1 >= 0){
								tars[0][0] = (byte) (x - 1);
								tars[0][1] = y;
							}else{
								tars[0][0] = -1;
								tars[0][1] = -1;
							}
							break;
						case 2:
							if(y + 1 < rows){
								tars[0][0] = x;
								tars[0][1] = (byte) (y + 1);
							}else{
								tars[0][0] = -1;
								tars[0][1] = -1;
							}
							break;
						case 3:
							if(y - 1 >= 0){
								tars[0][0] = x;
								tars[0][1] = (byte) (y - 1);
							}else{
								tars[0][0] = -1;
								tars[0][1] = -1;
							}
							break;
						default:
							break;
					}
					// Leaves the switch, skipping the square built below.
					break;
				}
				// A square of side 2r+1 centred on the caster, filled column by column; r = 1
				// gives 9 slots, with the centre slot set to -1.
				tars = new byte[(this.ranges[lv]*2+1)*(this.ranges[lv]*2+1)][2];
				int s = x - this.ranges[lv],e = x + this.ranges[lv];
				int t = 0;

				for(int col = s;col<=e;col++){//列 x
					for(int row = y - this.ranges[lv];row<=y + this.ranges[lv];row++){//行 y
						if ( row < 0 || row >= rows || col<0 || col >=cols || row == y && col==x ) {
							tars[t][0] = -1;
							tars[t][1] = -1;
						}else{
							tars[t][0] = (byte) col;
							tars[t][1] = (byte) row;
						}
						
						t++;
					}
					
				}
				break;
				
			default:
				break;
		}
		return tars;
	}
	/**
	 * Requires effect to be loaded. Zeroing lastTime makes the next advance restart the 150 ms
	 * timer.
	 */
	public final void reset(){
		this.effect.frame = 0;
		if(this.altEffect != null){
			this.altEffect.frame = 0;
		}
		this.lastTime = 0;
	}
	private long lastTime;
	public final void advance(){
		long ctime = System.currentTimeMillis();
		// The first call only stamps the time, so no frame moves until 150 ms later.
		if(lastTime == 0){
			lastTime = ctime;
		}
		
		if(ctime - lastTime >= 150 ){
			lastTime = ctime; 
			
			effect.advance();
			// altEffect stops at its last frame, while effect is advanced on every tick.
			if(altEffect != null && this.altEffect.frame < this.altEffect.frameCount - 1){
				altEffect.advance();
			}
			
		}
	}
	/**
	 * Cell (curx, cury) is drawn at (basex, basey), and other cells are offset by whole cells; for
	 * example, target column curx+2 draws at basex + 2*cellWidth.
	 */
	public final void drawEffect(byte[][] tars,int curx,int cury,int basex,int basey,
			int cellWidth,int cellHeight,Graphics graphics){
		int ts=0,x=0,y=0,i=0;
		int len = tars.length;
		for( ;i < len ; i ++  ,ts++){
			if( tars[i][0] == -1){
				continue;
			}
			
			x =  basex + (tars[i][0] - curx)* cellWidth;
			y =  basey + (tars[i][1] - cury)* cellHeight;
			
			if( this.mode == 0 ){
				
				if(lastFacing == 3 || lastFacing == 2){
					this.effect.draw(x, y, graphics);	
				}
				else{
					this.effect.draw(x, y, graphics);
				}
			}else if( this.mode == -1){
				// ts always equals i, so for a cross area (four slots per distance: up, down,
				// left, right) the up and down slots use altEffect and the side slots use effect.
				// Off-map slots still count toward ts.
				if(ts%4 < 2){
					altEffect.draw(x, y, graphics);	
				}
				else{
					this.effect.draw(x, y, graphics);
				}
				
			}else{
				this.effect.draw(x, y, graphics);
			}
		
		}
	}
	
	/**
	 * Dropping the table lets the next load build a new one.
	 */
	public static final void clearCache(){
		if(cache != null ){
			cache.clear();
			cache = null;
		}
	}
	/**
	 * Returns null if the config file can't be constructed; a failure in the preload is only
	 * printed.
	 */
	public static final ConfigFile openConfig(){
		ConfigFile config = null;
		
		try{
			config = new ConfigFile("/skills.s");
			Animation.preload("eff", false);
			
		}catch( Exception e ){
			e.printStackTrace();
		}
		
		return config;
	}
	
	public static final void load(byte id,ConfigFile config,boolean loadEffect){
		System.out.println("load skill effect: "+id);
		
		if(cache == null ){
			cache = new Hashtable();
		}
		Byte bid = new Byte(id);
		// Ids already cached are left as they are, so loading again with loadEffect true adds no
		// animations to a skill cached without them.
		if( !cache.containsKey( bid )){
			Skill skill = new Skill(id,config);
			if(loadEffect){
				if(skill.mode<0){
					skill.effect = Animation.load("sk"+id+"-0",false);
					skill.altEffect = Animation.load("sk"+id+"-1",false);
				}else{
					skill.effect = Animation.load("sk"+id,false);
				}
				
				// If the animation comes back null, the skill is not cached, so a later load tries
				// again.
				if(skill.effect != null ){
					System.out.println("[effect"+id+"] succeful,loaded!");
					cache.put(bid,skill);
				}
			}else{
				cache.put(bid,skill);
			}
		}else{
			System.out.println("skill "+id+" is in memory,not to load!");
		}
	}
	
	public static final Skill get(byte id){
		// Id 0 returns null without touching the cache; any other id needs load to have created
		// the cache.
		if(id == 0){
			return null;
		}
		Skill sk = (Skill) cache.get(new Byte(id));
		if(sk != null ){
			return sk;
		}
		else{
			return null;
		}
	}
	

	public static final String getName(byte id){
		// Expects id to have been loaded already.
		Skill sk = (Skill) cache.get(new Byte(id));
		return sk.name;
	}

}
