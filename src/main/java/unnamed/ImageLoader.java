package unnamed;

import java.awt.Image;
import java.awt.Toolkit;

/**
 * Loads the images packed with the program. The toolkit keeps the frames of an animated GIF.
 */
public final class ImageLoader {

	protected static Image loadImage(String name) {
		return Toolkit.getDefaultToolkit().createImage(ImageLoader.class.getResource("/" + name));
	}
}
