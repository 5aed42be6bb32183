package gamelib;

import java.awt.Image;

/**
 * A button cut into frames like an AnimateSprite. It shows its over frame under the pointer, its
 * normal frame otherwise, and its disabled frame while disabled; a disabled frame of -1 hides the
 * button while it is disabled.
 */
public class ButtonSprite extends AnimateSprite
{
	private int		m_nOverFrame;
	private int		m_nNormalFrame;
	private int		m_nDisabledFrame;
	private boolean	m_bEnabled = true;
	
	public ButtonSprite(Image image, int nColumns, int nRows, int nOverFrame, int nNormalFrame, int nDisabledFrame)
	{
		super(image, nColumns, nRows, null);
		m_nOverFrame = nOverFrame;
		m_nNormalFrame = nNormalFrame;
		m_nDisabledFrame = nDisabledFrame;
		setFrame(nNormalFrame);
	}
	
	/**
	 * Also shows the button again, unless it is disabled with no disabled frame.
	 */
	public void enable(boolean bEnable)
	{
		m_bEnabled = bEnable;
		// show comes first so that visible() below sees the new state. A hidden button keeps
		// whatever frame it had.
		show(bEnable || m_nDisabledFrame != -1);
		if (visible()) setFrame(bEnable ? m_nNormalFrame : m_nDisabledFrame);
	}
	
	public boolean enabled()
	{
		return m_bEnabled;
	}
	
	/**
	 * Shows the over frame while (x, y) is on the button, and tells whether it is.
	 */
	public boolean onMouseMove(int x, int y)
	{
		// hittest is false while the button is hidden, so a hidden button gets its normal frame
		// here.
		boolean bOver = hittest(x, y);
		setFrame(bOver ? m_nOverFrame : m_nNormalFrame);
		return bOver;
	}
}
