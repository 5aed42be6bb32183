package gamelib;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A sprite drawn from one whole image.
 */
public class Sprite extends SpriteBase implements Cloneable
{
	protected Image		m_image;
	
	public void setImage(Image image)
	{
		m_image = image;
	}
	
	public int getWidth()
	{
		return m_image.getWidth(null);
	}
	
	public int getHeight()
	{
		return m_image.getHeight(null);
	}
	
	/**
	 * True when the sprite is shown and (x, y) lies inside it.
	 */
	public boolean hittest(int x, int y)
	{
		// Right and bottom edges are exclusive: at x 10 with width 20, only x 10 to 29 hit.
		return m_bVisible && x >= m_x && y >= m_y && x < m_x + getWidth() && y < m_y + getHeight();
	}
	
	public void draw(Graphics g)
	{
		g.drawImage(m_image, m_x, m_y, null);
	}
}
