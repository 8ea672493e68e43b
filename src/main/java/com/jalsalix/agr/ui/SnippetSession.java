package com.jalsalix.agr.ui;

import com.jalsalix.agr.keys.AgrAction;
import com.jalsalix.agr.keys.KeyBindings;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.input.KeyEvent;

import org.fxmisc.richtext.CodeArea;
import org.fxmisc.richtext.model.PlainTextChange;
import org.reactfx.Subscription;

/**
 * Tab-stop snippet expansion. A snippet's text is inserted and
 * $1 / $2 / $0 placeholders become navigable stops; the current stop is
 * highlighted (selected), and the bound keys move to the next or previous
 * stop or cancel the session. Typing at a stop replaces its highlighted
 * placeholder and the stop widens to fit; an edit spanning stops or losing
 * focus ends the session.
 */
public final class SnippetSession {

	/** A placed stop: absolute start offset and placeholder length (0 = cursor-only). */
	private final List<int[]> stops;

	private final CodeArea area;
	private final KeyBindings keys;
	private int current = 0;
	private boolean active = false;
	private EventHandler<KeyEvent> keyFilter;
	private Subscription changeSub;
	private ChangeListener<Boolean> focusListener;

	private SnippetSession(CodeArea area, List<int[]> stops, KeyBindings keys) {
		this.area = area;
		this.stops = stops;
		this.keys = keys;
	}

	/**
	 * Expands {@code snippet} replacing [from,to). With more than one stop it
	 * becomes a live session; with a single stop the cursor lands there, and
	 * with no stops the cursor lands at the end.
	 */
	public static void start(CodeArea area, int from, int to, String snippet, KeyBindings keys) {
		Parsed parsed = parse(snippet);
		// The stop offsets are relative to the inserted text and are shifted by from below.
		area.replaceText(Math.min(from, to), to, parsed.text);
		List<int[]> stops = parsed.stops;
		if (stops.isEmpty()) {
			area.moveTo(from + parsed.text.length());
			return;
		}
		for (int[] s : stops) {
			s[0] += from; // make absolute
		}
		// A single stop only places the cursor at its start: no session starts, and its
		// placeholder is not selected.
		if (stops.size() == 1) {
			area.moveTo(stops.get(0)[0]);
			return;
		}
		SnippetSession session = new SnippetSession(area, stops, keys);
		// Begin once the current event has been handled.
		Platform.runLater(session::begin);
	}

	private void begin() {
		active = true;
		current = 0;
		selectStop(0);
		keyFilter = this::onKeyPressed;
		area.addEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		changeSub = area.plainTextChanges().subscribe(this::onChange);
		// Losing focus ends the session, so the key filter never outlives the editing.
		focusListener = (obs, was, has) -> { if (!has) end(); };
		area.focusedProperty().addListener(focusListener);
	}

	private void onKeyPressed(KeyEvent e) {
		if (!active) return;
		if (keys.matches(AgrAction.SNIPPET_PREVIOUS_STOP, e)) {
			prev();
			e.consume();
		} else if (keys.matches(AgrAction.SNIPPET_NEXT_STOP, e)) {
			next();
			e.consume();
		} else if (keys.matches(AgrAction.SNIPPET_CANCEL, e)) {
			end();
			e.consume();
		}
	}

	private void next() {
		if (current >= stops.size() - 1) {
			end();
			return;
		}
		current++;
		if (current == stops.size() - 1) {
			// With stops $1, $2, $0, advancing from $2 puts the cursor at $0 and ends the session,
			// so the last stop is never selected.
			area.moveTo(stops.get(current)[0]); // the last stop is the final resting cursor
			end();
		} else {
			selectStop(current);
		}
	}

	private void prev() {
		if (current > 0) {
			current--;
			selectStop(current);
		}
	}

	private void selectStop(int i) {
		int[] s = stops.get(i);
		if (s[1] > 0)
			area.selectRange(s[0], s[0] + s[1]);
		else
			area.moveTo(s[0]);
	}

	/**
	 * Keeps every stop's start and length in step with edits. For example, a stop at 10 with
	 * length 3, overwritten by one typed character, becomes length 1 (delta -2); inserting 4
	 * characters at 2 moves its start from 10 to 14.
	 */
	private void onChange(PlainTextChange change) {
		if (!active) return;
		int pos = change.getPosition();
		int removed = change.getRemoved().length();
		int inserted = change.getInserted().length();
		int delta = inserted - removed;
		int editEnd = pos + removed;
		for (int[] s : stops) {
			int start = s[0];
			int end = start + s[1];
			// An edit exactly at a stop's end counts as after it, except an insertion at the active
			// stop's end, which goes on from the text just typed (or fills an empty stop) and widens it.
			boolean atActiveEnd = pos == end && removed == 0 && s == stops.get(current);
			if (pos >= end && !atActiveEnd) {
				continue; // after this stop: unaffected
			}
			if (editEnd <= start && !atActiveEnd) {
				s[0] += delta; // entirely before: shift along
				continue;
			}
			// The edit touches this stop.
			if (pos >= start && editEnd <= end) {
				s[1] = Math.max(0, s[1] + delta); // typing inside/over it: widen
				continue;
			}
			end();
			return; // anything else spans stops: abort the session cleanly
		}
	}

	private void end() {
		// Idempotent, since focus loss and a key binding can both end the session.
		if (!active) return;
		active = false;
		if (keyFilter != null)
			area.removeEventFilter(KeyEvent.KEY_PRESSED, keyFilter);
		if (changeSub != null)
			changeSub.unsubscribe();
		if (focusListener != null)
			area.focusedProperty().removeListener(focusListener);
	}

	/// Parses $N / ${N} / ${N:default} and backslash-escaped characters.
	/// Returns the text with $N/${N} replaced by their default (or removed),
	/// plus the stop list (numbered stops in ascending order, $0 last).
	private static Parsed parse(String snippet) {
		StringBuilder text = new StringBuilder();
		// The TreeMap orders stops by number. A repeated number keeps only its last occurrence;
		// for example, "${1:a} $1" keeps the second.
		Map<Integer, int[]> byNum = new TreeMap<>();
		int i = 0, n = snippet.length();
		while (i < n) {
			char c = snippet.charAt(i);
			// A trailing backslash with nothing after it is kept literally.
			if (c == '\\' && i + 1 < n) {
				text.append(snippet.charAt(i + 1)); // escaped character
				i += 2;
				continue;
			}
			if (c == '$' && i + 1 < n && snippet.charAt(i + 1) == '{') {
				int close = snippet.indexOf('}', i + 2);
				// An unclosed "${" keeps the "$", and the rest is parsed as ordinary text.
				if (close < 0) {
					text.append(c);
					i++;
					continue;
				}
				String inner = snippet.substring(i + 2, close);
				int colon = inner.indexOf(':');
				// toInt trims, so "${ 1 :x}" is stop 1 with placeholder "x".
				Integer num = colon >= 0 ? toInt(inner.substring(0, colon)) : toInt(inner);
				String placeholder = colon >= 0 ? inner.substring(colon + 1) : "";
				if (num == null) {
					text.append(snippet, i, close + 1); // not a stop: keep literally
				} else {
					byNum.put(num, new int[] { text.length(), placeholder.length() });
					text.append(placeholder);
				}
				i = close + 1;
				continue;
			}
			if (c == '$' && i + 1 < n && Character.isDigit(snippet.charAt(i + 1))) {
				int j = i + 1;
				while (j < n && Character.isDigit(snippet.charAt(j)))
					j++;
				// A digit run too large for an int returns null; the digits are then dropped with
				// no stop.
				Integer num = toInt(snippet.substring(i + 1, j));
				if (num != null) {
					byNum.put(num, new int[] { text.length(), 0 });
				}
				i = j;
				continue;
			}
			text.append(c);
			i++;
		}
		List<int[]> stops = new ArrayList<>();
		// Example: "for ${1:i} in $2:$0" gives the text "for i in :" and the stops [4,1], [9,0],
		// [10,0].
		for (var e : byNum.entrySet()) {
			if (e.getKey() != 0)
				stops.add(e.getValue());
		}
		if (byNum.containsKey(0))
			stops.add(byNum.get(0)); // ${0} last
		return new Parsed(text.toString(), stops);
	}

	private static Integer toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static final class Parsed {

		final String text;
		final List<int[]> stops;

		Parsed(String text, List<int[]> stops) {
			this.text = text;
			this.stops = stops;
		}

	}

}
