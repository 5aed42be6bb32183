/*
 * Drives the Sudoku canvas as a player would, with AWT mouse events and AWT 1.0 key events, on a
 * Game subclass that loads the shipped media in its constructor. Game reads private SudokuCanvas
 * fields by reflection to reach cells, buttons, number sprites and the solver. It also records
 * each sound passed to playSound and each call the game makes on its User. The tests read m_state
 * as the screen shown: 0 title, 1 playing, 2 won, 3 quit menu, 4 paused, 5 the menu after a win.
 * No run thread exists, so the tests call nextFrame by hand.
 */
package sudoku;

import static org.junit.jupiter.api.Assertions.*;

import gamelib.AnimateSprite;
import gamelib.ButtonSprite;
import gamelib.NumberSprite;
import gamelib.User;

import java.awt.Cursor;
import java.awt.Event;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SudokuCanvasTest
{
	/** The game as Main starts it, with the shipped art and sounds; it records sounds and account calls. */
	static class Game extends SudokuCanvas
	{
		final List<Integer> sounds = new ArrayList<>();
		final List<String> account = new ArrayList<>();

		Game() throws Exception
		{
			// The size matches Main's window; paint sizes its off-screen image from it, and every
			// click position below assumes this layout.
			setSize(520, 400);
			// The anonymous User logs each command together with the cursor type shown during the
			// call, so a test can see which cursor the game sets around an account command.
			InitCanvas(new URL(Main.class.getResource("/sudoku.bin"), "."), new User()
			{
				public void runCommand(String command) { account.add(command + " cursor " + getCursor().getType()); }
				public void cashOut(int amount) { account.add("cashOut " + amount); }
			}, "", 0);
			// setImages is handed the images before the constructor returns, and no frame loop is
			// started.
			loadMedia();
		}

		public void playSound(int sound)
		{
			sounds.add(sound);
			// Recording comes first, so a sound is logged even when sound is off or its clip could
			// not be opened.
			super.playSound(sound);
		}

		private Field field(String name) throws Exception
		{
			// Only fields declared on SudokuCanvas itself are found, not those inherited from
			// GameCanvas.
			Field f = SudokuCanvas.class.getDeclaredField(name);
			f.setAccessible(true);
			return f;
		}

		@SuppressWarnings("unchecked")
		<T> T get(String name) throws Exception
		{
			return (T) field(name).get(this);
		}

		void set(String name, Object value) throws Exception
		{
			field(name).set(this, value);
		}

		boolean soundOn()
		{
			// This protected GameCanvas field is read directly, because field() cannot see it.
			return m_bSoundEnabled;
		}

		void mouse(int id, int x, int y, int modifiers)
		{
			// AWT hands this to handleEvent in the old Event form, as a press, move or drag.
			dispatchEvent(new MouseEvent(this, id, 0, modifiers, x, y, 1, false));
		}

		void click(int x, int y)
		{
			mouse(MouseEvent.MOUSE_PRESSED, x, y, 0);
		}

		void clickCell(int row, int col)
		{
			// Cell (row, col) is clicked at (65 + 40 col, 40 + 40 row), so cell (2, 3) is clicked
			// at (185, 120).
			click(65 + col * 40, 40 + row * 40);
		}

		void key(int key)
		{
			// GameCanvas passes everything but mouse events to the AWT 1.0 handlers, so this
			// reaches keyDown.
			postEvent(new Event(this, 0, Event.KEY_PRESS, 0, 0, key, 0));
		}

		/** Places a digit index in a cell as the player does: its key, then a click. */
		void place(int row, int col, int digit)
		{
			// Digit index 0 is key '1', so place(r, c, 4) presses '5' and then clicks the cell.
			key('1' + digit);
			clickCell(row, col);
		}

		AnimateSprite cell(int row, int col) throws Exception
		{
			// The tests read a cell's frame as a digit index plus an offset: 0-8 for a clashing
			// digit, 10-18 for a given and 20-28 for a placed digit.
			return this.<AnimateSprite[][]>get("m_cells")[row][col];
		}

		Solver solver() throws Exception
		{
			return get("m_solver");
		}

		int number(String name) throws Exception
		{
			return this.<NumberSprite>get(name).getNumber();
		}

		ButtonSprite button(String name) throws Exception
		{
			return get(name);
		}

		String clock() throws Exception
		{
			return number("m_timeHours") + ":" + number("m_timeMinutes") + ":" + number("m_timeSeconds");
		}

		/** Starts a level 1 puzzle from the title screen. */
		Game start()
		{
			// This is the start button's position; the same point also resumes a paused game and
			// keeps playing from the quit menu.
			click(230, 260);
			return this;
		}

		/** The n-th cell in reading order that is given (or, with given false, empty). */
		int[] cell(boolean given, int n) throws Exception
		{
			return cell(given, n, 0, 81);
		}

		/** The same within one row. */
		int[] inRow(int row, boolean given, int n) throws Exception
		{
			return cell(given, n, row * 9, row * 9 + 9);
		}

		private int[] cell(boolean given, int n, int from, int to) throws Exception
		{
			for (int i = from; i < to; i++)
			{
				// n counts down only on matching cells, so n = 0 returns the first match; null
				// means fewer than n + 1 matches.
				if (solver().m_bLocked[i / 9][i % 9] == given && n-- == 0) return new int[] {i / 9, i % 9};
			}
			return null;
		}

		int solution(int[] cell) throws Exception
		{
			return solver().getDigit(cell[0], cell[1]);
		}

		/** Places the solution in every empty cell but the last, and returns that one. */
		int[] fillAllButLast() throws Exception
		{
			int[] last = null;
			for (int n = 0; cell(false, n) != null; n++)
			{
				// Placing lags one step behind the search, so every empty cell is filled except
				// the last one found, which is returned.
				if (last != null) place(last[0], last[1], solution(last));
				last = cell(false, n);
			}
			return last;
		}

		int notes() throws Exception
		{
			int count = 0;
			// Counts the set marks over all 81 cells and nine digits.
			for (boolean[][] row : this.<boolean[][][]>get("m_marks")) for (boolean[] cell : row) for (boolean mark : cell) count += mark ? 1 : 0;
			return count;
		}
	}

	@Test
	void startsOnTheTitleScreen() throws Exception
	{
		Game game = new Game();
		// The level starts at 1, so only the up button is live; the disabled down button stays
		// shown on its disabled frame instead of hiding.
		assertEquals(0, game.m_state);
		assertTrue(game.button("m_buttonStart").enabled() && game.button("m_buttonStart").visible());
		assertEquals(1, game.number("m_levelNumber"));
		assertFalse(game.button("m_buttonLevelDown").enabled());
		assertTrue(game.button("m_buttonLevelDown").visible());
		assertTrue(game.button("m_buttonLevelUp").enabled());
		BufferedImage screen = new BufferedImage(520, 400, BufferedImage.TYPE_INT_RGB);
		game.paint(screen.getGraphics());
		// The mask drops the alpha byte that getRGB reports for an RGB image.
		assertEquals(0xFFFFFF, screen.getRGB(300, 30) & 0xFFFFFF);
	}

	@Test
	void levelButtonsKeepTheLevelWithinOneToTen() throws Exception
	{
		Game game = new Game();
		// Twelve clicks up from level 1 would pass 10, but the level stops there and the up button
		// disables.
		for (int i = 0; i < 12; i++) game.click(275, 225);
		assertEquals(10, game.number("m_levelNumber"));
		assertFalse(game.button("m_buttonLevelUp").enabled());
		game.click(220, 225);
		assertEquals(9, game.number("m_levelNumber"));
		assertTrue(game.button("m_buttonLevelUp").enabled());
		// Twelve clicks down from 9 likewise stop at 1.
		for (int i = 0; i < 12; i++) game.click(220, 225);
		assertEquals(1, game.number("m_levelNumber"));
		assertFalse(game.button("m_buttonLevelDown").enabled());
	}

	@Test
	void startGeneratesAPuzzleForTheLevel() throws Exception
	{
		Game game = new Game();
		// One click up picks level 2, which the playing screen's difficulty sprite then shows.
		game.click(275, 225);
		game.start();
		assertEquals(1, game.m_state);
		assertEquals(2, game.number("m_playDifficultySprite"));
		assertEquals("0:0:0", game.clock());
		int[][] givens = new int[9][9];
		for (int i = 0; i < 81; i++)
		{
			AnimateSprite cell = game.cell(i / 9, i % 9);
			assertEquals(game.solver().m_bLocked[i / 9][i % 9], cell.visible());
			// Given frames are 10-18, so subtracting 10 gives the digit index; hidden cells count
			// as empty.
			givens[i / 9][i % 9] = cell.visible() ? cell.getFrame() - 10 : -1;
		}
		Solver check = new Solver();
		check.init(givens);
		for (int i = 0; i < 81; i++) if (givens[i / 9][i % 9] >= 0) check.lock(i / 9, i % 9);
		// The shown givens alone must solve at strategy limit 2, and the generated difficulty
		// score for this level must not exceed 12.
		assertTrue(check.solve(2));
		assertTrue(game.solver().m_nDifficulty <= 12);
	}

	@Test
	void digitsArePlacedReplacedAndRemovedButGivensRefuse() throws Exception
	{
		Game game = new Game().start();
		int[] a = game.cell(false, 0);
		int d = game.solution(a);
		AnimateSprite cell = game.cell(a[0], a[1]);
		game.place(a[0], a[1], d);
		assertTrue(cell.visible());
		assertEquals(d + 20, cell.getFrame());
		// A correct placement plays sound 0.
		assertEquals(0, game.sounds.get(game.sounds.size() - 1));
		game.place(a[0], a[1], (d + 1) % 9);
		assertEquals((d + 1) % 9, cell.getFrame() % 10);
		// Clicking a filled cell while its own digit is selected empties it.
		game.clickCell(a[0], a[1]);
		assertFalse(cell.visible());
		// The digit column at x = 20 selects index d at y = 20 + 40d, just as the key does.
		game.click(20, 20 + 40 * d);
		game.clickCell(a[0], a[1]);
		assertEquals(d + 20, cell.getFrame());
		// Backspace selects erasing, so the next click on the cell empties it.
		game.key(Event.BACK_SPACE);
		game.clickCell(a[0], a[1]);
		assertFalse(cell.visible());
		game.key('1');
		game.click(20, 380);
		// Placing d and clicking again with d still selected empties the cell once more.
		game.place(a[0], a[1], d);
		game.clickCell(a[0], a[1]);
		assertFalse(cell.visible());

		int[] g = game.cell(true, 0);
		AnimateSprite given = game.cell(g[0], g[1]);
		int frame = given.getFrame();
		// (frame + 1) % 9 is never the given's own index: for frame 10 + k it is (k + 2) % 9. The
		// given keeps its frame, and sound 2 plays instead.
		game.place(g[0], g[1], (frame + 1) % 9);
		assertEquals(frame, given.getFrame());
		assertEquals(2, game.sounds.get(game.sounds.size() - 1));
	}

	@Test
	void clashesAreMarkedAndUnmarked() throws Exception
	{
		Game game = new Game().start();
		int r = 0;
		while (game.inRow(r, false, 1) == null || game.inRow(r, true, 0) == null) r++;
		// The loop above found the first row with at least two empty cells and one given.
		int[] a = game.inRow(r, false, 0);
		int[] b = game.inRow(r, false, 1);
		int d = game.solution(a);
		AnimateSprite cellA = game.cell(a[0], a[1]);
		AnimateSprite cellB = game.cell(b[0], b[1]);
		game.place(a[0], a[1], d);
		game.place(b[0], b[1], d);
		// The same digit twice in one row puts both cells on clash frames and plays sound 1.
		assertEquals(d, cellA.getFrame());
		assertEquals(d, cellB.getFrame());
		assertEquals(1, game.sounds.get(game.sounds.size() - 1));
		// Delete selects erasing, and once b is empty, a returns to its placed frame d + 20.
		game.key(Event.DELETE);
		game.clickCell(b[0], b[1]);
		assertEquals(d + 20, cellA.getFrame());
		// Putting d on b and then b's own solution clears the clash, so both cells end on placed
		// frames.
		game.place(b[0], b[1], d);
		game.place(b[0], b[1], game.solution(b));
		assertEquals(d + 20, cellA.getFrame());
		assertEquals(game.solution(b) + 20, cellB.getFrame());

		int[] g = game.inRow(r, true, 0);
		int given = game.cell(g[0], g[1]).getFrame();
		// A placed digit that repeats a given in its row is shown as a clash on the placed cell
		// only, while the given keeps its frame.
		game.place(a[0], a[1], given - 10);
		assertEquals(given - 10, cellA.getFrame());
		assertEquals(given, game.cell(g[0], g[1]).getFrame());
	}

	@Test
	void notesFollowTheNoteModeAndTheMetaKey() throws Exception
	{
		Game game = new Game().start();
		int[] a = game.cell(false, 0);
		// These are the arrays held by the game's fields, so the asserts below see each change the
		// game makes to them.
		boolean[] marks = game.<boolean[][][]>get("m_marks")[a[0]][a[1]];
		AnimateSprite[] slots = game.<AnimateSprite[][][]>get("m_noteCells")[a[0]][a[1]];
		// The button at (430, 215) turns note mode on and enables the note-off button; (430, 245)
		// turns it off.
		game.click(430, 215);
		assertTrue(game.button("m_buttonNoteOff").enabled());
		game.place(a[0], a[1], 3);
		game.place(a[0], a[1], 5);
		assertTrue(marks[3] && marks[5]);
		assertFalse(game.cell(a[0], a[1]).visible());
		// With notes on indexes 3 and 5, the second slot shows 5 and the third stays hidden.
		assertTrue(slots[1].visible() && slots[1].getFrame() == 5 && !slots[2].visible());
		game.place(a[0], a[1], 3);
		assertFalse(marks[3]);
		// The meta key swaps the mode for one click: in note mode it places the digit, and out of
		// note mode it toggles a note.
		game.mouse(MouseEvent.MOUSE_PRESSED, 65 + a[1] * 40, 40 + a[0] * 40, InputEvent.META_DOWN_MASK);
		assertTrue(game.cell(a[0], a[1]).visible());
		game.click(430, 245);
		assertFalse(game.button("m_buttonNoteOff").enabled());
		game.key('2');
		game.mouse(MouseEvent.MOUSE_PRESSED, 65 + a[1] * 40, 40 + a[0] * 40, InputEvent.META_DOWN_MASK);
		assertTrue(marks[1]);
		assertFalse(game.cell(a[0], a[1]).visible());
		game.click(430, 215);
		// Delete in note mode clears the cell's notes, and this was the only noted cell, so none
		// are left in the grid.
		game.key(Event.DELETE);
		game.clickCell(a[0], a[1]);
		assertEquals(0, game.notes());
		assertFalse(slots[0].visible());
	}

	@Test
	void autoNotesFillThenDropOneImpossibleNoteEachFrame() throws Exception
	{
		Game game = new Game().start();
		// Counts the empty cells.
		int empty = 0;
		while (game.cell(false, empty) != null) empty++;
		// 'm' sets all nine notes in every empty cell.
		game.key('m');
		assertEquals(9 * empty, game.notes());
		int before = game.notes();
		// After one frame the clock reads a full minute, which one frame of plain play would not
		// reach; each later frame drops exactly one note until no more go.
		game.nextFrame();
		assertEquals("0:1:0", game.clock());
		while (game.notes() < before)
		{
			assertEquals(before - 1, game.notes());
			before = game.notes();
			game.nextFrame();
		}
		boolean[][][] marks = game.get("m_marks");
		// Each note left must include the cell's solution and no digit shown elsewhere in its row.
		for (int n = 0; n < empty; n++)
		{
			int[] a = game.cell(false, n);
			assertTrue(marks[a[0]][a[1]][game.solution(a)]);
			for (int col = 0; col < 9; col++)
			{
				AnimateSprite other = game.cell(a[0], col);
				assertFalse(other.visible() && marks[a[0]][a[1]][other.getFrame() % 10]);
			}
		}
		// The last sound played is expected to be 5.
		assertEquals(5, game.sounds.get(game.sounds.size() - 1));
	}

	@Test
	void clockShowsHoursMinutesAndSecondsPlayed() throws Exception
	{
		Game game = new Game().start();
		// 3724000 ms is 1 h 2 min 4 s, so a little over one more second must show as 1:2:5.
		game.set("m_elapsedMs", 3724000L);
		Thread.sleep(1050);
		game.nextFrame();
		assertEquals("1:2:5", game.clock());
	}

	@Test
	void pauseStopsTheClockUntilResumed() throws Exception
	{
		Game game = new Game().start();
		// 'p' pauses, any key such as 'x' resumes, and the 1.1 s spent paused must not reach the
		// clock.
		game.key('p');
		assertEquals(4, game.m_state);
		Thread.sleep(1100);
		game.key('x');
		assertEquals(1, game.m_state);
		game.nextFrame();
		assertEquals("0:0:0", game.clock());
		// The button at (430, 360) pauses as well.
		game.click(430, 360);
		assertEquals(4, game.m_state);
		game.click(230, 260);
		assertEquals(1, game.m_state);
	}

	@Test
	void soundKeyAndButtonSwitchSound() throws Exception
	{
		Game game = new Game().start();
		// 's' and 'S' both toggle sound; the button at (430, 285) toggles it too and stays enabled
		// while sound is off.
		game.key('s');
		assertFalse(game.soundOn());
		game.key('S');
		assertTrue(game.soundOn());
		game.click(430, 285);
		assertFalse(game.soundOn());
		assertTrue(game.button("m_buttonSound").enabled());
		game.click(430, 285);
		assertTrue(game.soundOn());
	}

	@Test
	void quitMenuKeepsPlayingRestartsOrAbandons() throws Exception
	{
		Game game = new Game().start();
		int[] a = game.cell(false, 0);
		int[] b = game.cell(false, 1);
		// This leaves a placed digit in one cell and a note in another (a meta-click outside note
		// mode), so the restart has something to clear.
		game.place(a[0], a[1], 0);
		game.key('4');
		game.mouse(MouseEvent.MOUSE_PRESSED, 65 + b[1] * 40, 40 + b[0] * 40, InputEvent.META_DOWN_MASK);
		int[] given = game.cell(true, 0);
		int frame = game.cell(given[0], given[1]).getFrame();
		// (430, 330) opens the quit menu; choosing to keep playing leaves the grid as it was.
		game.click(430, 330);
		assertEquals(3, game.m_state);
		game.click(230, 260);
		assertEquals(1, game.m_state);
		assertTrue(game.cell(a[0], a[1]).visible());
		game.click(430, 330);
		// (260, 205) restarts: placed digits and notes are cleared, and the givens keep their
		// frames.
		game.click(260, 205);
		assertEquals(1, game.m_state);
		assertFalse(game.cell(a[0], a[1]).visible());
		assertEquals(0, game.notes());
		assertEquals(frame, game.cell(given[0], given[1]).getFrame());
		game.click(430, 330);
		// (170, 205) abandons the game and returns to the title.
		game.click(170, 205);
		assertEquals(0, game.m_state);
	}

	@Test
	void aFullGridWithoutClashesWins() throws Exception
	{
		Game game = new Game().start();
		int[] last = game.fillAllButLast();
		// A wrong last digit completes the grid with a clash, so play goes on.
		game.place(last[0], last[1], (game.solution(last) + 1) % 9);
		assertEquals(1, game.m_state);
		// Ten minutes of play are set just before the winning move.
		game.set("m_elapsedMs", 600000L);
		game.place(last[0], last[1], game.solution(last));
		assertEquals(2, game.m_state);
		assertEquals(4, game.sounds.get(game.sounds.size() - 1));
		// The win sends one level command, with the default cursor (type 0) showing, and then one
		// payout of the amount the game computes.
		assertEquals(List.of("LEVEL 1 cursor 0", "cashOut -1140"), game.account);
		assertEquals(game.number("m_timeSeconds"), game.number("m_resultSeconds"));
		assertTrue(game.<NumberSprite>get("m_resultSeconds").visible());
		// Continue becomes enabled on the twentieth frame after the win, not the nineteenth.
		for (int i = 0; i < 19; i++) game.nextFrame();
		assertFalse(game.button("m_buttonContinue").enabled());
		game.nextFrame();
		assertTrue(game.button("m_buttonContinue").enabled());
		// Any key on the win screen returns to the title.
		game.key('x');
		assertEquals(0, game.m_state);
	}

	@Test
	void continueAfterAWinOpensTheCasinoMenu() throws Exception
	{
		Game game = new Game().start();
		int[] last = game.fillAllButLast();
		game.place(last[0], last[1], game.solution(last));
		for (int i = 0; i < 20; i++) game.nextFrame();
		// Continue after a win opens state 5.
		game.click(230, 260);
		assertEquals(5, game.m_state);
		// (80, 195) runs the casino command with the wait cursor showing, and the default cursor
		// is restored afterwards.
		game.click(80, 195);
		assertEquals("casino cursor " + Cursor.WAIT_CURSOR, game.account.get(game.account.size() - 1));
		assertEquals(Cursor.DEFAULT_CURSOR, game.getCursor().getType());
		// (170, 195) returns to the title with start enabled again.
		game.click(170, 195);
		assertEquals(0, game.m_state);
		assertTrue(game.button("m_buttonStart").enabled());
	}

	@Test
	void cursorIsAHandOverEnabledButtons() throws Exception
	{
		Game game = new Game();
		// A hand shows over an enabled button; the disabled level-down button gets the default
		// cursor, and a drag over level up counts like a move.
		game.mouse(MouseEvent.MOUSE_MOVED, 230, 260, 0);
		assertEquals(Cursor.HAND_CURSOR, game.getCursor().getType());
		game.mouse(MouseEvent.MOUSE_MOVED, 220, 225, 0);
		assertEquals(Cursor.DEFAULT_CURSOR, game.getCursor().getType());
		game.mouse(MouseEvent.MOUSE_DRAGGED, 275, 225, 0);
		assertEquals(Cursor.HAND_CURSOR, game.getCursor().getType());
	}
}
