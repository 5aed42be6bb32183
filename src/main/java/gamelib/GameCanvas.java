package gamelib;

import java.awt.Canvas;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.ArrayList;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

/**
 * An AWT canvas that runs a sprite game. After InitCanvas, the subclass names its images and
 * sounds relative to the base URL. Run on a thread, the canvas loads them, hands the images to
 * setImages, and then calls nextFrame at a steady rate; each frame draws the visible sprites in
 * array order through an off-screen image. Each image file is a ZIP of PNG images, read in order.
 * Mouse presses, moves and drags are kept in m_saveEvent and handed to processEvent once init is
 * done; keys go on to the AWT 1.0 handlers such as keyDown.
 */
public abstract class GameCanvas extends Canvas implements Runnable
{
	/**
	 * 40 ms per frame gives 25 frames a second.
	 */
	private static final int	FRAME_MS = 40;
	
	protected SpriteBase[]		m_sprites = new SpriteBase[0];
	protected Event				m_saveEvent;
	protected volatile boolean	m_bInitDone = false;
	protected boolean			m_bSoundEnabled = true;
	protected String			m_strDataFile;
	protected String[]			m_strImages;
	protected String[]			m_strSounds;
	protected int[]				m_nDataFile;
	protected String[]			m_strStrings;
	protected User				m_user;
	
	private URL					m_urlBase;
	private Clip[]				m_sounds;
	private BufferedImage		m_offscreen;
	
	public void InitCanvas(URL urlBase, User user, String dataFileName, int nGameTypeID)
	{
		m_urlBase = urlBase;
		m_user = user;
		m_strDataFile = dataFileName;
	}
	
	/**
	 * No game here names a data file: the subclass sets m_nDataFile, m_strImages, m_strSounds and
	 * m_strStrings itself, so nothing is read.
	 */
	public void loadDataFile(URL urlBase)
	{
	}
	
	public abstract boolean processEvent();
	
	public abstract boolean initGame();
	
	/**
	 * Receives the loaded images; from then on, events reach the game.
	 */
	public void setImages(Image[] img, Object[] objData)
	{
		// Set on the game thread and read in handleEvent on the AWT event thread, hence volatile.
		m_bInitDone = true;
	}
	
	public void run()
	{
		loadMedia();
		
		// If initGame fails, the thread ends and no frame is ever run.
		if (!initGame()) return;
		
		while (true)
		{
			// The deadline is taken before nextFrame, so drawing time counts toward the 40 ms. A
			// frame that overruns sleeps 0 and the next one starts at once.
			long nextMs = System.currentTimeMillis() + FRAME_MS;
			nextFrame();
			
			try
			{
				Thread.sleep(Math.max(0, nextMs - System.currentTimeMillis()));
			}
			catch (InterruptedException e)
			{
				return;
			}
		}
	}
	
	/**
	 * Loads every image in m_strImages and every sound in m_strSounds, then calls setImages. A
	 * sound that cannot be opened, as on a machine with no sound device, stays silent.
	 */
	protected void loadMedia()
	{
		ArrayList<Image> images = new ArrayList<Image>();
		
		// One try covers every file, so a failure skips all later image files. Images read before
		// it are still handed on.
		try
		{
			for (String strName : m_strImages)
			{
				ZipInputStream zip = new ZipInputStream(new URL(m_urlBase, strName).openStream());
				
				while (zip.getNextEntry() != null)
				{
					// Indices in setImages follow file order, then entry order inside each ZIP. An
					// entry that no reader accepts adds null.
					images.add(ImageIO.read(zip));
				}
				zip.close();
			}
		}
		catch (Exception e)
		{
			System.out.println("GameCanvas images: " + e);
		}
		
		m_sounds = new Clip[m_strSounds.length];
		
		for (int i = 0; i < m_strSounds.length; i++)
		{
			try
			{
				m_sounds[i] = AudioSystem.getClip();
				m_sounds[i].open(AudioSystem.getAudioInputStream(new URL(m_urlBase, m_strSounds[i])));
			}
			catch (Exception e)
			{
				// A null slot makes playSound skip that sound.
				m_sounds[i] = null;
			}
		}
		
		setImages(images.toArray(new Image[0]), null);
	}
	
	public void nextFrame()
	{
		repaint();
	}
	
	public void update(Graphics g)
	{
		// The default update clears the canvas before paint. Skipping the clear avoids flicker,
		// since paint copies the whole off-screen image.
		paint(g);
	}
	
	public void paint(Graphics g)
	{
		if (m_offscreen == null)
		{
			// The buffer is sized at the first paint and is never resized or cleared, so the first
			// sprites drawn must cover the whole area.
			m_offscreen = new BufferedImage(getWidth(), getHeight(), BufferedImage.TYPE_INT_RGB);
		}
		
		Graphics gOff = m_offscreen.getGraphics();
		
		// Array order is draw order, so later sprites land on top. Null entries are skipped.
		for (SpriteBase sprite : m_sprites)
		{
			if (sprite != null && sprite.visible())
			{
				sprite.draw(gOff);
			}
		}
		gOff.dispose();
		
		g.drawImage(m_offscreen, 0, 0, null);
	}
	
	public boolean handleEvent(Event evt)
	{
		if (evt.id == Event.MOUSE_DOWN || evt.id == Event.MOUSE_MOVE || evt.id == Event.MOUSE_DRAG)
		{
			m_saveEvent = evt;
			// The event is saved even before init is done, but it is then reported as unhandled
			// and never processed.
			return m_bInitDone && processEvent();
		}
		
		return super.handleEvent(evt);
	}
	
	public void enableSound(boolean bEnable)
	{
		m_bSoundEnabled = bEnable;
	}
	
	public void playSound(int nSound)
	{
		Clip clip = m_sounds[nSound];
		
		if (m_bSoundEnabled && clip != null)
		{
			// Stopping and rewinding first makes a sound that is still playing restart from its
			// beginning.
			clip.stop();
			clip.setFramePosition(0);
			clip.start();
		}
	}
	
	public void handCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}
	
	public void normalCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	}
	
	public void waitCursor()
	{
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}
}
