package gamelib;

/**
 * Stand-in for the game site's player account service, which this program cannot reach. It keeps
 * the player's balance here and prints each call.
 */
public class User
{
	private int		m_nBalance = 0;
	
	public void runCommand(String strCommand)
	{
		System.out.println("User.runCommand: " + strCommand);
	}
	
	public void cashOut(int nAmount)
	{
		m_nBalance += nAmount;
		System.out.println("User.cashOut: " + nAmount + ", balance " + m_nBalance);
	}
}
