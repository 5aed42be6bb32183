/*
 * Solves a 9x9 grid held as per-cell candidate bitmasks by applying deduction steps in rounds, and
 * scores how hard the grid was by which steps were needed. init loads the digits, lock fixes a
 * cell (drawing a random candidate when its digit is unknown), and resetToLocked rebuilds every
 * cell's candidates from the locked cells alone. solve then loops through findSingles,
 * findUniqueCandidate, the two line/box reductions, naked pairs and larger naked subsets, up to
 * the level it is given. reduceLocks and addStrategicLock change which cells are locked and rely
 * on resetToLocked and solve to test the result. All steps share the cells grid, digitCounts and
 * the m_bBroken and m_bSolvable flags, which solve clears at its start.
 */
package sudoku;

public class Solver {
    /**
     * Per-cell lock flag, indexed like cells; lock sets it, reduceLocks may clear it, and
     * resetToLocked relocks every cell still flagged.
     */
    public boolean m_bLocked[][];

    /**
     * Set when a findSingles or findUniqueCandidate pass finds no cell with more than one
     * candidate; solve clears it before its first pass.
     */
    public boolean m_bSolvable;

    /**
     * Set on a contradiction: a cell left with no candidate, a solved cell's digit marked for
     * removal, a cell that is the only place in a unit for two digits, or a failed final strategic
     * lock.
     */
    public boolean m_bBroken;

    /**
     * Sum of 1, 3, 10 and 25 for each time a round of solve falls past the cheaper steps while the
     * grid is still unsolved.
     */
    public int m_nDifficulty;
    /**
     * Tries to drop each lock in the order cells were locked: the lock is removed, the grid is
     * rebuilt from the remaining locks, and the lock is kept off only if solve still succeeds at
     * maxLevel. Returns true if at least one lock was removed; the grid is left in the state of
     * the last solve attempt.
     */
    public boolean reduceLocks(int maxLevel)
    {
        boolean reducedAny = false;
        
        for (int i = 0; i < lockedCount; i += 2)
        {
            // Pairs stay in lockedCells after their flag is cleared, so cells already released are
            // skipped here.
            if (!m_bLocked[lockedCells[i]][lockedCells[i+1]])
                continue;

            m_bLocked[lockedCells[i]][lockedCells[i+1]] = false;
            // solve works on the current candidates, so the grid must be rebuilt first or the
            // removed lock would still constrain it.
            resetToLocked();
			
            if (solve(maxLevel))
                reducedAny = true;
            else
                m_bLocked[lockedCells[i]][lockedCells[i+1]] = true;
        }

        return reducedAny;
    }
    /**
     * Fixes cell (x,y) to one digit, adds it to digitCounts and, the first time only, appends x
     * and y to lockedCells. Peers are not updated here; solve removes the digit from them later.
     */
    public void lock(int x, int y)
    {
        if (cells[x][y].m_digit == -1)
        {
            // Picks which set bit to use, from 0 to candidateCount-1. Example: candidates 0b10110
            // (digits 1, 2, 4) and i = 1: the inner loop skips to digit 1, i drops to 0 and the
            // shift moves past it, then bit 2 is set, i drops to -1 and the digit is 2.
            int i = (int)(Math.random() * cells[x][y].candidateCount);
            int digit = 0;
            int v = cells[x][y].candidates;

            while (i >= 0)
            {
                while ((v & 1) == 0)
                {
                    v >>= 1;
                    digit ++;
                }

                i --;
                if (i >= 0)
                {
                    v >>= 1;
                    digit ++;
                }
            }

            cells[x][y].m_digit = digit;
        }

        // The cell is narrowed to its digit whether the digit was drawn here or already stored.
        cells[x][y].candidateCount = 1;
        cells[x][y].candidates = (1 << cells[x][y].m_digit);
        digitCounts[cells[x][y].m_digit] ++;

        if (!m_bLocked[x][y])
        {
            m_bLocked[x][y] = true;
            lockedCells[lockedCount ++] = x;
            lockedCells[lockedCount ++] = y;
        }
    }
    public int getDigit(int x, int y) { return cells[x][y].m_digit; }

    /**
     * A cell counts as solved once exactly one candidate remains.
     */
    public boolean isSolved(int x, int y) { return cells[x][y].candidateCount == 1; }

    /**
     * Returns the position of the highest set bit, which for a one-bit mask is its digit. Example:
     * 0b1000 gives 3; 0 gives -1.
     */
    private int bitIndex(int candidates)
    {
        int digit = 0;

        while (candidates != 0)
        {
            digit ++;
            candidates >>= 1;
        }

        return digit - 1;
    }
    /**
     * Clears digitCounts, gives every cell all nine candidates, then relocks each flagged cell in
     * row-major order and counts them in m_nNumLocks. Locked cells keep their stored digit because
     * lock draws a random digit only when m_digit is -1.
     */
    public void resetToLocked()
    {
        int i, j;

        m_nNumLocks = 0;

        for (i = 0; i < 9; i ++)
            digitCounts[i] = 0;

        for (i = 0; i < 9; i ++)
        {
            for (j = 0; j < 9; j ++)
            {
                cells[i][j].candidates = 0x1FF;
                cells[i][j].candidateCount = 9;
            }
        }

        for (i = 0; i < 9; i ++)
            for (j = 0; j < 9; j ++)
            {
                if (m_bLocked[i][j])
                {
                    lock(i, j);
                    m_nNumLocks ++;
                }
            }
    }
    /**
     * Scratch array that selectUnit fills with the nine cells of one unit, reused by
     * searchSubsets.
     */
    private CellStatus unit[] = new CellStatus[9];
    /**
     * Number of cells solved with each digit; lock and every step that narrows a cell to one
     * candidate increment it. addStrategicLock reads it.
     */
    private int digitCounts[] = new int[9];
    /**
     * Grid of cell states; by selectUnit's labels the first index picks the row.
     */
    private CellStatus cells[][];
    /**
     * Flat list of x,y pairs in locking order; lockedCount is the next free slot, twice the number
     * of cells recorded.
     */
    private int lockedCells[];
    private int lockedCount;
    /**
     * Number of locks, counted by resetToLocked and raised by addStrategicLock.
     */
    public int m_nNumLocks;


    // Naked subsets: for every unit and every selection of n..m cells whose
    // combined candidates number exactly as many as the cells, remove those
    // candidates from the remaining cells of the unit.
    private boolean searchSubsets(int n, int m)
    {
        int i, j, mode, x, k, count, inMask, outMask, inCount, us;
        boolean rtn;

        rtn = false;
        for (i = 0; i < 9; i ++)
            for (j = 0; j < 9; j ++)
                for (mode = 0; mode < 3; mode ++)
                {
                    // selectUnit accepts only one (i, j) anchor per unit and mode, so each of the
                    // 27 units is scanned once.
                    if (!selectUnit(unit, i, j, mode))
                        continue;

                    // x runs over every nonempty 9-bit mask, and bit k selects unit[k]. Example: x
                    // = 0b101 selects the unit's cells 0 and 2.
                    for (x = 1; x < 512; x ++)
                    {
                        count = 0;
                        // k &= k - 1 clears the lowest set bit, so this counts the set bits of x.
                        for (k = x; k != 0; k &= k - 1)
                            count ++;

                        if ((n <= count) && (count <= m))
                        {
                            inMask = 0;
                            outMask = 0;
                            us = x;

                            for (k = 0; k < 9; k ++)
                            {
                                if ((us & 1) == 1)
                                    inMask = inMask | unit[k].candidates;
                                else
                                    outMask = outMask | unit[k].candidates;
                                us = us >> 1;
                            }

                            inCount = 0;
                            for (k = inMask; k != 0; k &= k - 1)
                                inCount ++;

                            // The chosen cells hold exactly as many digits as there are cells, so
                            // those digits belong to them. Removing them elsewhere is only worth
                            // doing if some other cell still has one. Example: {1,2}, {2,3} and
                            // {1,3} give three digits for three cells.
                            if ((inCount == count) && ((inMask & outMask) != 0))
                            {
                                rtn = true;
                                us = x;

                                for (k = 0; k < 9; k ++)
                                {
                                    if ((us & 1) != 1)
                                        eliminateCandidates(unit[k], inMask);
                                    us = us >> 1;
                                }
                            }
                        }
                    }
                }

        return rtn;
    }
    /**
     * Removes one digit from a cell and decrements its count without checking the bit first, so
     * callers must test isPossible beforehand. At one candidate left the digit is recorded and
     * counted; at zero the grid is flagged broken.
     */
    private void eliminate(int x, int y, int digit)
    {
        cells[x][y].candidates = (cells[x][y].candidates & ~(1 << digit));
        cells[x][y].candidateCount --;

        if (cells[x][y].candidateCount == 1)
        {
            if (cells[x][y].m_digit == -1)
                cells[x][y].m_digit = bitIndex(cells[x][y].candidates);

            digitCounts[cells[x][y].m_digit] ++;

            onCellSolved();
        }
        else if (cells[x][y].candidateCount == 0)
            m_bBroken = true;
    }
    /**
     * True while bit digit of the cell's candidate mask is still set.
     */
    public boolean isPossible(int x, int y, int digit)
    { return ((cells[x][y].candidates & (1 << digit)) != 0); }
    /**
     * Removes every digit in candidates_ from an unsolved cell and returns true only if the mask
     * changed. A solved cell is never changed; it only flags the grid broken when its own digit is
     * among those to remove.
     */
    private boolean eliminateCandidates(CellStatus cell, int candidates_)
    {
        if (cell.candidateCount == 1)
        {
            if ((candidates_ & cell.candidates) != 0)
                m_bBroken = true;

            return false;
        }
        else
        {
            // Java reads the left operand before the compound assignment runs, so the old mask is
            // compared with the new one and an unchanged cell returns false.
            if (cell.candidates == (cell.candidates &= ~candidates_))
                return false;
        }

        // The count is recomputed from the mask, because several bits may have been removed at
        // once.
        int bits = cell.candidates;
        cell.candidateCount = 0;

        while (bits != 0)
        {
            if ((bits & 1) != 0)
                cell.candidateCount ++;

            bits = (bits >> 1);
        }

        if (cell.candidateCount == 1)
        {
            if (cell.m_digit == -1)
                cell.m_digit = bitIndex(cell.candidates);

            digitCounts[cell.m_digit] ++;

            onCellSolved();
        }
        else if (cell.candidateCount == 0)
            m_bBroken = true;

        return true;
    }

    /**
     * State of one cell: its digit if known, and which digits remain possible. The instance
     * initializer gives every new cell all nine candidates.
     */
    private class CellStatus
    {
        /**
         * Digit 0 to 8, or -1 when not yet known; init copies it from the caller's grid and lock
         * or a narrowing step fills it in.
         */
        int m_digit;
        int candidateCount;
        // bit d set when digit d is still possible
        int candidates;
        {
            candidateCount = 9;
            candidates = 0x1FF;
        }
    }

    /**
     * Same as the cell overload, addressed by grid coordinates.
     */
    private boolean eliminateCandidates(int x, int y, int candidates_)
    { return eliminateCandidates(cells[x][y], candidates_); }
    /**
     * For each unsolved cell, removes the digit of every solved cell sharing its second index, its
     * first index or its box, calling eliminate only after isPossible confirms the bit is set.
     * Cells solved partway through a pass already constrain the cells visited after them. Returns
     * true if any digit was removed.
     */
    public boolean findSingles()
    {
        int i, j, k, l, unsolved;
        boolean rtn;

        rtn = false;
        unsolved = 0;

        for (i = 0; i < 9; i ++)
            for (j = 0; j < 9; j ++)
            {
                if (cells[i][j].candidateCount > 1)
                {
                    unsolved ++;

                    for (l = 0; l < 9; l ++)
                    {
                        if ((l != i) && 
                            (cells[l][j].candidateCount == 1) && 
                            isPossible(i, j, cells[l][j].m_digit))
                        {
                            rtn = true;
                            eliminate(i, j, cells[l][j].m_digit);
                        }
                    }

                    for (l = 0; l < 9; l ++)
                    {
                        if ((l != j) &&
                            (cells[i][l].candidateCount == 1) &&
                            isPossible(i, j, cells[i][l].m_digit))
                        {
                            rtn = true;
                            eliminate(i, j, cells[i][l].m_digit);
                        }
                    }

                    for (k = (i / 3 * 3); k < (i / 3 * 3 + 3); k ++)
                        for (l = (j / 3 * 3); l < (j / 3 * 3 + 3); l ++)
                            if (((k != i) || (l != j))
                                &&
                                (cells[k][l].candidateCount == 1) &&
                                isPossible(i, j, cells[k][l].m_digit))
                            {
                                rtn = true;
                                eliminate(i, j, cells[k][l].m_digit);
                            }
                }
            }

        // Cells are counted as unsolved before their own removals, so a pass that solves the last
        // cells does not set the flag. The next pass, which solve runs because this one returned
        // true, does.
        if (unsolved == 0)
            m_bSolvable = true;

        return rtn;
    }

    /**
     * Places a digit that only this cell can take within its first-index line, second-index line
     * or box, trying them in that order. It returns true after the first such placement, in
     * row-major order. The digit is not removed from peers here; the next findSingles pass does
     * that.
     */
    private boolean findUniqueCandidate()
    {
        int i, j, unsolved, k, l, n, X, N;

        unsolved = 0;

        for (i = 0; i < 9; i ++)
        {
            for (j = 0; j < 9; j ++)
            {
                if (cells[i][j].candidateCount <= 1)
                    continue;

                // N collects the candidates of the other eight cells with the same first index.
                for (N = 0, k = 0;  k < 9; k ++)
                {
                    if (k != j)
                        N = N | cells[i][k].candidates;
                }

                // X is the digits only this cell can hold in that line. Example: the cell has
                // {2,5} and 5 appears in no other cell, so X = {5} and n = 1.
                X = cells[i][j].candidates & ~N;
                n = 0;

                k = X;
                while (k != 0)
                {
                    if ((k & 1) == 1)
                        n ++;

                    k = k >> 1;
                }

                if (n == 1)
                {
                    cells[i][j].candidates = X;
                    cells[i][j].candidateCount = 1;

                    if (cells[i][j].m_digit == -1)
                        cells[i][j].m_digit = bitIndex(cells[i][j].candidates);

                    digitCounts[cells[i][j].m_digit] ++;

                    onCellSolved();

                    return true;
                }
                else if (n > 1)
                    m_bBroken = true;

                for (k = 0, N = 0; k < 9; k ++)
                {
                    if (k != i)
                        N = N | cells[k][j].candidates;
                }

                X = cells[i][j].candidates & ~N;
                n = 0;

                k = X;
                while (k != 0)
                {
                    if ((k & 1) == 1)
                        n ++;

                    k = k >> 1;
                }

                if (n == 1)
                {
                    cells[i][j].candidates = X;
                    cells[i][j].candidateCount = 1;

                    if (cells[i][j].m_digit == -1)
                        cells[i][j].m_digit = bitIndex(cells[i][j].candidates);

                    digitCounts[cells[i][j].m_digit] ++;

                    onCellSolved();

                    return true;
                }
                else if (n > 1)
                    m_bBroken = true;

                for (k = (i / 3 * 3), N = 0; k < (i / 3 * 3 + 3); k ++)
                    for (l = (j / 3 * 3); l < (j / 3 * 3 + 3); l ++)
                        if ((k != i) || (l != j))
                            N = N | cells[k][l].candidates;

                X = cells[i][j].candidates & ~N;
                n = 0;

                k = X;
                while (k != 0)
                {
                    if ((k & 1) == 1)
                        n ++;

                    k = k >> 1;
                }

                if (n == 1)
                {
                    cells[i][j].candidates = X;
                    cells[i][j].candidateCount = 1;

                    if (cells[i][j].m_digit == -1)
                        cells[i][j].m_digit = bitIndex(cells[i][j].candidates);

                    digitCounts[cells[i][j].m_digit] ++;

                    onCellSolved();

                    return true;
                }
                else if (n > 1)
                    m_bBroken = true;

                // Reached only when no placement was made for this cell, so unsolved counts cells
                // with more than one candidate.
                unsolved ++;
            }
        }

        if (unsolved == 0)
            m_bSolvable = true;

        return false;
    }
    private void onCellSolved()
    { }
    /**
     * Picks the cell with the most candidates, the first one in row-major order on ties, among
     * those with no known digit or whose stored digit is among the least used, and locks it.
     * Example: with the lowest digitCounts entry at 2, a 5-candidate cell storing digit 4 with
     * digitCounts[4] = 3 is passed over. Returns false if no cell qualifies, and marks the grid
     * broken if finalize is set.
     */
    public boolean addStrategicLock(boolean finalize)
    {
        int MinDigitCount = 10;

        for (int i = 0; i < 9; i ++)
        {
            if (digitCounts[i] < MinDigitCount)
                MinDigitCount = digitCounts[i];
        }

        // Starting at 1 means only cells with two or more candidates can be chosen.
        int MaxCellCount = 1;
        int cellX = -1;
        int cellY = -1;
        for (int i = 0; i < 9; i ++)
        {
            for (int j = 0; j < 9; j ++)
                if (cells[i][j].candidateCount > MaxCellCount)
                {
                    if ((cells[i][j].m_digit == -1) ||
                        (digitCounts[cells[i][j].m_digit] <= MinDigitCount))
                    {
                        cellX = i;
                        cellY = j;
                        MaxCellCount = cells[i][j].candidateCount;
                    }
                }
        }

        if (cellX == -1)
        {
            if (finalize)
                m_bBroken = true;

            return false;
        }
        else
        {
            // lock draws a random candidate when the chosen cell's digit is -1 and appends the
            // cell to lockedCells.
            m_nNumLocks ++;
            lock(cellX, cellY);
        }

        return true;
    }

    /**
     * Copies the unit into unit[] and returns false unless (i, k) is the unit's anchor: k = 0 for
     * a row, i = 0 for a column, both multiples of 3 for a box.
     */
    private boolean selectUnit(CellStatus unit[], int i, int k, int mode)
    {
        int li;

        switch (mode)
        {
        case 0: // Horizontal
            if (k != 0)
                return false;

            for (li = 0; li < 9; li ++)
                unit[li] = cells[i][li];

            break;

        case 1: // vertical
            if (i != 0)
                return false;

            for (li = 0; li < 9; li ++)
                unit[li] = cells[li][k];

            break;

        case 2: // box
            if (((i % 3) == 0) && ((k % 3) == 0))
            {
                // li / 3 gives the row offset and li % 3 the column offset inside the box.
                // Example: li = 5 gives (i+1, k+2).
                for (li = 0; li < 9; li ++)
                    unit[li] = cells[i + (li / 3)][k + (li % 3)];
            }
            else
                return false;

            break;
        default:
            break;
        }

        return true;
    }

    /**
     * Finds two cells of one unit with the same two-candidate mask and removes both digits from
     * the other seven cells, for lines along each index and for boxes. A second cell with an equal
     * mask also has count 2, so only the first cell's count is tested.
     */
    private boolean applyNakedPairs()
    {
        int i, j, k, l, m, X;
        boolean rtn;

        rtn = false;

        for (i = 0; i < 9; i ++)
            for (j = 0; j < 8; j ++)
            {
                if (cells[i][j].candidateCount == 2)
                {
                    for (k = j + 1; k < 9; k ++)
                        if (cells[i][k].candidates == cells[i][j].candidates)
                        {
                            X = cells[i][j].candidates;
                            for (l = 0; l < 9; l ++)
                                if ((l != k) && (l != j))
                                    rtn = eliminateCandidates(i, l, X) || rtn;
                        }
                }
            }

        for (j = 0; j < 9; j ++)
            for (i = 0; i < 8; i ++)
                if (cells[i][j].candidateCount == 2)
                {
                    for (k = i + 1; k < 9; k ++)
                        if (cells[k][j].candidates == cells[i][j].candidates)
                        {
                            X = cells[i][j].candidates;

                            for (l = 0; l < 9; l ++)
                                if ((l != k) && (l != i))
                                    rtn = eliminateCandidates(l, j, X) || rtn;
                        }
                }

        // i and j step by 3 to the top-left corner of each box, and k / 3 and k % 3 index the
        // cells inside it.
        for (i = 0; i < 9; i += 3)
            for (j = 0; j < 9; j += 3)
                for (k = 0; k < 9; k ++)
                    if (cells[i + k / 3][j + k % 3].candidateCount == 2)
                    {
                        for (l = k + 1; l < 9; l ++)
                        {
                            if (cells[i + l / 3][j + l % 3].candidates ==
                                cells[i + k / 3][j + k % 3].candidates)
                            {
                                X = cells[i + k / 3][j + k % 3].candidates;

                                for (m = 0; m < 9; m ++)
                                    if ((m != l) && (m != k))
                                        rtn = 
                                        eliminateCandidates (
                                            i + m / 3, j + m % 3, X) 
                                        || rtn;
                            }
                        }
                    }

        return rtn;
    }
    /**
     * Allocates a fresh grid, copies each given digit into m_digit and leaves every cell with all
     * nine candidates and unlocked. Candidates are only narrowed later by lock or resetToLocked.
     */
    public void init(int digits[][])
    {
        int i, j;

        m_bLocked = new boolean[9][9];
        cells = new CellStatus[9][9];
        lockedCount = 0;
        // 81 cells with two coordinates each.
        lockedCells = new int[162];
        m_nNumLocks = 0;

        for (i = 0; i < 9; i ++)
            for (j = 0; j < 9; j ++)
            {
                m_bLocked[i][j] = false;
                cells[i][j] = new CellStatus();
                cells[i][j].m_digit = digits[i][j];
            }

        for (i = 0; i < 9; i ++)
            digitCounts[i] = 0;
    }
    /**
     * For each line, a digit found in only one of its three thirds must sit where that third meets
     * its box. It is therefore removed from the same third of the box's other two lines. Example:
     * first index 4 with a digit only in second indices 0 to 2 removes it from rows 3 and 5 at
     * second indices 0 to 2.
     */
    private boolean applyBoxLineReduction()
    {
        int i, j, k, R1, R2, R3, X1;
        boolean rtn;

        rtn = false;
        for (i = 0; i < 9; i ++)
        {
            R1 = cells[i][0].candidates | cells[i][1].candidates |
            cells[i][2].candidates;

            R2 = cells[i][3].candidates | cells[i][4].candidates |
            cells[i][5].candidates;

            R3 = cells[i][6].candidates | cells[i][7].candidates |
            cells[i][8].candidates;

            X1 = R1 & ~(R2 | R3);
            if (X1 != 0)
            {
                for (j = (i / 3 * 3); j < (i / 3 * 3 + 3); j ++)
                    if (j != i)
                        for (k = 0; k < 3; k ++)
                            rtn = eliminateCandidates(j, k, X1) || rtn;
            }

            X1 = R2 & ~(R1 | R3);
            if (X1 != 0)
            {
                for (j = (i / 3 * 3); j < (i / 3 * 3 + 3); j ++)
                    if (j != i)
                        for (k = 3; k < 6; k ++)
                            rtn = eliminateCandidates(j, k, X1) || rtn;
            }

            X1 = R3 & ~(R1 | R2);
            if (X1 != 0)
            {
                for (j = (i / 3 * 3); j < (i / 3 * 3 + 3); j ++)
                    if (j != i)
                        for (k = 6; k < 9; k ++)
                            rtn = eliminateCandidates(j, k, X1) || rtn;
            }
        }

        // The same reduction applied to lines along the first index. Here i walks the other lines
        // of j's box and k the first indices of that third.
        for (j = 0; j < 9; j ++)
        {
            R1 = cells[0][j].candidates | 
                 cells[1][j].candidates | cells[2][j].candidates;

            R2 = cells[3][j].candidates | 
                 cells[4][j].candidates | cells[5][j].candidates;

            R3 = cells[6][j].candidates | 
                 cells[7][j].candidates | cells[8][j].candidates;

            X1 = R1 & ~(R2 | R3);
            if (X1 != 0)
            {
                for (i = (j / 3 * 3); i < (j / 3 * 3 + 3); i ++)
                    if (i != j)
                        for (k = 0; k < 3; k ++)
                            rtn = eliminateCandidates(k, i, X1) || rtn;
            }

            X1 = R2 & ~(R1 | R3);
            if (X1 != 0)
            {
                for (i = (j / 3 * 3); i < (j / 3 * 3 + 3); i ++)
                    if (i != j)
                        for (k = 3; k < 6; k ++)
                            rtn = eliminateCandidates(k, i, X1) || rtn;
            }

            X1 = R3 & ~(R1 | R2);
            if (X1 != 0)
            {
                for (i = (j / 3 * 3); i < (j / 3 * 3 + 3); i ++)
                    if (i != j)
                        for (k = 6; k < 9; k ++)
                            rtn = eliminateCandidates(k, i, X1) || rtn;
            }
        }

        return rtn;
    }

    private boolean applyLineBoxReduction()
    {
        int i, j, k, R1, R2, R3, C1, C2, C3, X1, X2, X3;
        boolean rtn;

        rtn = false;

        for (i = 0; i < 9; i += 3)
            for (j = 0; j < 9; j += 3)
            {
                // C1, C2 and C3 are the three columns of the box. R1, R2 and R3 below are its
                // three rows.
                C1 = cells[i][j].candidates | 
                     cells[i + 1][j].candidates | cells[i + 2][j].candidates;

                C2 = cells[i][j + 1].candidates | 
                     cells[i + 1][j + 1].candidates | cells[i + 2][j + 1].candidates;

                C3 = cells[i][j + 2].candidates | 
                     cells[i + 1][j + 2].candidates | cells[i + 2][j + 2].candidates;

                // X1 holds digits that occur inside this box only in its first column. Whichever
                // cell takes the digit sits in that column, so the column's cells outside the box
                // lose it. Example: box i = 3, j = 6 removes it from rows 0 to 2 and 6 to 8 of
                // column 6.
                X1 = C1 & ~(C2 | C3);
                if (X1 != 0)
                {
                    for (k = 0; k < 9; k ++)
                        if ((k < i) || (k >=(i + 3)))
                            rtn = eliminateCandidates(k, j, X1) || rtn;
                }

                X2 = C2 & ~(C1 | C3);
                if (X2 != 0)
                {
                    for (k = 0; k < 9; k ++)
                        if ((k < i) || (k >=(i + 3)))
                            rtn = eliminateCandidates(k, j + 1, X2) || rtn;
                }

                X3 = C3 & ~(C1 | C2);
                if (X3 != 0)
                {
                    for (k = 0; k < 9; k ++)
                        if ((k < i) || (k >= (i + 3)))
                            rtn = eliminateCandidates(k, j + 2, X3) || rtn;
                }

                R1 = cells[i][j].candidates |
                     cells[i][j + 1].candidates | cells[i][j + 2].candidates;

                R2 = cells[i + 1][j].candidates |
                     cells[i + 1][j + 1].candidates | cells[i + 1][j + 2].candidates;

                R3 = cells[i + 2][j].candidates | 
                     cells[i + 2][j + 1].candidates | cells[i + 2][j + 2].candidates;

                // The same rule on the box's rows: digits confined to one row of the box are
                // removed from that row outside columns j to j+2.
                X1 = R1 & ~(R2 | R3);
                if (X1 != 0)
                {
                    for (k = 0; k < 9; k ++)
                        if ((k < j) || (k >= (j + 3)))
                            rtn = eliminateCandidates(i, k, X1) || rtn;
                }

                X2 = R2 & ~(R1 | R3);
                if (X2 != 0)
                {
                    for (k = 0; k < 9; k ++)
                        if ((k < j) || (k >= (j + 3)))
                            rtn = eliminateCandidates(i + 1, k, X2) || rtn;
                }

                X3 = R3 & ~(R1 | R2);
                if (X3 != 0)
                {
                    for (k = 0; k < 9; k ++)
                        if ((k < j) || (k >= (j + 3)))
                            rtn = eliminateCandidates(i + 2, k, X3) || rtn;
                }
            }

        return rtn;
    }
    /**
     * Each round runs the cheapest step first and restarts from findSingles whenever a step
     * changes the grid. nLevel caps the steps: 1 allows only singles, 2 adds unique candidates, 3
     * and 4 add the two reductions, 5 adds naked pairs and 6 or more adds subsets of 3 to 5 cells.
     * The loop ends when no allowed step makes progress or the grid is flagged broken.
     */
    public boolean solve(int nLevel)
    {
        m_bSolvable = false;

        m_bBroken = false;

        m_nDifficulty = 0;

        try
        {
            do
        {
            if (m_bBroken || 
                !findSingles())
            {
                // Example: if findSingles stalls once and findUniqueCandidate then makes progress,
                // the score is 1; a stall past both adds 4.
                if (!m_bSolvable)
                    m_nDifficulty += 1;

                if (m_bBroken || (nLevel <= 1) ||
                    !findUniqueCandidate())
                {
                    if (!m_bSolvable)
                        m_nDifficulty += 3;

                    // Both reductions must fail before the round falls through; if the first
                    // succeeds, the second is skipped by short-circuit and the round restarts.
                    if ((m_bBroken || (nLevel <= 2) ||
                        !applyLineBoxReduction()) &&
                        (m_bBroken || (nLevel <= 3) ||
                        !applyBoxLineReduction()))
                    {
                        if (!m_bSolvable)
                            m_nDifficulty += 10;

                        if (m_bBroken || (nLevel <= 4) ||
                            !applyNakedPairs())
                        {
                            if (!m_bSolvable)
                                m_nDifficulty += 25;

                            if (m_bBroken || (nLevel <= 5) ||
                                !searchSubsets(3, 5))
                                break;
                        }
                    }
                }
            }
        }
        while (true);
        }
        catch (Exception e)
        {
            // The exception is printed and the result is then taken from the flags as they stand.
            System.out.println(e.toString());
        }

        // True only if a pass found every cell solved and no contradiction was flagged.
        return (m_bSolvable && !m_bBroken);
    }
}
