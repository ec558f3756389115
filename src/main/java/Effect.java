/*
 * An on-screen ghost that is either a harmless apparition or the last ghost with 400 health. Each
 * frame the owner calls getDamage, which returns 10 at most once per attack-timer run and restarts
 * the half-second magic overlay. hit lowers health when the touch point falls inside the centred
 * image. lifeTimer bounds an apparition's display and, after death, a one-second flicker that
 * render draws and isAlive waits out.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** 特殊幽灵: 笔记之后出现的幻影,以及最后的幽灵
 */
public final class Effect extends Widget
{
	/** 最后的幽灵的血量 */
	private static final int HEALTH=400;

	/** 每次攻击扣除的精力 */
	private static final int DAMAGE=10;

	/////////////////////////////////////////////////////////////////////////////

	/** 是否为幻影 */
	private boolean apparition;

	/** 血量 */
	private int health;

	/** 幻影的显示时间,或幽灵死亡后的消失时间 */
	private Timer lifeTimer=new Timer(3000);

	/** 攻击定时器 */
	private Timer attackTimer=new Timer(3000);

	/** 魔法显示定时器 */
	private Timer magicTimer=new Timer(500);

	/** 本对象绑定的屏幕对象 */
	private GameScreen2 screen;

	/////////////////////////////////////////////////////////////////////////////

	/** 创建幻影(apparition为true)或最后的幽灵,站在facing一侧 */
	public Effect(int facing,boolean apparition)
	{
		this.depth=facing;
		this.apparition=apparition;
		this.health=HEALTH;
		this.screen=GameScreen2.getInstance();
		this.x=this.screen.centerX;
		this.y=this.screen.centerY;
		// Stopped so render shows no magic overlay before the first attack restarts it.
		this.magicTimer.stop();
	}

	/** 创建最后的幽灵 */
	public Effect(int facing)
	{
		this(facing,false);
	}

	/////////////////////////////////////////////////////////////////////////////

	/** 幽灵的图像 */
	private Image image()
	{
		return GameResources.overlayImages[apparition?18:19];
	}

	/** 每帧调用,返回本帧造成的伤害;幻影不造成伤害 */
	public final int getDamage()
	{
		// While attackTimer still runs this returns 0, so with 3000 ms the ghost deals 10 at most
		// once every three seconds.
		if(apparition||health<=0||attackTimer.remaining()>0)
		{
			return 0;
		}
		attackTimer.restart();
		magicTimer.restart();
		return DAMAGE;
	}

	/** 射击:在幽灵范围内(或坐标均为-1)时扣除power点血量;幻影不受攻击 */
	public final void hit(int power,int touchX,int touchY)
	{
		if(apparition||health<=0)
		{
			return;
		}
		int w=image().getWidth();
		int h=image().getHeight();
		// Both coordinates -1 count as a hit wherever the ghost is. Otherwise the box starts at x
		// - w/2 and y - h/2, matching the centred drawing in render.
		if((touchX==-1&&touchY==-1)||(GameUtil.isInside(this.x-(w>>1),w,touchX,0)
			&&GameUtil.isInside(this.y-(h>>1),h,touchY,0)))
		{
			// Health may go below zero: 400 hit three times by 150 gives 250, 100, then -50.
			health-=power;
			if(health<=0)
			{
				// 死亡后闪烁一秒再消失
				lifeTimer.duration=1000;
				// lifeTimer is reused here, so isAlive stays true for this last second.
				lifeTimer.restart();
			}
		}
	}

	/** 幻影显示完毕,或幽灵死亡并消失后返回false */
	public final boolean isAlive()
	{
		return (!apparition&&health>0)||lifeTimer.remaining()>0;
	}

	/////////////////////////////////////////////////////////////////////////////

	public final void render(Graphics g)
	{
		// 死亡时隔帧闪烁
		if(health>0||(lifeTimer.remaining()/100)%2==0)
		{
			// Visibility toggles every 100 ms while dying: remaining 950 gives 9 (hidden), and 850
			// gives 8 (drawn).
			g.drawImage(image(),this.x,this.y,Graphics.HCENTER|Graphics.VCENTER);
		}
		if(magicTimer.remaining()>0)
		{
			g.drawImage(GameResources.overlayImages[20],this.x,GameResources.viewBottom,Graphics.HCENTER|Graphics.BOTTOM);
		}
	}
}
