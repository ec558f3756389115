import javax.microedition.lcdui.Graphics;

public abstract class Widget {

    public int x;       //横坐标
    public int y;       //纵坐标
    /**
     * Stored next to x and y and set through setPosition; subclasses decide how it is used.
     */
    public int depth;

    /**
     * 设置部件位置。
     * @param x 横坐标
     * @param y 纵坐标
     * @param depth 深度
     */
    public abstract void setPosition(int x, int y, int depth);

    /**
     * 获取部件的宽度。
     */
    public abstract int getWidth2();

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
