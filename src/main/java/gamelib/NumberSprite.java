package gamelib;

import java.awt.Graphics;

/**
 * Draws a number from an image strip of the ten digits 0..9. Alignment 0 starts the number at
 * the x position, 1 centres it there and 2 ends it there. Padding is the least number of digits
 * shown, filled with leading zeros.
 */
public class NumberSprite extends Sprite
{
	private int		m_nNumber = 0;
	private int		m_nAlignment = 0;
	private int		m_nPadding = 1;
	
	/**
	 * Both flags are false everywhere in this game, and nothing here reads them.
	 */
	public NumberSprite(boolean bUnusedA, boolean bUnusedB)
	{
	}
	
	public void setNumber(int nNumber)
	{
		m_nNumber = nNumber;
	}
	
	public int getNumber()
	{
		return m_nNumber;
	}
	
	public void setAlignment(int nAlignment)
	{
		m_nAlignment = nAlignment;
	}
	
	public void setPadding(int nPadding)
	{
		m_nPadding = nPadding;
	}
	
	public void draw(Graphics g)
	{
		// Padding 3 turns 7 into "007". A wider number is never cut.
		String strDigits = String.format("%0" + m_nPadding + "d", m_nNumber);
		// The image must be ten equal digit widths side by side.
		int w = getWidth() / 10;
		int h = getHeight();
		// With alignment 1, 3 digits and 12-pixel digits, x moves left by 18 to centre the number.
		// With alignment 2 it moves left by 36.
		int x = m_x - m_nAlignment * strDigits.length() * w / 2;
		
		for (int i = 0; i < strDigits.length(); i++, x += w)
		{
			int sx = (strDigits.charAt(i) - '0') * w;
			g.drawImage(m_image, x, m_y, x + w, m_y + h, sx, 0, sx + w, h, null);
		}
	}
}
