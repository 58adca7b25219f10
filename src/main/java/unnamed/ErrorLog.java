package unnamed;

/**
 * Reports errors on standard error.
 */
public final class ErrorLog {

	protected static void log(String message) {
		System.err.println(message);
	}
}
