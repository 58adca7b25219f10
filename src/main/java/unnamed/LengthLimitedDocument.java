package unnamed;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A document that refuses any insertion that would take it past max characters.
 */
public final class LengthLimitedDocument extends PlainDocument {

	private final int max;

	protected LengthLimitedDocument(int max) {
		this.max = max;
	}

	@Override
	public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException {
		if (text != null && getLength() + text.length() <= max) {
			super.insertString(offset, text, attributes);
		}
	}
}
