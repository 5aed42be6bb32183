/*
 * Runs a sudoku game screen on top of the gamelib canvas. setImages builds every sprite once;
 * after that, keyDown, processEvent and handleClick change the board and the menus, and nextFrame
 * advances the clock, the win delay and the note-pruning sweep. The state number decides which
 * input is honoured, and setState shows or enables the sprites for that screen. The board lives in
 * the cell sprites, whose frame numbers hold both digit and kind; m_marks holds the pencil notes,
 * and a Solver builds puzzles and judges notes. InitCanvas must run before setImages, because
 * setImages reads the grid geometry that InitCanvas stores.
 */
package sudoku;

import gamelib.AnimateSprite;
import gamelib.ButtonSprite;
import gamelib.GameCanvas;
import gamelib.NumberSprite;
import gamelib.Sprite;
import gamelib.SpriteBase;
import gamelib.User;

import java.awt.Event;
import java.awt.Image;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Random;

/**
 * Game canvas for the sudoku screen. m_state values: 0 title, 1 playing, 2 win, 3 quit menu, 4
 * paused, 5 casino menu. Cell sprites encode both digit and kind in one frame number: frame % 10
 * is the digit index (0..8), and frame / 10 is the kind. Kind 1 is a given, set by SetInitialState
 * as digit + 10. Kind 2 is a player entry with no clash, set as digit + 20. Kind 0 is a player
 * entry that clashes with another cell, set by markConflicts.
 */
public class SudokuCanvas extends GameCanvas
{
	private final boolean	m_unusedFlag = false;
	
    /**
     * Grid origin and size, copied from m_nDataFile in setImages. The origin is the top-left pixel
     * of cell (0,0).
     */
    private int		m_gridX = 0;
    private int		m_gridY = 0;
    private int		m_gridWidth = 0;
    private int		m_gridHeight = 0;
    /**
     * Cell size in pixels, taken from the selector image and not from the grid size divided by
     * nine. Click mapping and every cell and note position depend on it.
     */
    private int		m_cellWidth = 0;
    private int		m_cellHeight = 0;
    private int		m_unusedA = 0;
    private int		m_unusedB = 0;   
    /**
     * Current screen state, using the values listed above. It is written only at the end of
     * setState.
     */
    volatile int	m_state = 0;
    /**
     * Scratch grid of digit indices 0..8, with -1 for an empty cell. SetInitialState fills it, and
     * removeWrongNote rebuilds it from the visible cells before each solver pass.
     */
    private int[][]	m_digits;
    /**
     * Index of the highlighted selector. Values 0..8 pick digits 1..9, and 9 is the erase slot.
     */
    private int		m_selectedDigit;
    /**
     * Frames left before the Continue button is enabled on the win screen. setState(2) sets it to
     * 20.
     */
    private int		m_delayTicks;
    private int		m_unusedCount = 0;
    
    /**
     * Pencil notes indexed as [row][col][digit index]; true means the note is on.
     */
    private boolean[][][] m_marks;

    private Random	m_random;
    /**
     * Play time in ms. updateTimer adds the wall-clock time since m_lastTickMs, so m_lastTickMs
     * must be reset to now whenever elapsed time should not count, as on resume.
     */
    private long	m_elapsedMs;
    private long	m_lastTickMs;

    private Sprite				m_spriteStatus;
    private Sprite				m_spritePause;
    private Sprite				m_spriteUnused = null;
    private Sprite				m_spriteCasino;
    private Sprite				m_spriteBoard;	
    private Sprite				m_spriteTitle;
    private Sprite				m_spriteMenu;
    private Sprite				m_spriteResult;
    private NumberSprite		m_timeHours;
    private NumberSprite		m_timeMinutes;
    private NumberSprite		m_timeSeconds;
    private NumberSprite		m_resultHours;
    private NumberSprite		m_resultMinutes;
    private NumberSprite		m_resultSeconds;
    private NumberSprite		m_levelNumber;
    private NumberSprite		m_playDifficultySprite;
    /**
     * Ten selector highlights and ten palette digits, stacked at x 1 with one per cell height.
     * Index 9 of each array is the erase slot.
     */
    private AnimateSprite[]		m_digitSelectors;
    private AnimateSprite[]		m_digitPalette;
    private AnimateSprite[][]	m_cells;
    /**
     * Nine note sprites per cell. refreshNotes fills the slots in order, so a slot's position is
     * not tied to the digit it shows.
     */
    private AnimateSprite[][][]	m_noteCells;
    
    private ButtonSprite		m_buttonQuit;
    private ButtonSprite		m_buttonNoteOn;
    private ButtonSprite		m_buttonNoteOff;
    private ButtonSprite		m_buttonSound;
    private ButtonSprite		m_buttonLevelDown;
    private ButtonSprite		m_buttonLevelUp;
    private ButtonSprite		m_buttonStart;
    private ButtonSprite		m_buttonPause;
    private ButtonSprite		m_buttonResume;
    private ButtonSprite		m_buttonContinue;
    private ButtonSprite		m_buttonCasino;
    private ButtonSprite		m_buttonCancel;
    private ButtonSprite		m_buttonAbandon;
    private ButtonSprite		m_buttonRestart;
    private ButtonSprite		m_buttonKeepPlaying;
    
    /**
     * Set by the 'm' key and kept until StartPlaying clears it. While it is set, each placed digit
     * raises m_bCheckPending so that nextFrame prunes the notes again.
     */
    private boolean				m_bAutoCheck;
    private boolean				m_bCheckPending;
    
    /**
     * Guards board and note changes made by keyDown and handleClick against the per-frame work in
     * nextFrame.
     */
    private Object m_lock = new Object();

    /**
     * Generator for the current puzzle. It is kept so that a restart can show the same givens
     * again without generating a new puzzle.
     */
    private Solver m_solver;
    
	public boolean keyDown(Event event, int key)
	{
		// Keys are ignored until the base canvas reports that initialisation is done.
		if(!m_bInitDone) return false;
		
		// The sound toggle works on every screen except the title. It returns before the state
		// switch, so 's' never also ends a pause.
		if(m_state != 0)
		{
			switch(key)
			{
				case 's':
				case 'S':
					enableSound(!m_bSoundEnabled);
					return true;
			}
		}
		
		switch(m_state)
		{
			case 1:
			{
				synchronized (m_lock)
				{
					switch (key)
					{
						// Delete and Backspace move the highlight to slot 9, which handleClick
						// treats as erase.
						case Event.DELETE:
						case Event.BACK_SPACE:
							m_digitSelectors[m_selectedDigit].setFrame(0);
							m_selectedDigit = 9;
							m_digitSelectors[m_selectedDigit].setFrame(1);
							break;
						case '1':
						case '2':
						case '3':
						case '4':
						case '5':
						case '6':
						case '7':
						case '8':
						case '9':
							m_digitSelectors[m_selectedDigit].setFrame(0);
							// Maps '1'..'9' to indices 0..8, so '4' selects index 3.
							m_selectedDigit = key - '1';
							m_digitSelectors[m_selectedDigit].setFrame(1);
							break;
						case 'm':
						case 'M':
						{
							int row;
							int col;
							int i;
							
							//mark off all the invalid notes
							for (row = 0; row < 9; row++)
							{
								for (col = 0; col < 9; col++)
								{
									// A hidden cell sprite means the cell holds no digit, and only
									// those cells get all nine notes.
									if (m_cells[row][col].visible() == false)
									{
										for (i = 0; i < 9; i++)
										{
											m_marks[row][col][i] = true;
										}
										refreshNotes(row, col);
									}
								}
							}
							
							//using this costs a minute of play time
							m_elapsedMs += 60000;
							
							// Turns on pruning. From the next frame on, nextFrame calls
							// removeWrongNote once per frame until it finds nothing to remove, so
							// impossible notes disappear one at a time.
							m_bAutoCheck = true;
							m_bCheckPending = true;
							break;
						}
						case 'p':
						case 'P':
							togglePause();
							return true;
					}

					// This break leaves the state switch, not just the key switch, so an unhandled
					// key during play reaches return false.
					break;
				}
			}
			// On the win screen any key returns to the title, which skips both the Continue delay
			// and the casino menu.
			case 2:
				setState(0);
				return true;
			// While paused, any key other than 's' resumes play.
			case 4:
				togglePause();
				return true;
		}
		
		return false;
	}
	
	/**
	 * Only states 1 and 4 are affected; any other state is left unchanged.
	 */
	private void togglePause()
	{
		if (m_state == 1)
		{
			// setState(4) calls updateTimer, so time up to the pause is added before the clock
			// stops advancing.
			setState(4);
			
		}
		else if(m_state == 4)
		{
			// Resetting the tick base first keeps the paused interval out of the total. The
			// updateTimer call that follows adds only a few ms and refreshes the display.
			m_lastTickMs = System.currentTimeMillis();
			updateTimer();
			setState(1);
		}
	}
	
	/**
	 * Handles the event saved by the base canvas. A button press goes to handleClick, a move or
	 * drag updates the hover cursor, and other event kinds are ignored. It always returns true.
	 */
	public boolean processEvent()
	{
		if(m_saveEvent != null)
		{
			Event ev = m_saveEvent;
			
			if(ev.id == Event.MOUSE_DOWN)
			{
				handleClick(ev);
			}
			else if(ev.id == Event.MOUSE_MOVE || ev.id == Event.MOUSE_DRAG)
			{
				updateCursor(ev);
			}
		}
		
		return true;
	}
	
	private boolean updateCursor(Event ev)
	{
		int i;
		ButtonSprite bs;
		boolean bMouseOnButton = false;
		
		for(i = 0 ; i < m_sprites.length ; i++)
		{
			if(m_sprites[i] instanceof ButtonSprite && ((ButtonSprite) m_sprites[i]).enabled())
			{
				bs = (ButtonSprite) m_sprites[i];
				// The call comes before the OR so that every enabled button gets its move
				// notification, instead of stopping at the first button under the mouse.
				bMouseOnButton = bs.onMouseMove(ev.x, ev.y) || bMouseOnButton;
			}
		}
		
		if(bMouseOnButton)
		{
			handCursor();
		}
		else
		{
			normalCursor();
		}
		
		return true;
	}

	/**
	 * Adds the wall-clock time since the last tick to the total and splits the total into hours,
	 * minutes and seconds for the clock sprites. Example: 3,725,000 ms gives 3725 s, which is 1
	 * hour with 125 s left, then 2 minutes with 5 s left, so the sprites get 1, 2 and 5.
	 */
	private void updateTimer()
	{
		long now = System.currentTimeMillis();
		long elapsed = now - m_lastTickMs;
		m_elapsedMs += elapsed;
		m_lastTickMs = now;
		
		int seconds = (int)(m_elapsedMs / 1000);
		int hours = seconds / 3600;
		seconds -= 3600 * hours;
		int minutes = seconds / 60;
		seconds -= 60 * minutes;
		
    	m_timeHours.setNumber(hours);
    	m_timeMinutes.setNumber(minutes);
    	m_timeSeconds.setNumber(seconds);
    	
	}
	
    /**
     * Sets up the resource lists and the grid geometry. It must run before setImages, which reads
     * m_nDataFile.
     */
    public void InitCanvas(URL urlBase, User user, String dataFileName, int nGameTypeID)
	{
		super.InitCanvas(urlBase, user, dataFileName, nGameTypeID);

		// Fixed-size sprite table. setImages fills 861 entries: 1 background, 81 cells, 729 notes,
		// 20 selector and palette sprites, 22 buttons and panels, and 8 number sprites.
		m_sprites = new SpriteBase[1000];
		
		if(dataFileName == null || dataFileName.length() == 0)
		{
			m_strDataFile = "";
		}
		loadDataFile(urlBase);
		
		m_strImages = new String[1];
		
		m_strImages[0] = "sudoku.bin";
		
		// These indices are passed to playSound: 0 when clashes did not grow, 1 when they grew, 2
		// on clicking a given, 3 on a note edit, 4 on a win, and 5 for button clicks and note
		// pruning.
		m_strSounds = new String[6];
		m_strSounds[0] = "sounds/sudoku/Valid.au";
		m_strSounds[1] = "sounds/sudoku/Invalid.au";
		m_strSounds[2] = "sounds/sudoku/Error.au";		
		m_strSounds[3] = "sounds/sudoku/Mark.au";
		m_strSounds[4] = "sounds/sudoku/Win.au";
		m_strSounds[5] = "sounds/sudoku/Click.au";
		
		// These values are assigned after loadDataFile, so they are the geometry that setImages
		// uses.
		m_nDataFile = new int[4];
		
		m_nDataFile[0] = 45;	//x location for the grid
		m_nDataFile[1] = 20;	//y location for the grid
		m_nDataFile[2] = 360;	//width of the grid
		m_nDataFile[3] = 360;	//height of the grid
		
		m_strStrings = new String[0];
    }
	
	public boolean initGame()
    {
		return true;
    }
	
	/**
	 * Places the cell's active notes in the lowest slots, in digit order, and hides the rest.
	 * Example: with marks 2 and 7 set, slots 0 and 1 (top-left and top-middle) show frames 2 and
	 * 7, and slots 2..8 are hidden.
	 */
	private void refreshNotes(int row, int col)
	{
		int next = 0;
		for(int i = 0; i < 9; i++)
		{
			if(m_marks[row][col][i] == true)
			{
				m_noteCells[row][col][next].setFrame(i);
				m_noteCells[row][col][next].show(true);
				next++;
			}
		}
		
		for(int i = next; i < 9; i++)
		{
			m_noteCells[row][col][i].show(false);
		}			
	}    
    
    /**
     * Runs the per-frame update under m_lock. While playing, it runs at most one note-pruning step
     * and advances the clock; on the win screen it counts down m_delayTicks. Other states do
     * nothing here before the base frame runs.
     */
    public synchronized void nextFrame()
    {
		synchronized (m_lock)
		{
	    	switch (m_state)
	    	{
	    		case 1: //playing
				{
					if (m_bAutoCheck && m_bCheckPending)
					{
						// removeWrongNote clears at most one note per call. The pending flag is
						// dropped only when a pass finds nothing, so the sweep repeats until no
						// wrong note is left.
						if (removeWrongNote() == false)
						{
							m_bCheckPending = false;							
						}
					}
					
	    			updateTimer();
	
					break;
				}
	    		case 2: //win
				{
					if(m_delayTicks > 0)
					{
						m_delayTicks--;
						
						// Reaching zero enables Continue once. After that m_delayTicks stays at 0,
						// and the test above skips the block.
						if(m_delayTicks == 0)
						{
					    	m_buttonContinue.enable(true);
						}
					}

					break;
				}	    			
	    	}
		}

    	super.nextFrame();
    }
    
	/**
	 * Builds every sprite once from the loaded images, registers each in m_sprites, then shows the
	 * title. An exception stops the build and is only printed, but the base setImages still runs.
	 */
	public void setImages(Image[] img, Object[] objData)
	{
		try
		{
			m_random = new Random();
			// These objects are created here, so SetInitialState and the click handlers depend on
			// setImages having run first.
			m_marks = new boolean[9][9][9];
			
			m_gridX = m_nDataFile[0];
			m_gridY = m_nDataFile[1];
			m_gridWidth = m_nDataFile[2];
			m_gridHeight =	m_nDataFile[3];

			Sprite spriteTmp;
			int index = 0;

			spriteTmp = new Sprite();
			spriteTmp.setImage(img[0]);
			m_sprites[index++] = spriteTmp;

			Rectangle rect = new Rectangle();
			rect.x = m_gridX;
			rect.y = m_gridY;
			rect.width = m_gridWidth;
			rect.height = m_gridHeight;
			
			m_digitSelectors = new AnimateSprite[10];
			// Prototype sprites are hidden and parked off the grid, then copied for each use.
			AnimateSprite selector = new AnimateSprite(img[3], 1, 2, null);
			selector.show(false);
			selector.setPosition(-1, -1);
			
			m_cellWidth = selector.getWidth();
			m_cellHeight = selector.getHeight();
			
			m_cells = new AnimateSprite[9][9];
			
			AnimateSprite cell = new AnimateSprite(img[4], 10, 3, null);
			cell.show(false);
			cell.setPosition(-1, -1);

			m_noteCells = new AnimateSprite[9][9][9];
			AnimateSprite note = new AnimateSprite(img[5], 9, 1, null);
			note.show(false);
			note.setPosition(-1, -1);
			
			
			for(int r = 0; r < 9; r++)
			{
				for(int c = 0; c < 9; c++)
				{		
					m_cells[r][c] = cell.copy();
					// Cell (r, c) sits at the origin plus c cell widths across and r cell heights
					// down.
					m_cells[r][c].setPosition(m_gridX + c * m_cellWidth, m_gridY + r * m_cellHeight);
					m_cells[r][c].show(false);
					m_sprites[index++] = m_cells[r][c];

					for(int i = 0; i < 9; i++)
					{
						m_noteCells[r][c][i] = note.copy();
						
						m_noteCells[r][c][i].show(false);
						m_sprites[index++] = m_noteCells[r][c][i];
						// Each cell is split into a 3 by 3 block of note slots. Slot i goes to
						// column i % 3 and row i / 3, so slot 5 is the right column of the middle
						// row.
						m_noteCells[r][c][i].setPosition(
								m_gridX + c * m_cellWidth + (m_cellWidth / 3) * (i % 3),
								m_gridY + r * m_cellHeight + (m_cellHeight / 3) * ( i / 3));
					}
				}
			}
			
			for(int i = 0 ; i < 10 ; i++)
			{
				m_digitSelectors[i] = selector.copy();

				m_digitSelectors[i].setPosition(1, i * m_cellHeight);
				m_digitSelectors[i].show(true);

				m_sprites[index++] = m_digitSelectors[i];
			}

			m_digitPalette = new AnimateSprite[10];
			
			for(int i = 0 ; i < 10 ; i++)
			{
				m_digitPalette[i] = cell.copy();

				m_digitPalette[i].setPosition(1, i * m_cellHeight);
				m_digitPalette[i].show(true);
				// The palette shows the kind-2 frames 20..29, so entry 9 shows frame 29 beside the
				// erase selector.
				m_digitPalette[i].setFrame(20 + i);

				m_sprites[index++] = m_digitPalette[i];
			}
			
			// Digit index 0 starts out selected.
			m_digitSelectors[0].setFrame(1);
			m_selectedDigit = 0;
			
			// The note and sound buttons stay disabled until setState(1) enables them for play.
			m_buttonNoteOn = new ButtonSprite(img[8], 1, 3, 1, 0, 2);
			m_buttonNoteOn.setPosition(420, 210);
			m_sprites[index++] = m_buttonNoteOn;
			m_buttonNoteOn.enable(false);
			
			m_buttonNoteOff = new ButtonSprite(img[9], 1, 3, 1, 0, 2);
			m_buttonNoteOff.setPosition(420, 240);
			m_sprites[index++] = m_buttonNoteOff;
			m_buttonNoteOff.enable(false);
			
			m_buttonSound = new ButtonSprite(img[27], 1, 3, 1, 0, 2);
			m_buttonSound.setPosition(420, 281);
			m_sprites[index++] = m_buttonSound;
			m_buttonSound.enable(false);			
			
			m_buttonQuit = new ButtonSprite(img[10], 1, 2, 1, 0, -1);
			m_buttonQuit.setPosition(420, 323);
			m_sprites[index++] = m_buttonQuit;
			m_buttonQuit.enable(false);						
			
			m_buttonPause = new ButtonSprite(img[6], 1, 2, 1, 0, -1);
			m_buttonPause.setPosition(420, 353);
			m_sprites[index++] = m_buttonPause;
			m_buttonPause.enable(false);						
			
		
			m_spriteBoard = new Sprite();
	        m_spriteBoard.setPosition(125, 100);
			m_spriteBoard.setImage(img[11]);
			m_sprites[index++] = m_spriteBoard;
			m_spriteBoard.show(true);		
			
    	    m_buttonResume = new ButtonSprite(img[7], 1, 2, 1, 0, -1);
    	    m_buttonResume.setPosition(218, 255);
			m_sprites[index++] = m_buttonResume;
			m_buttonResume.enable(false);		
			
			m_spriteCasino = new Sprite();
	        m_spriteCasino.setPosition(58, 67);
			m_spriteCasino.setImage(img[12]);
			m_sprites[index++] = m_spriteCasino;
			m_spriteCasino.show(false);		
			
   	        m_buttonCasino = new ButtonSprite(img[13], 1, 2, 1, 0, -1);
    	    m_buttonCasino.setPosition(71, 189);
			m_sprites[index++] = m_buttonCasino;
			m_buttonCasino.enable(false);		
			
		    m_buttonCancel = new ButtonSprite(img[14], 1, 2, 1, 0, -1);
    	    m_buttonCancel.setPosition(163, 188);
			m_sprites[index++] = m_buttonCancel;
			m_buttonCancel.enable(false);		
			
			m_spritePause = new Sprite();
	        m_spritePause.setPosition(125, 100);
			m_spritePause.setImage(img[25]);
			m_sprites[index++] = m_spritePause;
			m_spritePause.show(false);		
			
			m_spriteMenu = new Sprite();
	        m_spriteMenu.setPosition(125, 100);
			m_spriteMenu.setImage(img[15]);
			m_sprites[index++] = m_spriteMenu;
			m_spriteMenu.show(false);		
			
			m_buttonAbandon = new ButtonSprite(img[16], 1, 2, 1, 0, -1);
			m_buttonAbandon.setPosition(165, 200);
			m_sprites[index++] = m_buttonAbandon;
			m_buttonAbandon.enable(false);		
			
			m_buttonRestart = new ButtonSprite(img[17], 1, 2, 1, 0, -1);
			m_buttonRestart.setPosition(255, 200);
			m_sprites[index++] = m_buttonRestart;
			m_buttonRestart.enable(false);		
			
			m_buttonKeepPlaying = new ButtonSprite(img[18], 1, 2, 1, 0, -1);
			m_buttonKeepPlaying.setPosition(218, 255);
			m_sprites[index++] = m_buttonKeepPlaying;
			m_buttonKeepPlaying.enable(false);
			
			m_spriteTitle = new Sprite();
	        m_spriteTitle.setPosition(125, 100);
			m_spriteTitle.setImage(img[21]);
			m_sprites[index++] = m_spriteTitle;
			m_spriteTitle.show(true);		

			m_buttonStart = new ButtonSprite(img[22], 1, 2, 1, 0, -1);
			m_buttonStart.setPosition(218, 255);
			m_sprites[index++] = m_buttonStart;
			m_buttonStart.enable(true);
			
			m_buttonLevelDown = new ButtonSprite(img[23], 1, 3, 1, 0, 2);
			m_buttonLevelDown.setPosition(213, 220);
			m_sprites[index++] = m_buttonLevelDown;
			m_buttonLevelDown.enable(false);
			
			m_buttonLevelUp = new ButtonSprite(img[24], 1, 3, 1, 0, 2);
			m_buttonLevelUp.setPosition(267, 220);
			m_sprites[index++] = m_buttonLevelUp;
			m_buttonLevelUp.enable(true);			
			
			m_spriteResult = new Sprite();
	        m_spriteResult.setPosition(125, 100);
			m_spriteResult.setImage(img[19]);
			m_sprites[index++] = m_spriteResult;
			m_spriteResult.show(false);		
			
    	    m_buttonContinue = new ButtonSprite(img[20], 1, 2, 1, 0, -1);
    	    m_buttonContinue.setPosition(218, 255);
			m_sprites[index++] = m_buttonContinue;
			m_buttonContinue.enable(false);		

			m_spriteStatus = new Sprite();
	        m_spriteStatus.setPosition(236, 222);
			m_spriteStatus.setImage(img[26]);
			m_sprites[index++] = m_spriteStatus;
			m_spriteStatus.show(false);		

	        m_levelNumber = new NumberSprite(false, false);
	        m_levelNumber.setPosition(250, 230);
	        m_levelNumber.setImage(img[2]);
	        m_levelNumber.setAlignment(1);
	        m_sprites[index++] = m_levelNumber;
	        m_levelNumber.show(true);  
	        // Chosen level, 1..10. It is shown on the title screen and read by StartPlaying and by
	        // the win penalty.
	        m_levelNumber.setNumber(1);
			
	        m_timeHours = new NumberSprite(false, false);
	        m_timeHours.setPosition(440, 109);
	        m_timeHours.setImage(img[2]);
	        m_sprites[index++] = m_timeHours;
	        m_timeHours.show(true);  
	        m_timeHours.setNumber(0);
	        m_timeHours.setAlignment(2);
	        m_timeHours.setPadding(2);
			
	        m_timeMinutes = new NumberSprite(false, false);
	        m_timeMinutes.setPosition(463, 109);
	        m_timeMinutes.setImage(img[2]);
	        m_sprites[index++] = m_timeMinutes;
	        m_timeMinutes.show(true);  
	        m_timeMinutes.setNumber(0);
	        m_timeMinutes.setAlignment(2);
	        m_timeMinutes.setPadding(2);	        
	        
	        m_timeSeconds = new NumberSprite(false, false);
	        m_timeSeconds.setPosition(486, 109);
	        m_timeSeconds.setImage(img[2]);
	        m_sprites[index++] = m_timeSeconds;
	        m_timeSeconds.show(true); 
	        m_timeSeconds.setNumber(0);
	        m_timeSeconds.setAlignment(2);
	        m_timeSeconds.setPadding(2);	        
	        
	        m_playDifficultySprite = new NumberSprite(false, false);
	        m_playDifficultySprite.setPosition(454, 163);
	        m_playDifficultySprite.setImage(img[2]);
	        m_sprites[index++] = m_playDifficultySprite;
	        m_playDifficultySprite.show(true);  
	        m_playDifficultySprite.setNumber(1);
	        m_playDifficultySprite.setAlignment(1);
	        m_playDifficultySprite.setPadding(1);
	        
	        m_resultHours = new NumberSprite(false, false);
	        m_resultHours.setPosition(287, 191);
	        m_resultHours.setImage(img[2]);
	        m_sprites[index++] = m_resultHours;
	        m_resultHours.show(false);  
	        m_resultHours.setAlignment(2);
	        m_resultHours.setPadding(2);
			
	        m_resultMinutes = new NumberSprite(false, false);
	        m_resultMinutes.setPosition(310, 191);
	        m_resultMinutes.setImage(img[2]);
	        m_sprites[index++] = m_resultMinutes;
	        m_resultMinutes.show(false);  
	        m_resultMinutes.setAlignment(2);
	        m_resultMinutes.setPadding(2);
	        
	        m_resultSeconds = new NumberSprite(false, false);
	        m_resultSeconds.setPosition(333, 191);
	        m_resultSeconds.setImage(img[2]);
	        m_sprites[index++] = m_resultSeconds;
	        m_resultSeconds.show(false);  
	        m_resultSeconds.setAlignment(2);
	        m_resultSeconds.setPadding(2);	
	        
	        // Applies the title layout, which also sets the level buttons from the current level
	        // number.
	        setState(0);
			
			System.out.println("Total Sprites: " + index );
		}
		catch(Exception e)
		{
			System.out.println(e.getMessage());
		}
		
		super.setImages(img, objData);
	}
	
    /**
     * Gives the solver the current visible digits as locked cells and lets findSingles narrow the
     * candidates. It then scans the empty cells row by row and clears the first note the solver
     * reports as not possible. It returns true after one removal, with a click sound, and false
     * when no note can be removed, which ends the sweep in nextFrame.
     */
    private boolean removeWrongNote()
	{
		int row;
		int col;
		int i;
		Solver s = new Solver();
		boolean bPossible;
		
		for(row = 0; row < 9; row++)
		{
			for(col = 0; col < 9; col++)
			{
				if(m_cells[row][col].visible())
				{
					// Frame % 10 drops the kind, so givens, clean entries and clashing entries all
					// contribute their digit.
					m_digits[row][col] = m_cells[row][col].getFrame() % 10;
				}
				else
				{
					m_digits[row][col] = -1;
				}
			}
		}					
		
		s.init(m_digits);
		
		for(row = 0; row < 9; row++)
		{
			for(col = 0; col < 9; col++)
			{
				if(m_cells[row][col].visible())
				{
					// Every visible digit is locked, including clashing player entries, so notes
					// are judged against the board as it stands.
					s.lock(row, col);
				}
			}
		}
		
		s.findSingles();
		
		for(row = 0; row < 9; row++)
		{
			for(col = 0; col < 9; col++)
			{	
				if(m_cells[row][col].visible() == false)
				{
					for(i = 0; i < 9; i++)
					{
						bPossible = s.isPossible(row, col, i);
						
						if(bPossible == false && m_marks[row][col][i] == true)
						{
							m_marks[row][col][i] = bPossible;
							refreshNotes(row, col);
							
							playSound(5);
							return true;
						}
					}
				}
			}
		}

		return false;
	}
    
    /**
     * Called for a cell whose digit was just hidden or replaced, but only when that cell had been
     * a clash (kind 0). For each other visible non-given cell in its row, column or box with the
     * same digit, this promotes that cell to kind 2. It then rechecks the cell through
     * markConflicts, because it may still clash with some other cell.
     */
    private void clearConflicts(int row, int col, int digit)
	{
		int j;
		int x, y;
		
		// The frame survives show(false), so this test still reads the kind the cell had before
		// its caller hid or replaced it.
		if(m_cells[row][col].getFrame() / 10 == 0)
		{
			//row
			for(j = 0; j < 9 ; j++)
			{
				// This loop varies the row index, so it scans the cell's column; the next loop
				// scans its row.
				if(j == row) continue;
			
				if(m_cells[j][col].visible() && m_cells[j][col].getFrame() % 10 == digit)
				{
					if((m_cells[j][col].getFrame() / 10 != 1))
					{
						// The cell is promoted to kind 2 first and then rechecked, so a partner
						// that still clashes with some other cell drops back to kind 0.
						m_cells[j][col].setFrame(m_cells[j][col].getFrame() % 10 + 20);
						markConflicts(j, col, m_cells[j][col].getFrame() % 10);
					}
				}
			}
		
			//column
			for(j = 0; j < 9 ; j++)
			{
				if(j == col) continue;
			
				if(m_cells[row][j].visible() && m_cells[row][j].getFrame() % 10 == digit)
				{
					if((m_cells[row][j].getFrame() / 10 != 1))
					{
						m_cells[row][j].setFrame(m_cells[row][j].getFrame() % 10 + 20);
						markConflicts(row, j, m_cells[row][j].getFrame() % 10);
					}
				}
			}
			
			//minigrid
			for (x = (row / 3) * 3; x < (row / 3) * 3 + 3; x++)
			{
				for (y = (col / 3) * 3; y < (col / 3) * 3 + 3; y++)
				{
					// Box cells that share the row or column were already covered by the two loops
					// above.
					if (x == row || y == col) continue;
					
					if (m_cells[x][y].visible() && m_cells[x][y].getFrame() % 10 == digit)
					{
						if ((m_cells[x][y].getFrame() / 10 != 1))
						{
							m_cells[x][y].setFrame(m_cells[x][y].getFrame() % 10 + 20);
							markConflicts(x, y, m_cells[x][y].getFrame() % 10);
						}
					}
				}
			}
		}
	}
    
    /**
     * Counts the visible cells of kind 0. handleClick compares the count before and after an entry
     * to choose the sound.
     */
    private int countConflicts()
	{
		int num = 0;
		int row, col;
		
		for (row = 0 ; row < 9; row++)
		{
			for (col = 0; col < 9 ; col++)
			{
				if (m_cells[row][col].visible() && (m_cells[row][col].getFrame() / 10 == 0))
				{
					 num++;
				}
			}
		}

		return num;
	}
    
    
    /**
     * Starts a new game or restarts the current one. A restart keeps the elapsed time and shows
     * the same puzzle again; a new game zeroes the clock and generates a puzzle. Auto-check is
     * always switched off. If SetInitialState throws, the error is printed and the state is left
     * unchanged.
     */
    private void StartPlaying(boolean restarting)
	{
		m_bAutoCheck = false;
		
		if (!restarting)
		{
			m_elapsedMs = 0;
		}
		
		try
		{
			SetInitialState(m_levelNumber.getNumber(), restarting);
			
			// The tick base is set after generation, so the time spent generating is not counted.
			m_lastTickMs = System.currentTimeMillis();
			updateTimer();
			
			setState(1);
			requestFocus();
		}
		catch (Exception e)
		{
			System.out.println("SudokuCanvas.StartPlaying ERROR: " + e.getMessage());
		}
	}
    
    /**
     * A full grid counts as solved when every cell is visible and of kind 1 or 2; any cell marked
     * as a clash fails the test. Because && binds tighter than ||, the test reads "hidden, or
     * neither given nor clean". The digits are not compared with m_solver.
     */
    private boolean isSolved()
	{
		int row, col;
		
		for (row = 0; row < 9; row++)
		{
			for (col = 0; col < 9 ; col++)
			{
				if (!m_cells[row][col].visible() || m_cells[row][col].getFrame() / 10 != 1 && m_cells[row][col].getFrame() / 10 != 2) return false;
			}
		}

		return true;
	}
    
	/**
	 * Shows, hides, enables and disables sprites for the target screen, then records the new
	 * state. Sprites that a case does not touch keep their previous setting.
	 */
	private void setState(int nNewState)
	{
		switch(nNewState)
		{
		case 0:	//title screen
			{
				m_buttonContinue.enable(false);
				m_buttonNoteOn.enable(false);
				m_buttonNoteOff.enable(false);
				m_buttonSound.enable(false);
				m_spriteResult.show(false);
				m_spriteMenu.show(false);
				m_buttonAbandon.enable(false);
				m_buttonRestart.enable(false);
				m_buttonKeepPlaying.enable(false);

				m_spriteCasino.show(false);
				m_buttonCasino.enable(false); 
				m_buttonCancel.enable(false);
			
				m_spriteBoard.show(true);
				m_spriteTitle.show(true);
				m_buttonStart.enable(true);
				// The level buttons follow the 1..10 range: Down is enabled only above 1, and Up
				// only below 10.
				m_buttonLevelDown.enable(m_levelNumber.getNumber() > 1);
				m_buttonLevelUp.enable(m_levelNumber.getNumber() < 10);
				m_levelNumber.show(true);
				m_spriteStatus.show(true);
				m_buttonPause.enable(false);
				m_buttonResume.enable(false);

		        m_resultHours.show(false);
		        m_resultMinutes.show(false);
		        m_resultSeconds.show(false);

				requestFocus();

				break;
			}
		case 1: //in the middle of the game
			{
				m_buttonPause.enable(true);
				m_buttonResume.enable(false);
				m_spriteMenu.show(false);
				m_buttonAbandon.enable(false);
				m_buttonRestart.enable(false);
				m_buttonKeepPlaying.enable(false);

				m_spriteBoard.show(false);
				m_spriteTitle.show(false);
				m_buttonStart.enable(false);
			
				m_buttonLevelDown.enable(false);
				m_buttonLevelDown.show(false);
				m_buttonLevelUp.enable(false);
				m_buttonLevelUp.show(false);
				m_levelNumber.show(false);
			
				m_spriteStatus.show(false);
			
				m_buttonNoteOff.enable(false);
				m_buttonNoteOn.enable(true);
				// The sound button's enabled flag is set to "sound off" rather than to whether it
				// can be clicked. handleClick hit-tests it without checking enabled().
				m_buttonSound.enable(!m_bSoundEnabled);				

				m_buttonQuit.enable(true);

				m_spritePause.show(false);
				
				
				break;
			}
		case 2: //win!
			{
		        // Copies the clock values shown at the moment of winning onto the result panel.
		        m_resultHours.setNumber(m_timeHours.getNumber());
		        m_resultHours.show(true);
		        m_resultMinutes.setNumber(m_timeMinutes.getNumber());
		        m_resultMinutes.show(true);
		        m_resultSeconds.setNumber(m_timeSeconds.getNumber());
		        m_resultSeconds.show(true);

		        m_spriteBoard.show(true);
				
				m_buttonPause.enable(false);
				m_buttonNoteOn.enable(false);
				m_buttonNoteOff.enable(false);
				
				m_buttonSound.enable(false);
				m_buttonQuit.enable(false);
				
				m_spriteResult.show(true);
				// nextFrame counts this value down once per frame before it enables Continue.
				m_delayTicks = 20;	//frames to wait before you can continue
					
				break;
			}
		case 3: //quit?
			{
				m_spriteBoard.show(true);
				m_buttonNoteOn.enable(false);
				m_buttonNoteOff.enable(false);
				m_buttonSound.enable(false);
				
				m_buttonPause.enable(false);
				m_buttonQuit.enable(false);
				
				m_spriteMenu.show(true);
				m_buttonAbandon.enable(true);
				m_buttonRestart.enable(true);
				m_buttonKeepPlaying.enable(true);

				break;
			}
		case 4: //pause!
			{
				m_spriteBoard.show(true);
				m_buttonNoteOn.enable(false);
				m_buttonNoteOff.enable(false);
				m_buttonSound.enable(false);
				
				m_buttonPause.enable(false);
				m_buttonResume.enable(true);
				m_buttonQuit.enable(false);
				
				m_spritePause.show(true);
	    		// Adds the time up to the pause, so the clock on screen is current.
	    		updateTimer();
	    		
				break;
			}

		case 5: //casino menu
			{
				m_spriteBoard.show(true);
				
				m_spriteResult.show(false);
				m_buttonContinue.enable(false);
				
				m_buttonCasino.enable(true);
				m_buttonCancel.enable(true);
				
				m_spriteCasino.show(true);

		        m_resultHours.show(false);
		        m_resultMinutes.show(false);
		        m_resultSeconds.show(false);
		        
				break;
			}
		}
		
		// The state is recorded after the sprites change, so code that runs inside a case still
		// sees the old state.
		m_state = nNewState;
	}
    
    /**
     * Clears the board and notes and, unless restarting, generates a puzzle for the level. It then
     * copies each cell's digit from the solver into m_digits and shows each locked cell as a given
     * (digit + 10). A restart reuses m_solver, so m_solver must already hold a puzzle.
     */
    public void SetInitialState(int iDifficulty, boolean restarting)
    {
    	int row;
    	int col;
    	int i;
		
    	m_digits = new int[9][9];
    	
		for (row = 0; row < 9; row++)
		{
			for (col = 0; col < 9; col++)
			{
				m_cells[row][col].show(false);
				
				for(i = 0; i < 9; i++)
				{
					m_marks[row][col][i] = false;
					m_noteCells[row][col][i].show(false);
					m_digits[row][col] = -1;
				}
			}
		}
		
		//here we actually generate a puzzle
		if(!restarting)
		{
			// Generation loop: lock one random cell, then add strategic locks until solve(10)
			// succeeds or the solver reports itself broken. Next, adjust the locks for the level:
			// levels 1 and 2 add locks, level 3 keeps them as they are, and levels above 3 remove
			// some through reduceLocks. Finally, rate the puzzle and retry if the rating is out of
			// range.
			m_solver = new Solver();
			
			// The main loop - keep generating until the puzzle is not broken
			// and its difficulty fits the requested level.
			do
			{
				// init reloads the all-empty m_digits at the start of each attempt. After a broken
				// solve, continue goes to the loop test, which retries because m_bBroken is set.
				m_solver.init(m_digits);
				
				// Start with one random lock.
				row = Math.abs(m_random.nextInt()) % 9;
				col = Math.abs(m_random.nextInt()) % 9;
				m_solver.lock(row, col);
				
				// Now the secondary loop - add strategic locks until we have
				// a unique solution.
				while (!m_solver.solve(10) && !m_solver.m_bBroken)
					m_solver.addStrategicLock(true);
				
				// If anything broke, we have to go to the top, where we'll
				// make sure it's all reset.
				if (m_solver.m_bBroken)
					continue;

				// For levels 1 and 2, the puzzle must be solvable by solve at that level from its
				// locks alone. Each failure adds a strategic lock and tries again.
				if (iDifficulty <= 2)
				{
					// Reset to the locked cells.  If we can't find a
					// solution at our target difficulty with these locks,
					// add some more strategic locks.
					m_solver.resetToLocked();
					while (!m_solver.solve(iDifficulty))
					{
						m_solver.addStrategicLock(true);
						m_solver.resetToLocked();
					}
				}
				
				// Easy levels get extra givens; higher levels get locks removed.
				if (iDifficulty == 1)
				{
					// At easy level, add locks until at least 41 are locked.
					while (m_solver.m_nNumLocks < 41)
					{
						// The loop stops once the lock count reaches the target, or earlier if
						// addStrategicLock(false) reports that it could add nothing.
						m_solver.resetToLocked();
						m_solver.findSingles();
					
						if (!m_solver.addStrategicLock(false))
						{
							break;
						}
					}
				}
				else if (iDifficulty == 2)
				{
					// At normal level, add locks until at least 30 are locked.
					while (m_solver.m_nNumLocks < 30)
					{
						m_solver.resetToLocked();
						m_solver.findSingles();
					
						if (!m_solver.addStrategicLock(false))
						{
							break;
						}
					}
				}
				else if (iDifficulty > 3)
					m_solver.reduceLocks(iDifficulty);
				
				// Final check - solve again from the locked cells to rate the puzzle
				m_solver.resetToLocked();
				// This is the rating pass, and its m_nDifficulty drives the loop test. Above level
				// 2, a rating from 3 to 6 times the level is accepted, e.g. 12..24 at level 4.
				// Levels 1 and 2 accept any rating up to 6 or 12.
				m_solver.solve(10);

			}while(m_solver.m_bBroken || (m_solver.m_nDifficulty < iDifficulty * 3 && iDifficulty > 2) || m_solver.m_nDifficulty > iDifficulty * 6);
		
		}
		
		
		for (row = 0; row < 9 ; row++)
		{
			for (col = 0; col < 9 ; col++)
			{			
				// Every cell's digit is copied, including unlocked cells, but only locked cells
				// are shown.
				m_digits[row][col] = m_solver.getDigit(row, col);
				
				if (m_solver.m_bLocked[row][col]) 
				{
					m_cells[row][col].show(true);
					m_cells[row][col].setFrame(m_digits[row][col] + 10);
				}
 			}
 		}
    }
	
	/**
	 * For each of the cell's column, row and box, demotes every visible non-given cell that holds
	 * the same digit to kind 0. If any match was found, the cell itself is demoted as well. A
	 * given keeps kind 1 but still counts as a clash. Example: placing a 5 (index 4) in a column
	 * that holds a given 5 leaves the given at frame 14 and turns the new cell from frame 24 to
	 * frame 4.
	 */
	private void markConflicts(int row, int col, int digit)
	{
		int consistent = 1;
		int j;
		int x, y;
		
		//row
		for(j = 0; j < 9 ; j++)
		{
			// This scan varies the row index, so it walks the cell's column.
			if(j == row) continue;
		
			if(m_cells[j][col].visible() && m_cells[j][col].getFrame() % 10 == digit)
			{
				if((m_cells[j][col].getFrame() / 10 != 1))
				{
					m_cells[j][col].setFrame(m_cells[j][col].getFrame() % 10);
				}
				consistent = 0;
			}
		}
		
		if (consistent == 0)
		{
			m_cells[row][col].setFrame(m_cells[row][col].getFrame() % 10);
		}
		
		consistent = 1;
		
		//column
		for(j = 0; j < 9 ; j++)
		{
			if(j == col) continue;
		
			if(m_cells[row][j].visible() && m_cells[row][j].getFrame() % 10 == digit)
			{
				if((m_cells[row][j].getFrame() / 10 != 1))
				{
					m_cells[row][j].setFrame(m_cells[row][j].getFrame() % 10);
				}
				consistent = 0;
			}
		}
		
		if (consistent == 0)
		{
			m_cells[row][col].setFrame(m_cells[row][col].getFrame() % 10);
		}		
		
		consistent = 1;
		
		//minigrid
		for (x = (row / 3) * 3 ; x < (row / 3) * 3 + 3; x++)
		{
			for (y = (col / 3) * 3 ; y < (col / 3) * 3 + 3; y++)
			{
				// Unlike clearConflicts, the box scan also revisits cells in the same row and
				// column. Those cells are already demoted, so setting their frame again changes
				// nothing.
				if (x == row && y == col) continue;
				if (m_cells[x][y].visible() && m_cells[x][y].getFrame() % 10 == digit)
				{
					if ((m_cells[x][y].getFrame() / 10 != 1))
					{
						m_cells[x][y].setFrame(m_cells[x][y].getFrame() % 10);
					}
					consistent = 0;
				}
			}
		}

		if (consistent == 0)
		{
			m_cells[row][col].setFrame(m_cells[row][col].getFrame() % 10);
		}
	}
	
	/**
	 * Routes a press by state. On the title screen the buttons pick the level and start a game;
	 * during play the press goes to the buttons, the board cells or the selectors; the other
	 * states handle their menu buttons. Board changes during play run under m_lock.
	 */
	private synchronized boolean handleClick(Event ev)
	{
		switch(m_state)
		{
		case 0:	//title screen
			{
				// The null checks cover presses that arrive before setImages has built the
				// buttons.
				if(m_buttonStart != null && m_buttonStart.enabled() && m_buttonStart.hittest(ev.x, ev.y))
				{
					playSound(5);
					StartPlaying(false);
					m_playDifficultySprite.setNumber(m_levelNumber.getNumber());
				}
				else if(m_buttonLevelDown != null && m_buttonLevelDown.enabled() && m_buttonLevelDown.hittest(ev.x, ev.y))
				{
					playSound(5);
					m_levelNumber.setNumber(m_levelNumber.getNumber() - 1);
					
					// After a decrement, reaching 9 enables Up again (it was off at 10), and
					// reaching 1 disables Down.
					if (m_levelNumber.getNumber() == 9)
					{
						m_buttonLevelUp.enable(true);
					}
					else if (m_levelNumber.getNumber() == 1)
					{
						m_buttonLevelDown.enable(false);
					}
				}
				else if(m_buttonLevelUp != null && m_buttonLevelUp.enabled() && m_buttonLevelUp.hittest(ev.x, ev.y))
				{
					playSound(5);
					m_levelNumber.setNumber(m_levelNumber.getNumber() + 1);
					
					if (m_levelNumber.getNumber() == 10)
					{
						m_buttonLevelUp.enable(false);
					}
					else if (m_levelNumber.getNumber() == 2)
					{
						m_buttonLevelDown.enable(true);
					}
				}
				break;
			}
		case 1: //playing
			{
				synchronized (m_lock)
				{
					if (m_buttonPause != null && m_buttonPause.enabled() && m_buttonPause.hittest(ev.x, ev.y))
					{
						togglePause();
						playSound(5);		
					}
					else if(m_buttonNoteOn != null && m_buttonNoteOn.enabled() && m_buttonNoteOn.hittest(ev.x, ev.y))
					{
						m_buttonNoteOn.enable(false);
						m_buttonNoteOff.enable(true);
						playSound(5);
					}
					else if(m_buttonNoteOff != null && m_buttonNoteOff.enabled() && m_buttonNoteOff.hittest(ev.x, ev.y))
					{
						m_buttonNoteOn.enable(true);
						m_buttonNoteOff.enable(false);
						playSound(5);
					}
					else if(m_buttonSound != null && m_buttonSound.hittest(ev.x, ev.y))
					{
						enableSound(!m_bSoundEnabled);
						m_buttonSound.enable(!m_bSoundEnabled);
					}
					else if(m_buttonQuit != null && m_buttonQuit.enabled() && m_buttonQuit.hittest(ev.x, ev.y))
					{				
						setState(3);
						playSound(5);
					}
					else
					{
						boolean bPlacingDigit = false;
						boolean bHandled = false;
						// Notes mode is on exactly when the Note Off button is enabled. Holding
						// the meta modifier inverts the mode for this click.
						bPlacingDigit = !m_buttonNoteOff.enabled();
						
						if((ev.modifiers & Event.META_MASK) != 0) bPlacingDigit = !bPlacingDigit;
						
						// Example: with 40-pixel cells, a press at (130, 95) maps to col
						// (130-45)/40 = 2 and row (95-20)/40 = 1.
						int row = (ev.y - m_gridY) / m_cellHeight;
						int col = (ev.x - m_gridX) / m_cellWidth;
						
						// The strict > tests are needed because integer division truncates toward
						// zero. A press 10 pixels above the grid gives row -10/h = 0, which the
						// range test alone would accept.
						if(ev.y > m_gridY && row >= 0 && row < 9 && ev.x > m_gridX && col >= 0 && col < 9)
						{
							bHandled = true;
							
							// Givens can be neither changed nor noted; only the error sound plays.
							if(m_cells[row][col].getFrame() / 10 == 1 && m_cells[row][col].visible())
							{
								playSound(2);
								//can't use these.. these are constants
							}
							else
							{
								//digit entry mode
								if (bPlacingDigit)
								{
									int i;
									int start;
									// Clash count before the edit, compared afterwards to choose
									// the valid or invalid sound.
									int conflicts = countConflicts();
									
									// Erasing hides the digit, releases the clashes it caused, and
									// shows the notes kept in m_marks again.
									if(m_selectedDigit == 9)
									{
										m_cells[row][col].show(false);
										
										// The hidden sprite still holds its old frame, so % 10
										// gives the digit being removed.
										clearConflicts(row,col, m_cells[row][col].getFrame() % 10);
										
										start = 0;
										for(i = 0; i < 9; i++)
										{
											if( m_marks[row][col][i])
											{
												m_noteCells[row][col][start].setFrame(i);
												
												m_noteCells[row][col][start].show(true);
												start++;
											}
										}
									}
									else if(m_cells[row][col].visible() && m_cells[row][col].getFrame() % 10 == m_selectedDigit)
									{
										// Choosing the digit already in the cell removes it, in
										// the same way as erasing.
										m_cells[row][col].show(false);
										
										clearConflicts(row,col, m_cells[row][col].getFrame() % 10);
										
										start = 0;
										for(i = 0; i < 9; i++)
										{
											if( m_marks[row][col][i])
											{
												m_noteCells[row][col][start].setFrame(i);
												
												m_noteCells[row][col][start].show(true);
												start++;
											}
										}
									}
									else
									{
										// Any old digit is removed and its clashes released before
										// the new digit is placed.
										m_cells[row][col].show(false);
																				
										clearConflicts(row,col, m_cells[row][col].getFrame() % 10);
										
										// Placed first as kind 2 (no clash). markConflicts then
										// drops it to kind 0 if any visible cell in its row,
										// column or box holds the same digit.
										m_cells[row][col].setFrame(m_selectedDigit + 20);
										m_cells[row][col].show(true);
										
										markConflicts(row,col, m_cells[row][col].getFrame() % 10);
										
										for(i = 0; i < 9; i++)
										{
											m_noteCells[row][col][i].show(false);
										}
										
										// Requests a fresh pruning sweep; nextFrame runs it only
										// if the 'm' key has turned auto-check on.
										m_bCheckPending = true;
										
										// Checked only after placing a digit, since erasing or
										// noting cannot complete the grid.
										if (isSolved())
										{
											// The penalty is the elapsed seconds plus 60 for each
											// level below 10. Example: 754 s at level 3 gives 754
											// + 60 * 7 = 1174, which is passed to cashOut as
											// -1174.
											int penalty = 0;
											penalty += (int)(m_elapsedMs / 1000);

											penalty += 60 * (10 - m_levelNumber.getNumber()); // penalty for lower levels
											
											playSound(4);
											
											m_user.runCommand("LEVEL " + m_levelNumber.getNumber());
											m_user.cashOut(-penalty);
											setState(2);
										}
									}
									
									// Skipped after a win, so no second sound follows the win
									// sound.
									if (m_state == 1)
									{
										// Example: with 2 clashes before, a clashing entry that
										// marks both itself and a new partner raises the count to
										// 4, so the invalid sound plays.
										if (countConflicts() <= conflicts) //no new conflicts
										{
											playSound(0);
										}
										else
										{
											playSound(1);
										}
									}
								}
								else //marking one particular note
								{
									int i;
									
									playSound(3);
									
									// In notes mode, erasing clears every note and any digit in
									// the cell.
									if(m_selectedDigit == 9)
									{
										for(i = 0; i < 9; i++)
										{
											m_marks[row][col][i] = false;
											m_noteCells[row][col][i].show(false);
										}
										
										m_cells[row][col].show(false);
											
										clearConflicts(row,col, m_cells[row][col].getFrame() % 10);
									}
									else
									{
										// Toggling a note also removes any digit the cell held and
										// releases that digit's clashes.
										m_marks[row][col][m_selectedDigit] = !m_marks[row][col][m_selectedDigit];
										
										refreshNotes(row, col);								
										
										m_cells[row][col].show(false);
										clearConflicts(row,col, m_cells[row][col].getFrame() % 10);									
									}
								}
							}
						}
					
						// A press outside the grid is tried against the ten selectors, and the
						// first hit becomes the selection.
						if(!bHandled)
						{
							for(int i = 0 ; i < 10; i++)
							{
								if(m_digitSelectors[i].hittest(ev.x, ev.y))
								{
									m_digitSelectors[m_selectedDigit].setFrame(0);
									m_selectedDigit = i;
									m_digitSelectors[m_selectedDigit].setFrame(1);

									break;
								}
							}
						}
					}

					break;
				}
			}
		// Continue is enabled only after the win delay in nextFrame has run out.
		case 2: //win
			{
				if(m_buttonContinue != null && m_buttonContinue.enabled() && m_buttonContinue.hittest(ev.x, ev.y))
				{
					playSound(5);
					setState(5);
				}
				
				break;
			}
		case 3: //quit?
			{
				if(m_buttonAbandon != null && m_buttonAbandon.enabled() && m_buttonAbandon.hittest(ev.x, ev.y))
				{
					playSound(5);
					setState(0);
				}
				else if(m_buttonRestart != null && m_buttonRestart.enabled() && m_buttonRestart.hittest(ev.x, ev.y))
				{
					playSound(5);
					// Restart reuses the current puzzle and keeps the clock running from the time
					// already counted.
					StartPlaying(true);
				}
				else if(m_buttonKeepPlaying != null && m_buttonKeepPlaying.enabled() && m_buttonKeepPlaying.hittest(ev.x, ev.y))
				{
					playSound(5);
					// Returning here does not reset the tick base, so the time spent in this menu
					// is added at the next clock update.
					setState(1);
				}

				break;
			}
		case 4: //pause!
			{
				if(m_buttonResume != null && m_buttonResume.enabled() && m_buttonResume.hittest(ev.x, ev.y))
				{
					playSound(5);
					togglePause();
				}

				break;
			}
		case 5: //casino menu
			{
				if(m_buttonCancel != null && m_buttonCancel.enabled() && m_buttonCancel.hittest(ev.x, ev.y))
				{
					playSound(5);
					setState(0);
				}
				else if(m_buttonCasino != null && m_buttonCasino.enabled() && m_buttonCasino.hittest(ev.x, ev.y))
				{
					playSound(5);
					// A busy cursor is shown while the casino command runs, and the normal cursor
					// comes back afterwards.
					waitCursor();
					m_user.runCommand("casino");
					normalCursor();
				}

				break;
			}
		}
		
		return true;
	}
}
