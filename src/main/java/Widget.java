import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public int x;       //横坐标
    public int y;       //纵坐标
    /**
     * The side the widget stands on; it is drawn only while the player faces that way.
     */
    public int depth;

    /**
     * 在指定位置击中部件。
     * @param power 威力
     * @param x 横坐标
     * @param y 纵坐标
     */
    public abstract void hit(int power, int x, int y);

    /**
     * 获取部件本帧造成的伤害。
     */
    public abstract int getDamage();

    /**
     * 绘制部件。
     * @param g Graphics对象
     */
    public abstract void render(Graphics g);

    /**
     * 判断是否仍处于活动状态。
     * @return boolean对象
     */
    public abstract boolean isAlive();

}
