/*
 * Models one enemy with a random type, health, drift motion and a four-state animation (frame
 * tables indexed by type, then state, then frame). Each tick, isAlive() moves the enemy back and
 * forth within a small range around its spawn point and advances the animation. It returns false
 * once the state-3 sequence ends. getDamage() fires on the move timer and may yield points. hit()
 * takes health by chance and switches to state 2, or to state 3 once health is gone. render()
 * picks the sheet cell from the same frame tables.
 */
import javax.microedition.lcdui.Graphics;

/** 敌机
 */
public final class Enemy extends Widget
{
	/** 敌机状态帧数据 */
	private static final int[][][] frames=
	{
		//巨型敌机 飞行 爆炸
		{{0,1},{2,3},{4},{4,5}},
		//小型敌机 飞行 爆炸
		{{0,1},{2,3,4},{5},{5,6,7}},
		//横向敌机 飞行 爆炸
		{{0,1},{6,7},{2,3},{2,3,4,5}},
		//流星
		{{0,1,2},{3,4,5},{6,7,8},{6,7,9}},
	};

	/** 血量范围 */
	private static int[][] healthRanges={{80,90},{90,110},{100,120},{150,180}}; 

	/** 奖励的分数 */
	private static int[] rewards={5,10,12,8};

	/** 奖励几率 */
	private static int[] rewardChances={20,40,40,20};

	/** 击中时扣血的几率 */
	private static int[] hitChances={20,40,40,50};

	/** 每张图的帧数 */
	private static final int[] frameWidthDivisors={6,8,8,10};

	/////////////////////////////////////////////////////////////////////////////

	/** 飞机种类 */
	private int type;

	/** 飞机血量 */
	private int health;

	/** 帧宽度 */
	private int frameWidth;
	
	/** 帧高度 */
	private int frameHeight;
	
	/** 单位状态 */
	private int state;

	/** 当前状态的哪一帧 */
	private int frameIndex;

	/** 产生的位置 */
	private int originX;

	/** 产生的位置 */
	private int originY;

	/** 移动的增量 */
	private int dx;

	/** 移动的增量 */
	private int dy;

	/** 不能超出的范围 */
	private int range;

	/** 本对象绑定的屏幕对象 */
	private GameScreen2 screen;

	/** 移动定时器 */
	private Timer moveTimer=new Timer(GameUtil.randomInRange(1000,2000));

	/** 动画定时器 */
	private Timer animTimer=new Timer(500);

	/////////////////////////////////////////////////////////////////////////////

	/** 创建一个随机种类的敌机 */
	public Enemy(int depth,int x)
	{
		//设置深度
		this.depth=depth;		
		//绑定屏幕
		this.screen=GameScreen2.getInstance();
		//飞机种类
		this.type=GameUtil.randomInRange(0,3);
		//初始血量
		this.health=GameUtil.randomInRange(healthRanges[this.type][0],healthRanges[this.type][1]);
		//定位
		this.x=x;	
		//帧宽度
		this.frameWidth=GameResources.overlayImages[14+this.type].getWidth()/frameWidthDivisors[this.type];
		//帧高度
		this.frameHeight=GameResources.overlayImages[14+this.type].getHeight();

		//y 值 ,需要考虑帧高度,所以装配到方法内部
		if(this.type==0)
		{
			//巨型
			this.y=this.screen.centerY;
		}
		else if(this.type==1)
		{
			//小型,靠上
			this.y=GameResources.viewTop+(this.frameHeight>>1)+20;
		}
		else
		{
			//横向
			this.y=GameResources.viewBottom-(this.frameHeight>>1)-20;
		}

		// The spawn point stays fixed as the centre of the back-and-forth motion checked in
		// isAlive().
		this.originX=this.x;
		this.originY=this.y;

		//运动方式
		switch(this.type)
		{
		case 0:
			//巨型 纵向
			this.dx=0;
			// Types 0 and 1 move only vertically and types 2 and 3 only horizontally.
			// rollChance(1,2) picks the starting direction, -1 or +1.
			this.dy=GameUtil.rollChance(1,2)?-1:1;
			break;
		case 1:
			//小型 纵向
			this.dx=0;
			this.dy=GameUtil.rollChance(1,2)?-1:1;
			break;
		case 2:
			//横向,考虑方向
			this.dx=GameUtil.rollChance(1,2)?-1:1;
			this.dy=0;
			break;
		case 3:
			//小型流星 横向
			this.dx=GameUtil.rollChance(1,2)?-1:1;
			this.dy=0;
			break;
		}

		//最远距离
		this.range=GameUtil.randomInRange(0,5);
		// range is 0..5 px. The test in isAlive() is "> range", so travel reaches range+1 before
		// turning. With range 0 the enemy jitters between its origin and origin±1.
		this.state=0;
	}

	/////////////////////////////////////////////////////////////////////////////

	/** 每帧更新,返回飞机的分数 */
	public final int getDamage()
	{
		//处理报废飞机
		if(moveTimer.remaining()==0&&state!=3)
		{
			// State 1 starts each time the move timer runs out, unless the enemy is exploding. The
			// timer then gets a fresh random 1000–4000 ms period.
			this.state=1;
			this.frameIndex=0;
			this.moveTimer.duration=GameUtil.randomInRange(1000,4000);
			this.moveTimer.restart();	

			// Points are returned with rewardChances/100 odds, e.g. 40% for type 1, which then
			// gives 10. Otherwise 0 is returned even though state 1 was entered.
			if(GameUtil.rollChance(rewardChances[this.type],100))
			{
				return rewards[this.type];
			}
		}
		//没有分数
		return 0;
	}

	/** 如果触摸在范围内(或坐标均为-1)则按几率减少飞机的血量,当血量为0时开始爆炸 */
	public final void hit(int power,int touchX,int touchY)
	{
		//处理报废飞机
		if(state!=3)
		{
			// The hit box is the frame rectangle centred on (x,y). For a 20×16 frame at (100,50)
			// that spans x 90..109 and y 42..57. The pair (-1,-1) skips the box test.
			if((touchX==-1&&touchY==-1)||(GameUtil.isInside(this.x-(this.frameWidth>>1),frameWidth,touchX,0)
				&&GameUtil.isInside(this.y-(this.frameHeight>>1),frameHeight,touchY,0)))
			{
				// Even inside the box, damage lands only with hitChances/100 odds.
				if(GameUtil.rollChance(hitChances[type],100))
				{
					health-=power;
					// A hit does not interrupt a running state-1 sequence. Otherwise it restarts
					// the state-2 sequence from its first frame.
					if(this.state!=1)
					{
						this.state=2;
						this.frameIndex=0;
					}
					// The health check runs after the state-2 switch, so a lethal hit goes
					// straight to state 3 and stops further hits.
					if(health<=0)
					{
						this.state=3;
						this.frameIndex=0;
					}
				}
			}
		}
	}

	/** 每帧更新飞机,当爆炸动画结束时返回false */
	public final boolean isAlive()
	{
		// Motion stops once state 3 begins, but the animation below keeps running until its
		// sequence ends.
		if(state!=3)
		{
			//计算位置
			this.x+=this.dx;
			this.y+=this.dy;
			//处理出限
			if(Math.abs(this.x-this.originX)>this.range)
			{
				// With range 3 and dx 1, x reaches origin+4, flips to -1, and then moves back
				// toward origin-4.
				this.dx*=-1;
			}
			if(Math.abs(this.y-this.originY)>this.range)
			{
				this.dy*=-1;
			}
		}

		// Frames advance every 500 ms, so a three-frame sequence such as type 1's {5,6,7} takes
		// about 1.5 s.
		if(animTimer.remaining()==0)
		{
			animTimer.restart();
			this.frameIndex++;
			// States 1 and 2 play once and fall back to state 0, state 0 loops, and only state 3
			// ending removes the enemy.
			if(this.frameIndex==frames[type][state].length)
			{
				this.frameIndex=0;
				if(state==3)
				{
					//最终结束动画
					return false;
				}
				else
				{
					//飞行或者闪烁
					this.state=0;
				}
			}
		}
		//继续
		return true;
	}

	/////////////////////////////////////////////////////////////////////////////

	public final void render(Graphics g)
	{
		//绘制飞船
		GameScreen2.
			drawRegion(g,GameResources.overlayImages[14+this.type],this.frameWidth*this.frames[this.type][this.state][this.frameIndex],
				0,this.frameWidth,this.frameHeight,0,this.x,this.y,Graphics.HCENTER|Graphics.VCENTER);
	}
}
