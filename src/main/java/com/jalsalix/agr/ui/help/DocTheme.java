package com.jalsalix.agr.ui.help;

import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.paint.Color;

/**
 * Derives the documentation pages' colours from the active AGR theme, so the pages follow the
 * theme. Only the theme's {@code .root} rule is read: its looked-up colours ({@code -agr-bg},
 * {@code -agr-fg}, {@code -agr-accent}) or the JavaFX ones ({@code -fx-background},
 * {@code -fx-base}, {@code -fx-text-base-color}, {@code -fx-accent} and the like).
 */
public final class DocTheme {

	private static final String[] BACKGROUND = {"-agr-bg", "-fx-background", "-fx-base", "-fx-background-color"};
	private static final String[] TEXT = {"-agr-fg", "-fx-text-base-color", "-fx-text-background-color", "-fx-text-fill"};
	private static final String[] ACCENT = {"-agr-accent", "-fx-accent", "-fx-focus-color"};

	private static final Pattern RULE = Pattern.compile("([^{}]*)\\{([^{}]*)\\}");
	private static final Pattern DECLARATION = Pattern.compile("(-[\\w-]+)\\s*:\\s*([^;]+)");
	/** Colours a web page understands; JavaFX-only forms such as derive() or ladder() are left out. */
	private static final Pattern COLOUR = Pattern.compile(
			"#\\p{XDigit}{3,8}|(?:rgb|rgba|hsl|hsla)\\([^()]*\\)|[a-zA-Z]+");

	private DocTheme() {
	}

	/**
	 * Builds the CSS injected into every documentation page.
	 *
	 * @param activeThemeCssUrl The theme stylesheet's {@code file:} or {@code jar:} URL, or null.
	 * @return CSS for background, text and link colours; blank when the stylesheet is missing or
	 *         defines none of them.
	 */
	public static String generateCss(String activeThemeCssUrl) {
		if (activeThemeCssUrl == null || activeThemeCssUrl.isBlank()) return "";
		String css;
		try (InputStream in = URI.create(activeThemeCssUrl).toURL().openStream()) {
			css = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return "";
		}
		Map<String, String> root = rootDeclarations(css.replaceAll("(?s)/\\*.*?\\*/", ""));
		String bg = pick(root, BACKGROUND);
		String fg = pick(root, TEXT);
		String accent = pick(root, ACCENT);
		// Like JavaFX's text ladder: a theme naming only its background gets text that contrasts with it.
		if (fg == null && bg != null) fg = contrast(bg);
		StringBuilder out = new StringBuilder();
		if (bg != null || fg != null) {
			out.append("html, body {");
			if (bg != null) out.append(" background: ").append(bg).append(';');
			if (fg != null) out.append(" color: ").append(fg).append(';');
			out.append(" }\n");
		}
		if (accent != null) {
			out.append("a, h1, h2, h3 { color: ").append(accent).append("; }\n");
			out.append(".agr-doc-guide, .agr-doc-column, pre, hr { border-color: ").append(accent).append("; }\n");
		}
		return out.toString();
	}

	/** The custom and -fx- declarations of every rule whose selectors include {@code .root}. */
	private static Map<String, String> rootDeclarations(String css) {
		Map<String, String> out = new HashMap<>();
		Matcher rule = RULE.matcher(css);
		while (rule.find()) {
			boolean isRoot = false;
			for (String selector : rule.group(1).split(",")) {
				if (selector.strip().equals(".root")) isRoot = true;
			}
			if (!isRoot) continue;
			Matcher d = DECLARATION.matcher(rule.group(2));
			// A later .root rule overrides an earlier one, as in the cascade.
			while (d.find()) out.put(d.group(1), d.group(2).strip());
		}
		return out;
	}

	/** Light text for a dark colour, dark text for a light one; null for a colour JavaFX cannot read. */
	private static String contrast(String colour) {
		try {
			return Color.web(colour).getBrightness() < 0.5 ? "#d4d4d4" : "#1e1e1e";
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The first of {@code names} that resolves to a web colour, following looked-up colours. */
	private static String pick(Map<String, String> root, String[] names) {
		for (String name : names) {
			String value = root.get(name);
			// A looked-up colour may name another one; a few hops cover real themes and stop cycles.
			for (int hop = 0; value != null && value.startsWith("-") && hop < 5; hop++) {
				value = root.get(value);
			}
			if (value != null && COLOUR.matcher(value).matches()) return value;
		}
		return null;
	}
}
