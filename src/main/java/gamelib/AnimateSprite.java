package gamelib;

import java.awt.Graphics;
import java.awt.Image;

/**
 * A sprite that shows one frame of an image cut into columns by rows of equal frames. Frame n
 * sits at column n % columns and row n / columns.
 */
public class AnimateSprite extends Sprite
{
	protected int	m_nColumns;
	protected int	m_nRows;
	protected int	m_nFrame = 0;
	
	/**
	 * The last argument is null everywhere in this game, and nothing here reads it.
	 */
	public AnimateSprite(Image image, int nColumns, int nRows, Object unused)
	{
		setImage(image);
		m_nColumns = nColumns;
		m_nRows = nRows;
	}
	
	public void setFrame(int nFrame)
	{
		m_nFrame = nFrame;
	}
	
	public int getFrame()
	{
		return m_nFrame;
	}
	
	public int getWidth()
	{
		// Integer division, so the image width should be a whole multiple of the column count: 100
		// pixels in 3 columns gives 33-pixel frames, and the last pixel column is never drawn.
		return super.getWidth() / m_nColumns;
	}
	
	public int getHeight()
	{
		return super.getHeight() / m_nRows;
	}
	
	public AnimateSprite copy()
	{
		try
		{
			// Sprite implements Cloneable, so this never throws. The copy is shallow and shares
			// the same Image.
			return (AnimateSprite) clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError(e);
		}
	}
	
	public void draw(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		// With 4 columns and 20-pixel frames, frame 6 is read from column 2, row 1, so sx is 40
		// and sy is h.
		int sx = (m_nFrame % m_nColumns) * w;
		int sy = (m_nFrame / m_nColumns) * h;
		
		g.drawImage(m_image, m_x, m_y, m_x + w, m_y + h, sx, sy, sx + w, sy + h, null);
	}
}
