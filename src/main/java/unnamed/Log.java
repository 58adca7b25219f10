package unnamed;

/**
 * Reports progress on standard output.
 */
public final class Log {

	protected static void log(String message) {
		System.out.println(message);
	}
}
