import javax.microedition.lcdui.Graphics;

/** 游戏场景,GameScreen2 通过它驱动每个场景
 */
public abstract class Scene
{
	/** 准备场景,在过渡开始前调用 */
	public abstract void prepare();

	/** 过渡(载入)的总步数 */
	public abstract int getLength();

	/** 执行一步载入,成功时返回true */
	public abstract boolean advanceStep(int step);

	/** 过渡结束后,场景开始运作 */
	public void start()
	{
	}

	/** 每帧更新 */
	public abstract void update();

	/** 绘制场景 */
	public abstract void paint(Graphics g);

	/** 绘制过渡 */
	public void paintTransition(Graphics g,int current,int total)
	{
	}

	/** 按键按下 */
	public void onKeyPressed(int key)
	{
	}

	/** 按键持续按下,每帧调用 */
	public void onKeyHeld(int key)
	{
	}

	/** 画布显示 */
	public void onShow()
	{
	}

	/** 画布隐藏 */
	public void onHide()
	{
	}
}
