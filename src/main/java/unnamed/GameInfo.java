package unnamed;

/** Facts about this game that are sent to the portal. */
public final class GameInfo {

	/** The game's code at the portal, appended to the portal URL. */
	public static String clientId = "1002";
}
