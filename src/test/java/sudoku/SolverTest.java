/*
 * Tests the Solver through its public grid calls. givens builds a solver from an 81-character grid
 * string and locks each given cell. The tests then solve with a strategy limit and read back
 * digits, candidates, the difficulty score and the broken flag. assertValidSolution checks any
 * finished grid with bitmasks instead of a known answer, so it also covers generated grids.
 */
package sudoku;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class SolverTest
{
	static final String EASY = "53..7....6..195....98....6.8...6...34..8.3..17...2...6.6....28....419..5....8..79";
	static final String SOLVED = "534678912672195348198342567859761423426853791713924856961537284287419635345286179";
	static final String NEEDS_LEVEL_3 = "4.....8.5.3..........7......2.....6.....8.4......1.......6.3.7.5..2.....1.4......";

	/** A solver holding the givens of a grid written row by row, digits 1-9 and '.' for empty. */
	static Solver givens(String grid)
	{
		int[][] digits = new int[9][9];
		// Digits are kept as indexes 0-8, so '1' becomes 0 and '.' becomes -1; only cells with an
		// index of 0 or more are then locked.
		for (int i = 0; i < 81; i++) digits[i / 9][i % 9] = grid.charAt(i) == '.' ? -1 : grid.charAt(i) - '1';
		Solver solver = new Solver();
		solver.init(digits);
		for (int i = 0; i < 81; i++) if (digits[i / 9][i % 9] >= 0) solver.lock(i / 9, i % 9);
		return solver;
	}

	static void assertValidSolution(Solver solver)
	{
		for (int unit = 0; unit < 9; unit++)
		{
			int row = 0, col = 0, box = 0;
			for (int i = 0; i < 9; i++)
			{
				// Each digit index sets one bit, so a unit of nine different digits reaches 0x1FF;
				// a row holding 0 to 7 and then 7 again reaches only 0xFF.
				row |= 1 << solver.getDigit(unit, i);
				col |= 1 << solver.getDigit(i, unit);
				// Box unit 5 starts at row 5 / 3 * 3 = 3 and column 5 % 3 * 3 = 6, and i walks its
				// three rows of three cells.
				box |= 1 << solver.getDigit(unit / 3 * 3 + i / 3, unit % 3 * 3 + i % 3);
			}
			// The AND is 0x1FF only when the row, column and box are all complete.
			assertEquals(0x1FF, row & col & box);
		}
	}

	@Test
	void solvesAndRatesAGridFromItsGivensAndReadsItsCells()
	{
		Solver solver = givens(EASY);
		assertTrue(solver.isSolved(0, 0));
		// The top-left given is '5', stored as index 4.
		assertEquals(4, solver.getDigit(0, 0));
		assertFalse(solver.isSolved(0, 2));
		assertTrue(solver.solve(10));
		assertEquals(0, solver.m_nDifficulty);
		for (int i = 0; i < 81; i++)
		{
			int digit = SOLVED.charAt(i) - '1';
			assertEquals(digit, solver.getDigit(i / 9, i % 9));
			assertTrue(solver.isSolved(i / 9, i % 9));
			// Once solved, each cell leaves its own digit as its only possible one.
			for (int d = 0; d < 9; d++) assertEquals(d == digit, solver.isPossible(i / 9, i % 9, d));
		}
	}

	@Test
	void aGridNeedingAHigherStrategyLevelSolvesOnlyFromThatLevel()
	{
		Solver solver = givens(NEEDS_LEVEL_3);
		// Failing at limit 2 with m_bBroken still false means the solver ran out of strategies
		// rather than meeting a contradiction.
		assertFalse(solver.solve(2));
		assertFalse(solver.m_bBroken);
		solver.resetToLocked();
		assertTrue(solver.solve(3));
		assertTrue(solver.m_nDifficulty > 0);
		assertValidSolution(solver);
	}

	@Test
	void aContradictionMarksTheGridBroken()
	{
		// Two 5s side by side in the top row make the grid contradictory, which must end as broken
		// and not just unsolved.
		Solver solver = givens("55" + EASY.substring(2));
		assertFalse(solver.solve(10));
		assertTrue(solver.m_bBroken);
	}

	@Test
	void strategicLocksAndReducedLocksKeepAGridThatSolves()
	{
		Solver solver = new Solver();
		do
		{
			int[][] digits = new int[9][9];
			for (int[] row : digits) Arrays.fill(row, -1);
			solver.init(digits);
			// Starts from an empty grid with only the centre cell locked and adds strategic locks
			// until it solves or breaks; a broken attempt starts over.
			solver.lock(4, 4);
			while (!solver.solve(10) && !solver.m_bBroken) solver.addStrategicLock(true);
		}
		while (solver.m_bBroken);
		// On a grid that already solves, no further strategic lock is possible and the grid is
		// marked broken.
		assertFalse(solver.addStrategicLock(true));
		assertTrue(solver.m_bBroken);

		solver.resetToLocked();
		int locks = solver.m_nNumLocks;
		// reduceLocks may only drop locks, and the grid must still solve to a valid grid
		// afterwards.
		solver.reduceLocks(10);
		solver.resetToLocked();
		assertTrue(solver.m_nNumLocks <= locks);
		assertTrue(solver.solve(10));
		assertValidSolution(solver);

		solver = givens(SOLVED);
		// Starting from all 81 cells locked, reduceLocks must succeed and leave fewer than 81.
		assertTrue(solver.reduceLocks(10));
		solver.resetToLocked();
		assertTrue(solver.m_nNumLocks < 81);
		assertTrue(solver.solve(10));
		assertValidSolution(solver);
	}
}
