package gamelib;

import java.awt.Graphics;

/**
 * What a GameCanvas holds and draws: a position and whether it is shown. A new sprite is shown.
 */
public abstract class SpriteBase
{
	protected int		m_x = 0;
	protected int		m_y = 0;
	protected boolean	m_bVisible = true;
	
	public void setPosition(int x, int y)
	{
		m_x = x;
		m_y = y;
	}
	
	public void show(boolean bShow)
	{
		m_bVisible = bShow;
	}
	
	public boolean visible()
	{
		return m_bVisible;
	}
	
	/**
	 * GameCanvas.paint calls this only while visible() is true.
	 */
	public abstract void draw(Graphics g);
}
