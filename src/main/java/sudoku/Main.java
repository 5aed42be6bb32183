package sudoku;

import gamelib.User;

import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * Opens the game in a window, with the art and sounds shipped on the class path.
 */
public class Main
{
	public static void main(String[] args) throws Exception
	{
		Frame frame = new Frame("Sudoku");
		SudokuCanvas canvas = new SudokuCanvas();
		canvas.setSize(520, 400);
		frame.add(canvas);
		frame.addWindowListener(new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				System.exit(0);
			}
		});
		frame.pack();
		frame.setVisible(true);
		
		// Resolving "." against the resource gives the folder holding sudoku.bin, so media names
		// resolve beside it.
		canvas.InitCanvas(new URL(Main.class.getResource("/sudoku.bin"), "."), new User(), "", 0);
		// InitCanvas runs before the thread starts, so run already has the base URL when it loads
		// media.
		new Thread(canvas).start();
	}
}
