package com.belravo.trillian.android;

import com.vanniktech.emoji.EmojiRange;
import com.vanniktech.emoji.EmojiUtils;

/** Emoji sequences in text, as the installed emoji set (EmojiManager) knows them. */
final class EmojiSequences {

	private EmojiSequences() {
	}

	/** The end of the emoji sequence that starts at offset, or 0 when none starts there. */
	static int findEnd(CharSequence text, int offset) {
		if (text == null || offset < 0 || offset >= text.length()) {
			return 0;
		}
		for (EmojiRange range : EmojiUtils.emojis(text)) {
			if (range.start == offset) {
				return range.end;
			}
			if (range.start > offset) {
				break;
			}
		}
		return 0;
	}
}
