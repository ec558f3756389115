/*
 * Holds one pickup: its kind, its point value and lifetime from the static tables, and a small
 * sprite animation. A timer paces it. First it shows at a fixed spot near the bottom of the view.
 * On the first expiry it jumps to the given (x,y). After that, each expiry advances one frame
 * until the kind's frame count is used up. update() reports when it is finished, draw() paints it
 * for its kind, and kind 3 reports no position and is drawn at screen centre.
 */
import javax.microedition.lcdui.Graphics;

/** 道具
 */
public final class Bonus
{
	/** 道具的加分 */
	public static int[] points={40,20,30,20};

	/** 道具生命时间 */
	private static int[] lifetimes={600,700,800,1500};

	/** 帧数 */
	private static final int[] frameCounts={2,2,2,1};

	/////////////////////////////////////////////////////////////////////////////

	/** 道具类型 */
	public int kind;

	/** 位置 */
	private int posX;

	/** 位置 */
	private int posY;

	/** 绘制的位置 */
	private int drawX;

	/** 绘制的位置 */
	private int drawY;

	/** 帧宽度 */
	private int frameWidth;
	
	/** 帧高度 */
	private int frameHeight;

	/** 当前帧 */
	private int frame;

	/** 定时器 */
	private Timer timer;

	/** 本对象绑定的屏幕对象 */
	private GameScreen2 screen;

	/////////////////////////////////////////////////////////////////////////////

	/** 用指定的位置,以及道具类型创建新的道具对象 */
	public Bonus(int type,int x,int y)
	{
		//获取屏幕对象
		this.screen=GameScreen2.getInstance();

		//道具类型
		this.kind=type;

		//绘制位置
		this.drawX=this.screen.centerX+30;
		// Start point is 30 px right of screen centre and 10 px above the view bottom. The sprite
		// stays there until the first timer expiry in update(). Kind 2 keeps the whole image as
		// one frame; its animation comes from mirroring in draw(), not from sheet cells.
		this.drawY=GameResources.viewBottom-10;

		//道具实际位置
		this.posX=x;
		this.posY=y;

		//帧宽度
		this.frameWidth=
			GameResources.overlayImages[8+this.kind].getWidth()/(this.kind==2?1:frameCounts[this.kind]);

		//帧高度
		this.frameHeight=GameResources.overlayImages[8+this.kind].getHeight();

		//初始化定时器
		this.timer=new Timer(200);
	}

	/////////////////////////////////////////////////////////////////////////////

	/** 获取道具的类型所对应的加分 */
	public final int getPoints()
	{
		return points[kind];
	}

	/** 获取道具定位的x位置,类型3返回-1 */
	public final int getPosX()
	{
		//返回有效位置
		if(this.kind==3)
		{
			// Kind 3 has no position. Enemy.hit treats -1,-1 as a hit anywhere.
			return -1;
		}
		return this.posX;
	}
	
	/** 获取道具定位的y位置,类型3返回-1 */
	public final int getPosY()
	{
		//返回有效位置
		if(this.kind==3)
		{
			return -1;
		}
		return this.posY;
	}

	/** 获取道具的存活时间 */
	public final int getLifetime()
	{
		return lifetimes[this.kind];
	}

	/** 如果道具存在则返回true,不存在返回false */
	public final boolean update()
	{
		// The 200 ms timer is not restarted when the sprite jumps, only after a frame step.
		if(this.timer.remaining()==0)
		{
			// drawY equals posY only once the jump has happened. If y already equals the start
			// drawY, the jump is skipped and this expiry counts as a frame step.
			if(this.posY==this.drawY)
			{
				//定时器重新计时
				this.timer.restart();
				this.frame++;
				// With frameCounts {2,2,2,1}, kind 3 ends on the first step after the jump and the
				// others on the second. frame is reset so the object reads as finished.
				if(this.frame==frameCounts[kind])
				{
					this.frame=0;
					return false;
				}			
			}
			else
				//移动到道具实际位置
			{
				this.drawX=this.posX;
				this.drawY=this.posY;
			}
		}

		//继续
		return true;
	}

	/** 绘制道具 */
	public final void draw(Graphics g)
	{
		switch(this.kind)
		{
		// Before the jump, kind 0 shows its second cell (x = frameWidth). After the jump it steps
		// through the cells.
		case 0:
			//绘制生命
			GameScreen2.drawRegion(g,GameResources.overlayImages[8+this.kind],(this.posY==this.drawY?this.frame*this.frameWidth:this.frameWidth),
				0,
				this.frameWidth,
				this.frameHeight,
				0,this.drawX,this.drawY,Graphics.HCENTER|Graphics.VCENTER);
			break;
		case 1:
			//子弹
			GameScreen2.drawRegion(g,GameResources.overlayImages[8+this.kind],
				this.frameWidth*this.frame,
				0,
				this.frameWidth,
				this.frameHeight,
				0,this.drawX,this.drawY,Graphics.HCENTER|Graphics.VCENTER);
			break;
		// Even frames draw plain (transform 0) and odd frames mirror horizontally (transform 1),
		// so the single-cell image flips on each step.
		case 2:
			//绘制炸弹
			GameScreen2.drawRegion(g,GameResources.overlayImages[8+this.kind],
				0,
				0,
				this.frameWidth,
				this.frameHeight,
				(this.frame%2==0?0:1),this.drawX,this.drawY,Graphics.HCENTER|Graphics.VCENTER);
			break;
		// Kind 3 ignores drawX/drawY and always shows the whole image centred on the screen.
		case 3:
			//绘制冻结
			g.drawImage(GameResources.overlayImages[8+this.kind],this.screen.centerX,this.screen.centerY,Graphics.HCENTER|Graphics.VCENTER);
			break;
		}
	}
}
