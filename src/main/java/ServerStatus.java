/**
 * State of the last transfer with the game's server: 5 idle or sent, 6 failed.
 */
public final class ServerStatus {

	public static int state = 5;
}
