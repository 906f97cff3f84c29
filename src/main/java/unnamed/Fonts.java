package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;

// a static class that stores the application's fonts
public final class Fonts {
	static {
		// a seeded generator is created here but never kept
		new Random(System.currentTimeMillis());
	}

	private static final Font defaultFont = Font.getDefaultFont();
	private static final Font boldFont = Font.getFont(Font.FACE_MONOSPACE,
			Font.STYLE_BOLD, Font.SIZE_LARGE);

	private static final Font smallFont = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static final Font getDefaultFont() {
		return Fonts.defaultFont;
	}

	public static final Font getBoldFont() {
		return Fonts.boldFont;
	}

	public static final Font getSmallFont() {
		return Fonts.smallFont;
	}
}
