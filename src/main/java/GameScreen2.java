/*
 * Runs the game's single full-screen canvas and its main loop. A background thread repeats, at a
 * timer-paced rate, the steps of key dispatch, scene update, drawing into an off-screen buffer
 * when the platform lacks double buffering, repaint, and sleep. Scenes are swapped with
 * setScene(), or staged with setPreloadScene() and swapped in by usePreload(). A scene with steps
 * is advanced one advanceStep() per frame as a transition before start(); the loop also advances a
 * staged scene under the canvas lock. Transitions run on a 50 ms frame period and the previous
 * period is held in savedTime. Raw key codes are turned into one-bit flags so held keys combine in
 * keyState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/** 游戏主屏幕
 */
public final class GameScreen2 extends FullCanvas
{
	/** 默认字体 */
	public static final Font defaultFont=Font.getDefaultFont();

	/** 小字体 */
	public static final Font smallFont=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	/** 游戏主类对象 */
	private static GameScreen2 instance;

	/**
	 * Asks for the large font once when the class loads, so later requests for it do not pay that
	 * cost during play.
	 */
	static
	{
		//预先获取大字体
		Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_LARGE);
	}

	/////////////////////////////////////////////////////////////////////////////

	/** 右软键 */
	private final int softRightKey;

	/** 左软键 */
	private final int softLeftKey;

	/////////////////////////////////////////////////////////////////////////////

	/** 屏幕宽度 */
	public final int width;

	/** 屏幕高度 */
	public final int height;

	/** 公共用的中点 */
	public final int centerX,centerY;

	/** 主类对象 */
	public final MIDlet midlet;

	/** 显示对象 */
	public final Display display;

	/////////////////////////////////////////////////////////////////////////////
	//时间对象
	/////////////////////////////////////////////////////////////////////////////

	/** 主循环体,保存线程对象 */
	private Runnable mainLoop;

	/** 定时器 */
	private Timer frameTimer;

	/////////////////////////////////////////////////////////////////////////////
	//场景对象
	/////////////////////////////////////////////////////////////////////////////

	/** 当前活动场景 */
	private Scene currentScene;

	/** 预加载场景 */
	private Scene preloadScene;

	/////////////////////////////////////////////////////////////////////////////
	//主循环体的运行状态
	/////////////////////////////////////////////////////////////////////////////

	/** 主循环是否开始运行了? */
	private boolean running;

	/** 主循环是否可用? */
	private boolean loopEnabled;

	/** 正在切换游戏场景 */
	private boolean transitioning;

	/** 预加载资源 */
	private boolean preloading;

	/** 过渡结束后先跳过一次更新的标志 */
	private boolean transitionPending;

	//////////////////////////////////////////////////////////////////////////////
	//按键相关
	//////////////////////////////////////////////////////////////////////////////

	/** 按键是否多个同时触发 */
	public boolean bitwiseKeys;

	/** 已经按下的按键组成的状态 ,多个同时触发有效 */
	private int keyState;

	/** 最后按下的按键值,单个触发有效 */
	private int lastKey;

	/////////////////////////////////////////////////////////////////////////////
	//进度标识
	/////////////////////////////////////////////////////////////////////////////

	/** 过渡场景的当前进度 */
	private int transitionFrame;

	/** 过渡场景的总进度 */
	private int transitionTotal;

	/** 预加载的当前进度 */
	private int preloadFrame;

	/** 预加载的总进度  */
	private int preloadTotal;
	
	/////////////////////////////////////////////////////////////////////////////
	// 状态栏信息,内容
	/////////////////////////////////////////////////////////////////////////////

	/** 需要显示在屏幕上的信息 */
	private String message;

	/** 保存的时间值 */
	private long savedTime;

	/////////////////////////////////////////////////////////////////////////////
	//缓冲区相关
	/////////////////////////////////////////////////////////////////////////////

	/** 缓冲区图像 */
	private Image buffer;

	/** 缓冲区图形 */
	private Graphics bufferGraphics;

	/** 缓冲区标志 */
	private boolean buffered;

	/////////////////////////////////////////////////////////////////////////////
	//构建函数及析构函数
	/////////////////////////////////////////////////////////////////////////////

	private GameScreen2(MIDlet midlet,int width,int height,int left,int right)
	{
		//保存软键
		this.softLeftKey=left;
		this.softRightKey=right;

		//保存宽高
		this.width=width;
		this.height=height;

		//计算中点
		this.centerX=width>>1;
		// The shift halves each size, e.g. 176×208 gives a centre of (88,104).
		this.centerY=height>>1;

		//指定游戏主类
		this.midlet=midlet;

		//获取显示类
		this.display=Display.getDisplay(this.midlet);

		//定时器
		this.frameTimer=new Timer(100L);

		//主循环可用
		this.loopEnabled=true;

		//按键信息初始化
		this.keyState=0;
		this.lastKey=0;

		//开启双缓冲
		if(!isDoubleBuffered())
		{
			// The buffer is made only when the platform does not double-buffer itself. paint()
			// then copies this image instead of drawing the scene.
			this.buffered=true;
			this.buffer=Image.createImage(width,height);
			this.bufferGraphics=this.buffer.getGraphics();
		}

		//构建游戏主循环体
		instance=this;
		// instance is set before the loop thread starts, so getInstance() already returns this
		// canvas to scene code running on that thread while create() has not yet returned.
		this.mainLoop=
			new Runnable()
			{
				// Clearing loopEnabled makes startLoop() do nothing while this thread runs. It is
				// set back to true only after the while loop exits.
				public final void run()
				{
					//循环运行期间不可再次开始
					loopEnabled=false;

					// Each pass restarts the frame timer first and sleeps only what is left of its
					// period afterward. With the default 100 ms period a pass with 30 ms of work
					// sleeps about 70 ms.
					try
					{
						//不停循环
						while(running)
						{
							//重置定时器
							frameTimer.restart();
							
							//按键分发
							dispatchKeys();

							//更新场景
							updateScene();
							
							//双缓存绘图
							if(buffered)
							{
								//设置默认属性字体,实线
								// The clip is reset here, on the loop thread that draws into the buffer.
								bufferGraphics.setClip(0,0,width,height);
								// Font and stroke are reset each frame because scenes may change
								// them on the shared buffer Graphics.
								bufferGraphics.setFont(GameScreen2.defaultFont);
								bufferGraphics.setStrokeStyle(Graphics.SOLID);

								//绘制场景
								renderScene(bufferGraphics);
							}

							//重绘
							repaint();

							//暂停
							Thread.sleep(frameTimer.remaining());
						}
					}
					catch(InterruptedException ex)
					{
						// Only an interrupted sleep lands here. The error alert replaces the
						// screen and the loop ends.
						GameScreen2.showError(ex,getClass().getName(),display);
					}

					//如果游戏退出,恢复可用
					loopEnabled=true;
				}
			};

		//开始游戏主循环
		startLoop();
	}

	/////////////////////////////////////////////////////////////////////////////
	//游戏循环体
	/////////////////////////////////////////////////////////////////////////////

	/** 绘图 */
	public final void paint(Graphics g)
	{
		// Without a buffer the scene is drawn here, on the paint call, rather than on the loop
		// thread.
		if(buffered)
		{
			//显示缓冲区
			g.drawImage(buffer,0,0,Graphics.TOP|Graphics.LEFT);
		}
		else
		{
			renderScene(g);
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//按键地区
	//////////////////////////////////////////////////////////////////////////////

	/** 单个按键按下 */
	public final void keyPressed(int keyCode)
	{
		//过渡场景时不触发按键
		if(!transitioning)
		{
			//转换按键,保存按键信息
			keyCode=mapKey(keyCode);
			// Bits add up, so pressing UP while FIRE is held gives keyState 0x03. Codes that map
			// to 0 leave it unchanged.
			this.keyState|=keyCode;
			this.lastKey=keyCode;

			//分发按键
			if(currentScene!=null)
			{
				this.currentScene.onKeyPressed(keyCode);
			}
		}
	}

	/** 单个按键放开 */
	public final void keyReleased(int keyCode)
	{
		//过渡场景时不触发按键
		if(!transitioning)
		{
			//转换按键,保存按键信息
			keyCode=mapKey(keyCode);
			// Only the released key's bit is cleared. Releases are not forwarded to the scene.
			this.keyState&=~keyCode;

			//最后按键
			if(this.lastKey==keyCode)
			{
				// lastKey is cleared only if the released key was the latest one pressed.
				// Releasing an earlier key keeps the current one active.
				this.lastKey=0;
			}
		}
	}

	/** 触摸拖动 */
	public final void pointerDragged(int x,int y)
	{
		//触摸
	}

	/** 触摸按下 */
	public final void pointerPressed(int x,int y)
	{
		//触摸
	}
	
	/** 触摸放开 */
	public final void pointerReleased(int x,int y)
	{
		//触摸
	}

	/** 显示此可视组件	 */
	public final void showNotify()
	{
		//显示回调
		if(currentScene!=null)
		{
			this.currentScene.onShow();
		}
	}

	/** 隐藏此可视组件 */
	public final void hideNotify()
	{
		//隐藏回调
		if(currentScene!=null)
		{
			this.currentScene.onHide();
		}
	}

	////////////////////////////////////////////////////////////////////////////
	//非公用循环体方法地区
	////////////////////////////////////////////////////////////////////////////

	/** 按键分发,持续触发 */
	private void dispatchKeys()
	{
		//过渡场景时不触发按键
		if(!transitioning)
		{
			// Runs every frame, so held keys repeat at the frame rate through onKeyHeld,
			// separately from the one-shot onKeyPressed.
			if(currentScene!=null)
			{
				//按键同时触发有效时
				if(this.bitwiseKeys)
				{
					//分发已按下的按键集合
					if((keyState&KEY_FIRE)!=0)
					{
						// In combined mode, each held key gets its own call, in the fixed order
						// fire, directions, digits, star, pound. Soft keys are never repeated
						// here.
						currentScene.onKeyHeld(KEY_FIRE);
					}
					if((keyState&KEY_UP)!=0)
					{
						currentScene.onKeyHeld(KEY_UP);
					}
					if((keyState&KEY_DOWN)!=0)
					{
						currentScene.onKeyHeld(KEY_DOWN);
					}
					if((keyState&KEY_LEFT)!=0)
					{
						currentScene.onKeyHeld(KEY_LEFT);
					}
					if((keyState&KEY_RIGHT)!=0)
					{
						currentScene.onKeyHeld(KEY_RIGHT);
					}

					if((keyState&KEY_0)!=0)
					{
						currentScene.onKeyHeld(KEY_0);
					}
					if((keyState&KEY_1)!=0)
					{
						currentScene.onKeyHeld(KEY_1);
					}
					if((keyState&KEY_2)!=0)
					{
						currentScene.onKeyHeld(KEY_2);
					}
					if((keyState&KEY_3)!=0)
					{
						currentScene.onKeyHeld(KEY_3);
					}
					if((keyState&KEY_4)!=0)
					{
						currentScene.onKeyHeld(KEY_4);
					}
					if((keyState&KEY_5)!=0)
					{
						currentScene.onKeyHeld(KEY_5);
					}
					if((keyState&KEY_6)!=0)
					{
						currentScene.onKeyHeld(KEY_6);
					}
					if((keyState&KEY_7)!=0)
					{
						currentScene.onKeyHeld(KEY_7);
					}
					if((keyState&KEY_8)!=0)
					{
						currentScene.onKeyHeld(KEY_8);
					}
					if((keyState&KEY_9)!=0)
					{
						currentScene.onKeyHeld(KEY_9);
					}

					if((keyState&KEY_STAR)!=0)
					{
						currentScene.onKeyHeld(KEY_STAR);
					}
					if((keyState&KEY_POUND)!=0)
					{
						currentScene.onKeyHeld(KEY_POUND);
					}
				}
				else
					//只针对单个按下的按键
				{
					// In single-key mode this call is made every frame, with 0 when no key is
					// held.
					currentScene.onKeyHeld(lastKey);
				}
			}
			//处理完毕
		}
	}

	/** 游戏体各个组成成员更新 */
	private void updateScene()
	{
		//主场景间的切换
		if(currentScene!=null)
		{
			// A step that returns false is retried on the next frame with the same index. The
			// count moves on only when advanceStep succeeds.
			if(transitioning)
			{
				//过渡有效

				//该状态下 ,输出过渡
				if(transitionFrame<transitionTotal)
				{
					// Steps run as 0, 1, …, transitionTotal-1. During these frames renderScene
					// paints the transition using the same counter.
					if(currentScene.advanceStep(transitionFrame))
					{
						this.transitionFrame++;
					}
				}
				else
					//过度结束
				{
					//最初的场景?
					if(transitionPending)
					{
						//标志关
						transitionPending=false;
					}
					else
					{
						//无过渡
						transitioning=false;
						//重新赋定时
						setTime(this.savedTime);
						//按键不工作
						keyState=0;
						// After the transition ends there is one more pass while transitionPending
						// is set. On the next pass the saved frame period comes back, stale key
						// state is dropped and start() runs. The scene's first update() comes one
						// frame later.
						lastKey=0;
						//主场景运作
						currentScene.start();
					}
				}
			}
			else
				//无过渡
			{
				//单一逻辑的场景更新
				currentScene.update();		
			}
		}
		
		//预加载的场景间切换
		if(preloadScene!=null)
		{
			//也许已经结束
			if(preloading)
			{
				// The staged scene advances on the same frames as the current scene, one step per
				// frame, until its count reaches preloadTotal.
				if(preloadFrame<preloadTotal)
				{
					//加锁,防止可视组件未加载,直接由过渡使用倒是混乱
					synchronized(this)
					{
						// The lock keeps usePreload() from copying preloadFrame or clearing
						// preloadScene in the middle of a step.
						if(preloadScene.advanceStep(preloadFrame))
						{
							this.preloadFrame++;
						}
					}
				}
				else
				{
					// Once preloading ends, usePreload() starts the staged scene at once instead
					// of running a transition.
					this.preloading=false;
				}
			}
		}
	}

	/** 绘图总函数,绘图,各个组件 */
	private void renderScene(Graphics g)
	{
		//填充背景颜色
		g.setColor(0xFFFFFF);
		// The screen is cleared to white and the colour is set to black, so a missing scene shows
		// as a full black screen.
		g.fillRect(0,0,width,height);
		g.setColor(0x000000);

		//绘图场景
		if(currentScene==null)
		{
			//场景错误
			g.fillRect(0,0,width,height);
		}
		else if(transitioning)
		{
			//显示过渡
			currentScene.paintTransition(g,transitionFrame,transitionTotal);
		}
		else
		{
			//显示场景
			currentScene.paint(g);
		}

		//绘制信息
		if(this.message!=null&&this.message.length()>0)
		{
			// The clip is widened again because drawRegion() leaves it set to a huge rectangle at
			// the origin, not to what a scene set.
			g.setClip(0,0,this.width,this.height);
			g.setColor(0xFFFFFF);
			GameScreen2.drawText(g,0x6C6C6C,message,this.width-2,1,Graphics.TOP|Graphics.RIGHT);
		}

	}	

	////////////////////////////////////////////////////////////////////////////

	/** 创建游戏对象 */
	public static GameScreen2 create(MIDlet midlet,int width,int height,int left,int right)
	{
		// Only the old loop's running flag is cleared. That thread ends at its next check while
		// the new canvas starts its own loop.
		if(instance!=null)
		{
			instance.stop();
		}
		//创建
		instance=new GameScreen2(midlet,width,height,left,right);
		return instance;
	}

	/** 获取游戏对象 */
	public static GameScreen2 getInstance()
	{
		return instance;
	}

	/** 显示错误信息 */
	public static void showError(
		Throwable t,String message,Display display)
	{
		// With no display there is nothing to show the alert on, so the call does nothing, not
		// even printing the trace.
		if(display!=null)
		{
			if(t!=null)
				t.printStackTrace();

			// The text is built from the throwable's toString and an optional source line. Either
			// part may be null and is then left out.
			Alert a=new Alert(
				"程序错误",
				"错误信息:"+
				(t==null?"":t.toString())+
				(message==null?"":("\n错误来源:"+message)),null,AlertType.ERROR);
			// FOREVER keeps the alert up until the user dismisses it.
			a.setTimeout(Alert.FOREVER);

			display.setCurrent(a);
		}
	}

	/** 绘制带阴影的文本 */
	public static void drawText(Graphics g,int color,String s,int x,int y,int anchor)
	{
		// The caller's current colour is used for the main text and is also what remains set
		// afterward.
		int originalColor=g.getColor();      

		//绘制黑影
		g.setColor(color);
		// The shadow sits 1 px right and 1 px below the text, under the same anchor.
		g.drawString(s,x+1,y+1,anchor);      

		//绘制原始颜色文本
		g.setColor(originalColor);
		g.drawString(s,x,y,anchor);
	}

	/** 用 DirectGraphics 实现带锚点和变换的区域绘制 */
	public static void drawRegion(Graphics g,Image src,
		int x_src,int y_src,
		int width,int height,
		int transform,
		int x_dest,int y_dest,
		int anchor) throws IllegalArgumentException
	{
		//锁定锚点
		switch(anchor)
		{
		// Only the nine single-horizontal plus single-vertical anchor pairs pass. Anything else
		// throws before any drawing.
		case Graphics.TOP|Graphics.LEFT:
		case Graphics.TOP|Graphics.HCENTER:
		case Graphics.TOP|Graphics.RIGHT:
		case Graphics.VCENTER|Graphics.LEFT:
		case Graphics.VCENTER|Graphics.HCENTER:
		case Graphics.VCENTER|Graphics.RIGHT:
		case Graphics.BOTTOM|Graphics.LEFT:
		case Graphics.BOTTOM|Graphics.HCENTER:
		case Graphics.BOTTOM|Graphics.RIGHT:                
			break;
		default:
			//非法锚点,基本上此方法会失效...
			throw new IllegalArgumentException();
		}

		// This emulates a region draw with anchor and transform. The clip is set to the
		// destination rectangle, and then the whole image is drawn with the DirectGraphics flip or
		// rotation, offset so that the wanted source region lands inside the clip.
		DirectGraphics nDG;
		int nRotation=0,nTransX=0,nTransY=0,nSrcX=0,nSrcY=0;

		//锚点有效
		nDG=DirectUtils.getDirectGraphics(g);

		// Transforms 4 and 16 rotate by a quarter turn, so the drawn box is height wide and width
		// tall, and the anchor offsets swap.
		if(transform!=4&&transform!=16)
		{
			// The anchor becomes an offset, e.g. HCENTER|VCENTER for a 40×30 region gives nTransX
			// -20 and nTransY -15.
			nTransX=-((anchor&Graphics.RIGHT)!=0?width:
				(anchor&Graphics.HCENTER)!=0?(width>>1):0);

			nTransY=-((anchor&Graphics.BOTTOM)!=0?height:
				(anchor&Graphics.VCENTER)!=0?(height>>1):0);
		}
		else
		{
			//长宽颠倒
			nTransX=-((anchor&Graphics.RIGHT)!=0?height:
				(anchor&Graphics.HCENTER)!=0?(height>>1):0);

			nTransY=-((anchor&Graphics.BOTTOM)!=0?width:
				(anchor&Graphics.VCENTER)!=0?(width>>1):0);        
		}

		// The codes used are 0 none, 1 horizontal flip, 2 vertical flip, 3 or 8 a half turn, 4 a
		// 270° turn and 16 a 90° turn. Any other code throws.
		switch(transform)
		{
		case 0:
			//不旋转
			nRotation=0;
			g.setClip(x_dest+nTransX,y_dest+nTransY,width,height);
			nSrcX=x_src;
			nSrcY=y_src;
			break;
		case 1:
			//水平镜像
			nRotation=DirectGraphics.FLIP_HORIZONTAL;
			g.setClip(x_dest+nTransX,y_dest+nTransY,width,height);
			// After a horizontal flip the region's left edge is measured from the image's right
			// edge. With image width 100, x_src 20 and width 30, the left edge is 100-20-30 = 50.
			nSrcX=src.getWidth()-x_src-width;
			nSrcY=y_src;
			break;
		case 2:
			//垂直镜像
			nRotation=DirectGraphics.FLIP_VERTICAL;
			g.setClip(x_dest+nTransX,y_dest+nTransY,width,height);
			nSrcX=x_src;
			nSrcY=src.getHeight()-y_src-height;
			break;
		case 3:
		case 8:
			//旋转180
			nRotation=180;
			g.setClip(x_dest+nTransX,y_dest+nTransY,width,height);
			nSrcX=src.getWidth()-x_src-width;
			nSrcY=src.getHeight()-y_src-height;
			break;
		// The clip uses the swapped size. The source offsets also swap axes, because the drawn
		// image is turned a quarter.
		case 4:
			//旋转270,长宽颠倒
			nRotation=270;
			g.setClip(x_dest+nTransX,y_dest+nTransY,height,width);
			nSrcX=src.getHeight()-y_src-height;
			nSrcY=x_src;
			break;
		case 16:
			//旋转90,长宽颠倒
			nRotation=90;
			g.setClip(x_dest+nTransX,y_dest+nTransY,height,width);
			nSrcX=y_src;
			nSrcY=src.getWidth()-x_src-width;
			break;
		default:
			throw new IllegalArgumentException("此异常由FrameCanvas的drawRegionImage(Graphics g,Image img,int x_src,int y_src,int width,int height,int transform,int x_dest,int y_dest)方法抛出,参数transform无效。");
		}

		// Drawing the whole image at destination minus source offset puts the chosen region
		// exactly at the clipped box.
		nDG.drawImage(src,
			-nSrcX+x_dest+nTransX,               //遮罩画布X-画布当前位置X+图片显示X=图片显示X-当前可操作显示X
			-nSrcY+y_dest+nTransY,               //遮罩画布Y-画布当前位置Y+图片显示Y=图片显示Y-当前可操作显示Y
			Graphics.TOP|Graphics.LEFT,
			nRotation);

		//还原裁剪
		g.setClip(0,0,Integer.MAX_VALUE,Integer.MAX_VALUE);
	}

	////////////////////////////////////////////////////////////////////////////
	//游戏用成员函数： 
	////////////////////////////////////////////////////////////////////////////

	/** 设置当前场景 */
	public final void setScene(Scene scene)
	{
		//保存当前时间定时,只在过渡场景切换生效
		if(this.transitioning==false)
		{
			// During a transition the timer holds the 50 ms shortcut and the real period is
			// already in savedTime, so it is saved only outside one.
			this.savedTime=getTime();
		}

		//过渡无效
		this.transitioning=false;

		//旧场景无效
		if(this.currentScene!=null)
		{
			// The old scene is dropped and collected before prepare(), which frees its memory
			// first. Until the new scene is assigned, the loop draws a black screen.
			this.currentScene=null;
			System.gc();
		}

		//准备主场景
		if(scene!=null)
		{
			scene.prepare();

			this.transitionFrame=0;
			this.transitionTotal=scene.getLength();

			// transitioning was cleared above, so this setTime(50) goes to the frame timer rather
			// than to savedTime.
			if(transitionTotal>0)
			{
				//设置定时为短时,以保证下一个场景速度
				setTime(50L);

				//过渡有效,状态为真
				this.transitioning=true;

				//最初标志
				this.transitionPending=true;
			}
			else
				//过渡无效,转为主场景运作
			{
				//按键不工作
				this.keyState=0;
				this.lastKey=0;

				// A scene with no steps starts at once, with key state cleared so keys held during
				// the switch do not leak into it.
				scene.start();
			}
		}
		//设定主场景
		this.currentScene=scene;
	}

	/** 设置当前预加载场景 */
	public final void setPreloadScene(Scene scene)
	{
		//注意不使用保存时间

		//预加载无效
		this.preloadScene=scene;
		// Replacing a staged scene resets its progress. It advances only if getLength() is above
		// 0.
		this.preloading=false;

		//准备预加载场景
		if(preloadScene!=null)
		{
			preloadScene.prepare();
			this.preloadFrame=0;
			this.preloadTotal=preloadScene.getLength();

			if(preloadTotal>0)
			{
				this.preloading=true;
			}
		}
	}

	/** 使用带有过渡的预加载,以实现过渡场景切换  */
	public final void usePreload()
	{
		//必须的
		if(preloadScene==null)
		{
			// usePreload() needs setPreloadScene() to have been called first.
			throw new RuntimeException("此异常由FrameCanvas的usePreloadFrame()方法抛出,必须先设置预加载框架。");
		}
		
		//保存当前时间定时
		if(this.transitioning==false)
		{
			this.savedTime=getTime();
		}

		//旧场景无效
		if(this.currentScene!=null)
		{
			this.currentScene=null;
			System.gc();
		}

		// This is the same lock the loop holds while it advances the staged scene. Progress and
		// the scene object therefore move over together, and the transition resumes where the
		// preload stopped.
		synchronized(this)
		{
			//配置主循环过渡
			this.transitionTotal=this.preloadTotal;
			this.transitionFrame=this.preloadFrame;

			//设定主场景
			this.currentScene=preloadScene;

			//预加载场景初始化
			this.preloadScene=null;
		}

		//定时接着上一个
		if(this.preloading)
		{
			//调整定时,短时
			// Set on the timer itself: during a transition setTime would store 50 into savedTime.
			this.frameTimer.duration=50L;

			//过渡有效
			this.transitioning=true;

			//最初
			this.transitionPending=true;
		}
		else
			//过渡无效
		{
			//更新状态
			this.transitioning=false;

			//按键不工作
			this.keyState=0;
			this.lastKey=0;

			//保存的场景,运作
			this.currentScene.start();
		}
	}

	//////////////////////////////////////////////////////////////////////////////
	//定时器控制地区
	//////////////////////////////////////////////////////////////////////////////

	/** 设置定时器的间隔;如果处理过渡场景,则设置保存定时器时间 */
	private void setTime(long t)
	{
		// During a transition the new value is kept for when the transition ends instead of
		// changing the 50 ms pace.
		if(this.transitioning)
		{
			this.savedTime=t;
		}
		else
		{
			this.frameTimer.duration=t;
		}
	}

	/** 获取定时器内的时间 */
	private long getTime()
	{
		return this.frameTimer.duration;
	}

	////////////////////////////////////////////////////////////////////////////
	//非公用按键地区
	////////////////////////////////////////////////////////////////////////////

	/** 对按键事件实现映射 */
	private int mapKey(int keyCode)
	{
		//左软键?
		if(keyCode==this.softLeftKey)
		{
			// Soft keys are checked first, so they win even if their device code matches a digit
			// or game action.
			return KEY_LEFT_SOFT;
		}
		//右软键?
		if(keyCode==this.softRightKey)
		{
			return KEY_RIGHT_SOFT;
		}

		switch(keyCode)
		{
		case Canvas.KEY_POUND:
			return GameScreen2.KEY_POUND;
		case Canvas.KEY_STAR:
			return GameScreen2.KEY_STAR;
		case Canvas.KEY_NUM0:
			return GameScreen2.KEY_0;
		case Canvas.KEY_NUM1:
			return GameScreen2.KEY_1;
		case Canvas.KEY_NUM2:
			return GameScreen2.KEY_2;
		case Canvas.KEY_NUM3:
			return GameScreen2.KEY_3;
		case Canvas.KEY_NUM4:
			return GameScreen2.KEY_4;
		case Canvas.KEY_NUM5:
			return GameScreen2.KEY_5;
		case Canvas.KEY_NUM6:
			return GameScreen2.KEY_6;
		case Canvas.KEY_NUM7:
			return GameScreen2.KEY_7;
		case Canvas.KEY_NUM8:
			return GameScreen2.KEY_8;
		case Canvas.KEY_NUM9:
			return GameScreen2.KEY_9;
		default:
			{
				//翻译一下方向键
				switch(super.getGameAction(keyCode))
				{
				// super is needed because this class overrides getGameAction() with its own
				// remapping of already-mapped flags.
				case Canvas.UP:
					//上
					return KEY_UP;
				case Canvas.LEFT:
					//左
					return KEY_LEFT;
				case Canvas.RIGHT:
					//右
					return KEY_RIGHT;
				case Canvas.DOWN:
					//下
					return KEY_DOWN;
				case Canvas.FIRE:
					//确定
					return KEY_FIRE;
				// Codes with no mapping and no game action become 0, no key, so they set no bit.
				default:
					return 0;
				}                
			}
		}
	}

	/** 把映射后的数字键转换为方向键 */
	public final int getGameAction(int keyCode)
	{
		// This works on flags from mapKey(), not raw device codes. Digits 2, 4, 5, 6 and 8 become
		// up, left, fire, right and down, and any other value is returned unchanged.
		switch(keyCode) 
		{            
		case KEY_2:
			return KEY_UP;
		case KEY_4:
			return KEY_LEFT;
		case KEY_5:
			return KEY_FIRE;        
		case KEY_6:
			return KEY_RIGHT;
		case KEY_8:
			return KEY_DOWN;
		default:
			return keyCode;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//游戏用成员函数： 
	///////////////////////////////////////////////////////////////////////////

	/** 显示画布 ,显式设置当前可视组件(游戏屏幕) */
	public final void show()
	{
		//全屏显示
		display.setCurrent(this);
	}

	/** 显示错误信息 */
	public final void reportError(Throwable t,String message)
	{
		// Errors are shown on this canvas's display.
		showError(t,message,this.display);
	}

	/** 开始游戏 */
	public final void startLoop()
	{
		//检查主循环是否可用
		if(this.loopEnabled)
		{
			//主循环开始运行
			running=true;
				
			//游戏主循环线程
			new Thread(this.mainLoop).start();
		}
	}

	/** 停止主循环 */
	private void stop()
	{
		// The loop thread only sees this at its next check, so one more frame may run.
		running=false;
	}

	/** 停止主循环并退出 */
	public final void exit()
	{
		running=false;

		// The loop is told to stop but not waited for before the MIDlet reports itself destroyed.
		midlet.notifyDestroyed();
	}

	///////////////////////////////////////////////////////////////////////////
	//硬件按键控制 常量
	///////////////////////////////////////////////////////////////////////////

	public static final int KEY_0=0x00000020;
	/**
	 * Each constant is a single distinct bit, so any set of held keys fits in keyState and can be
	 * tested with a mask.
	 */
	public static final int KEY_1=0x00000040;
	public static final int KEY_2=0x00000080;
	public static final int KEY_3=0x00000100;
	public static final int KEY_4=0x00000200;
	public static final int KEY_5=0x00000400;
	public static final int KEY_6=0x00000800;
	public static final int KEY_7=0x00001000;
	public static final int KEY_8=0x00002000;
	public static final int KEY_9=0x00004000;
	public static final int KEY_POUND=0x00010000;
	public static final int KEY_STAR=0x00008000;
	public static final int KEY_UP=0x00000002;
	public static final int KEY_DOWN=0x00000004;
	public static final int KEY_LEFT=0x00000008;
	public static final int KEY_RIGHT=0x00000010;
	public static final int KEY_FIRE=0x00000001;
	public static final int KEY_LEFT_SOFT=0x00020000;
	public static final int KEY_RIGHT_SOFT=0x00040000;
}
