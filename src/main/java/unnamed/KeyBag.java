package unnamed;

import java.util.HashMap;

/**
 * The backup's key bag: its own tags, and each protection class's tags by class number, where
 * "KEY" holds the unwrapped class key.
 */
public final class KeyBag {

	protected HashMap attributes = new HashMap();
	protected HashMap classes = new HashMap();
}
