/**
 * Base type of every parsed result. Most parseX methods return null when their format is absent
 * and, on success, narrow the cursor to the span they consumed, which parseMultiple uses to find
 * the text on either side. parseShortCode, parseText and parseBinary claim the whole range.
 */
public class ResultParser {
	public String text;

	// One line that stands for the result in the lists
	public String summary;

	public ResultParser(String t) {
		this.text = t;
	}

	// Look for the pattern matchText in the range of the input text described
	// by cursor, ignoring case differences between the pattern and the text.
	// If all is true look for the pattern at all possible character offsets
	// within the range, otherwise only at the start of the range.

	static int indexOfCaseless(StringCursor cursor, String matchText,
			boolean all)

	{
		// Returns -1 when nothing matches, which is below any valid start, so callers test the
		// result against cur.start. An empty pattern matches at cur.start.
		int r = cursor.start;

		// The bound keeps the substring inside the range: for a 10-character range and a
		// 4-character pattern, the last offset tried is start + 6.
		while (r <= cursor.end - matchText.length()) {
			String lower = matchText.toLowerCase();
			String txt;

			txt = cursor.text.substring(r, r + lower.length());

			txt = txt.toLowerCase();

			if (lower.equals(txt))
				return r;

			if (!all)
				break;

			r++;
		}

		return -1;
	}

	// See if the range of text described by the cursor is a number.

	public static boolean isNumeric(StringCursor cur) {
		int i;
		int len;
		char ch;

		len = cur.end - cur.start;

		// Empty ranges and runs longer than 25 characters are rejected; only ASCII digits count,
		// so signs, spaces and separators fail.
		if (len <= 0 || len > 25) {
			return false;

		} else {
			for (i = cur.start; i < cur.end; i++) {
				ch = cur.text.charAt(i);

				if (ch < '0' || ch > '9') {
					return false;
				}
			}

			return true;
		}
	}

	// See if the range of text described by the cursor is not empty.

	static boolean isNonEmpty(StringCursor cur) {
		int i;

		// Only the length decides the result. The reads below throw if the range runs past the
		// text, and parse catches that.
		if (cur.end - cur.start <= 0) {
			return false;

		} else {
			for (i = cur.start; i < cur.end; i++) {
				cur.text.charAt(i);
			}

			return true;
		}
	}

	// See if a character is part of a URL or an email address. If lenient is
	// true, also accept the extra characters allowed in the local part of an
	// email address.

	static boolean isUriChar(char ch, boolean lenient) {
		if (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z'
				|| ch >= '0' && ch <= '9' || ch == '-' || ch == '_'
				|| ch == '.') {
			return true;
		}

		if (!lenient) {
			return false;
		}

		// (char) 0x27 is the single quote. Without lenient, only letters, digits, '-', '_' and '.'
		// are accepted.
		return ch == ',' || ch == '!' || ch == '#' || ch == '$' || ch == '%'
				|| ch == '&' || ch == (char) 0x27 || ch == '*' || ch == '+'
				|| ch == '/' || ch == '=' || ch == '?' || ch == '^'
				|| ch == '`' || ch == '{' || ch == '|' || ch == '}'
				|| ch == '~';
	}

	// See if a character is part of a phone number.

	static boolean isPhoneChar(char ch) {
		// The letters p, t and w in either case count along with digits, '+', '#' and '*'; spaces,
		// '-' and parentheses end a number.
		return ch >= '0' && ch <= '9' || ch == '+' || ch == '#' || ch == '*'
				|| ch == 'p' || ch == 'P' || ch == 't' || ch == 'T'
				|| ch == 'w' || ch == 'W';
	}

	// Parse the range of text described by the cursor and return an object
	// describing the numeric short code (at most 25 digits) in the range.

	static ShortCodeBarCode parseShortCode(StringCursor cur) {
		ShortCodeBarCode barCode;

		if (!isNumeric(cur))
			return null;

		String numText;

		// The raw and parsed values are the same digits; the cursor is left covering the whole
		// range.
		numText = cur.text.substring(cur.start, cur.end);

		barCode = new ShortCodeBarCode(numText, numText);

		return barCode;
	}

	// Parse the range of text described by the cursor and see if it contains
	// a URL delimited by the string "urlto:" or "url:". If so, return an object
	// which describes the URL contained in the range.

	static BarCodeUrl parseUrlto(StringCursor cur) {
		int r;
		String url = "";
		String title = "";

		if (url.length() == 0
				&& (r = indexOfCaseless(cur, "urlto:", true)) >= cur.start) {
			// Only line breaks are skipped after the prefix, not spaces; the value runs to the end
			// of the line.
			int start = r + "urlto:".length();
			int colon;
			int end;

			while (start < cur.end) {
				char c;

				c = cur.text.charAt(start);

				if (c != '\r' && c != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end) {
				char c;

				c = cur.text.charAt(end);

				if (c == '\r' || c == '\n')
					break;

				end++;
			}

			if (end > start) {
				String s;

				s = cur.text.substring(start, end);

				colon = s.indexOf(":") + start;

				if (colon < start) {
					colon = end;

				} else {
					title = cur.text.substring(start, colon);
				}

				if (colon < end) {
					url = cur.text.substring(colon + 1, end);

				} else {
					url = s;
				}

				// The match ends at the line end, leaving later lines for parseMultiple.
				cur.start = r;
				cur.end = end;
			}
		}

		if (url.length() == 0
				&& (r = indexOfCaseless(cur, "url:", true)) >= cur.start) {
			// This form has no title. Spaces and tabs after the prefix are skipped too, and the
			// value is trimmed.
			int start = r + "url:".length();
			int end;

			while (start < cur.end) {
				char c;

				c = cur.text.charAt(start);

				if (c != ' ' && c != '\t' && c != '\r' && c != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end) {
				char c;

				c = cur.text.charAt(end);

				if (c == '\r' || c == '\n')
					break;

				end++;
			}

			if (end > start) {
				url = cur.text.substring(start, end).trim();

				cur.start = r;
				cur.end = end;
			}
		}

		if (url.length() == 0)
			return null;

		String v;
		BarCodeUrl barCode;

		v = cur.text.substring(cur.start, cur.end);

		barCode = new BarCodeUrl(v, title, url);

		return barCode;
	}

	// Find the next colon in s between start and end that does not directly
	// follow a single slash. Returns end if there is none.

	static int findColonIndex(String s, int start, int end)

	{
		int r;
		int slashes = 0;

		for (r = start; r < end; r++) {
			char ch = s.charAt(r);

			if (ch == '/') {
				// Slashes toggle, so an odd run of them hides the next colon. From 0, "a/:b:c"
				// gives 4 and "a//:b" gives 3.
				slashes = slashes == 0 ? 1 : 0;

			} else if (ch == ':') {
				if (slashes == 0)
					return r;

				slashes = 0;

			} else {
				slashes = 0;
			}
		}

		return end;
	}

	// Parse the range of text described by the cursor and see if it contains
	// a string delimited by the string "du:". If so, return an object
	// which describes the Direct URL contained in the range.

	static DirectURLBarCode parseDirectUrl(StringCursor cur)

	{
		int start;
		int end;
		int pos;
		int colon;
		int r;

		r = indexOfCaseless(cur, "du:", true);
		if (r < cur.start)
			return null;

		// Line breaks directly after "du:" are skipped.
		start = r + "du:".length();

		while (start < cur.end) {
			char c = cur.text.charAt(start);

			if (c != '\r' && c != '\n')
				break;

			start++;
		}

		end = cur.end;
		pos = start;

		String host = "";
		String path = "";
		String fw = "";
		String attachments = "";
		String resolution = "";
		boolean secure = false;
		boolean nosso = false;

		// Each field is a key letter followed by its value, ending at a colon.
		colon = findColonIndex(cur.text, pos, end);

		// An empty field ("::") stops parsing, since colon then equals pos. A last field without a
		// closing colon still runs to the end of the range, because findColonIndex then returns
		// end. Unknown keys are skipped, and a repeated key overwrites the earlier value.
		while (colon > pos && colon <= end) {
			char key = cur.text.charAt(pos);

			// N and U both set the path and differ only in the secure flag; H and X both set fw
			// and differ only in nosso.
			if (key == 's' || key == 'S') {
				host = cur.text.substring(pos + 1, colon);

			} else if (key == 'n' || key == 'N') {
				path = cur.text.substring(pos + 1, colon);
				secure = false;

			} else if (key == 'u' || key == 'U') {
				path = cur.text.substring(pos + 1, colon);
				secure = true;

			} else if (key == 'h' || key == 'H') {
				fw = cur.text.substring(pos + 1, colon);
				nosso = true;

			} else if (key == 'x' || key == 'X') {
				fw = cur.text.substring(pos + 1, colon);
				nosso = false;

			} else if (key == 't' || key == 'T') {
				cur.text.substring(pos + 1, colon);

			} else if (key == 'p' || key == 'P') {
				attachments = cur.text.substring(pos + 1, colon);

			} else if (key == 'r' || key == 'R') {
				resolution = cur.text.substring(pos + 1, colon);
			}

			pos = colon + 1;
			colon = findColonIndex(cur.text, pos, end);
		}

		// At least one of host, path or fw is required.
		if (host.length() <= 0 && path.length() <= 0 && fw.length() <= 0)
			return null;

		// The match runs from "du:" to the end of the range.
		cur.start = r;
		cur.end = end;

		String v;

		v = cur.text.substring(cur.start, cur.end);

		return new DirectURLBarCode(v, host, path, fw, attachments,
				resolution, secure, nosso);
	}

	// Parse the range of text described by the cursor and see if it contains
	// a string which is probably a URL but not delimited by "urlto:". If so,
	// return an object which describes the URL contained in the range.

	static BarCodeUrl parseBareUrl(StringCursor cur) {
		int r;
		String url = "";
		String title = "";
		StringCursor c2 = new StringCursor();

		c2.text = cur.text;
		c2.start = cur.start;
		c2.end = cur.end;

		if (url.length() == 0
				&& (r = indexOfCaseless(cur, "://", true)) > cur.start) {
			int start = r;

			while (start > c2.start) {
				char ch;

				ch = c2.text.charAt(start - 1);

				if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'
						|| ch == ':' || ch == '<' || ch == '>' || ch == '('
						|| ch == ')' || ch == '[' || ch == ']' || ch == '{'
						|| ch == '}')
					break;

				start--;
			}

			int end = start + "://".length();

			while (end < cur.end) {
				char ch;

				ch = cur.text.charAt(end);

				if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start) {
				url = cur.text.substring(start, end);

				cur.start = start;
				cur.end = end;
			}
		}

		while (url.length() == 0
				&& (r = indexOfCaseless(c2, "www.", true)) >= c2.start

				&& (r == c2.start || c2.text.charAt(r - 1) == ' '
						|| c2.text.charAt(r - 1) == '\t' || c2.text
						.charAt(r - 1) == '\r'
						|| c2.text.charAt(r - 1) == '\n'
						|| c2.text.charAt(r - 1) == ':'
						|| c2.text.charAt(r - 1) == '('
						|| c2.text.charAt(r - 1) == ')'
						|| c2.text.charAt(r - 1) == '['
						|| c2.text.charAt(r - 1) == ']'
						|| c2.text.charAt(r - 1) == '{'
						|| c2.text.charAt(r - 1) == '}'
						|| c2.text.charAt(r - 1) == '<' ||

					c2.text.charAt(r - 1) == '>'))
		{
			int start = r;

			while (start < c2.end) {
				char ch;

				ch = c2.text.charAt(start);

				if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'
						|| ch == ':' || ch == '<' || ch == '>'
						|| ch == '(' || ch == ')' || ch == '['
						|| ch == ']' || ch == '{' || ch == '}')
					break;

				start++;
			}

			if (start > r + "www.".length()) {
				url = c2.text.substring(r, start);

				cur.start = r;
				cur.end = start;

				break;
			}

			c2.start = r + "www.".length();
		}

		// ".mobi" must have text before it and must either end the range or be followed by
		// whitespace, a colon or a bracket. The end-of-range test comes first so charAt stays in
		// bounds.
		while (url.length() == 0
				&& (r = indexOfCaseless(c2, ".mobi", true)) > c2.start

				&& (r >= c2.end - ".mobi".length()
						|| c2.text.charAt(r + ".mobi".length()) == ' '
						|| c2.text.charAt(r + ".mobi".length()) == '\t'
						|| c2.text.charAt(r + ".mobi".length()) == '\r'
						|| c2.text.charAt(r + ".mobi".length()) == '\n'
						|| c2.text.charAt(r + ".mobi".length()) == ':'
						|| c2.text.charAt(r + ".mobi".length()) == '('
						|| c2.text.charAt(r + ".mobi".length()) == ')'
						|| c2.text.charAt(r + ".mobi".length()) == '['
						|| c2.text.charAt(r + ".mobi".length()) == ']'
						|| c2.text.charAt(r + ".mobi".length()) == '{' ||

					c2.text.charAt(r + ".mobi".length()) == '}' || c2.text
						.charAt(r + ".mobi".length()) == '<'
						|| c2.text.charAt(r + ".mobi".length()) == '>')) {
			int start = r;

			while (start > c2.start) {
				char ch;

				ch = c2.text.charAt(start - 1);

				if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n'
						|| ch == ':' || ch == '<' || ch == '>' || ch == '('
						|| ch == ')' || ch == '[' || ch == ']' || ch == '{'
						|| ch == '}')
					break;

				start--;
			}

			if (start < r) {
				url = c2.text.substring(start, r + ".mobi".length());

				cur.start = start;
				cur.end = r + ".mobi".length();

				break;
			}

			c2.start = r + ".mobi".length();
		}

		if (url.length() == 0)
			return null;

		String v;
		BarCodeUrl barCode;

		v = cur.text.substring(cur.start, cur.end);

		barCode = new BarCodeUrl(v, title, url);

		return barCode;
	}

	// Parse the range of text described by the cursor and see if it contains
	// a contact in vCard format. If so, return an object which describes the
	// contact contained in the range.

	static ContactBarCode parseVCard(StringCursor cur) {
		StringCursor par;
		int start;
		int end;
		String s;
		int r;
		int pos;

		r = indexOfCaseless(cur, "begin:vcard", true);

		if (r < cur.start)
			return null;

		// The end marker is searched from the range start; if its first occurrence lies before the
		// begin marker, or it is absent, the result is null.
		int e2 = indexOfCaseless(cur, "end:vcard", true);

		if (e2 < r)
			return null;

		s = cur.text.substring(r, e2 + "end:vcard".length());

		par = new StringCursor();

		par.text = s;
		// Field searches start after the begin marker. Each key uses its first occurrence in the
		// block, and its value runs to the line end.
		par.start = "begin:vcard".length();
		par.end = s.length();

		String name = "";

		// The leading newline ties N to the start of a line, so the N inside a key such as FN does
		// not match.
		pos = indexOfCaseless(par, "\nn:", true);

		if (pos >= par.start) {
			start = pos + "\nn:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start)
				name = par.text.substring(start, end);
		}

		String tel = "";

		// Only keys with the colon directly after the name are found; a key with parameters, such
		// as TEL;TYPE=CELL:, yields an empty value.
		pos = indexOfCaseless(par, "tel:", true);

		if (pos >= par.start) {
			start = pos + "tel:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start)
				tel = par.text.substring(start, end);
		}

		String email = "";

		pos = indexOfCaseless(par, "email:", true);

		if (pos >= par.start) {
			start = pos + "email:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start)
				email = par.text.substring(start, end);
		}

		String note = "";

		pos = indexOfCaseless(par, "note:", true);

		if (pos >= par.start) {
			start = pos + "note:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start)
				note = par.text.substring(start, end);
		}

		String url = "";

		pos = indexOfCaseless(par, "url:", true);

		if (pos >= par.start) {
			start = pos + "url:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start)
				url = par.text.substring(start, end);
		}

		cur.start = r;
		cur.end = e2 + "end:vcard".length();

		// The result keeps the whole block, markers included, as its raw text.
		return new ContactBarCode(s, name, tel, email, note, url);
	}

	// Parse the range of text described by the cursor and see if it contains
	// a contact in meCard format. If so, return an object which describes the
	// contact contained in the range.

	static ContactBarCode parseMeCard(StringCursor cur) {
		StringCursor par;
		int start;
		int end;
		String s;
		int r;
		int pos;

		r = indexOfCaseless(cur, "mecard:", true);

		if (r < cur.start)
			return null;

		// The block ends at the first ";;" from the range start, or the result is null.
		int e2 = indexOfCaseless(cur, ";;", true);

		if (e2 < r)
			return null;

		s = cur.text.substring(r, e2 + ";;".length());

		par = new StringCursor();

		par.text = s;
		par.start = "mecard:".length();
		par.end = s.length();

		String name = "";

		// Values end at ';' or a line break. Each key uses its first occurrence anywhere in the
		// block; "tel:" does not match inside "tel-av:" because of the hyphen.
		pos = indexOfCaseless(par, "n:", true);

		if (pos >= par.start) {
			start = pos + "n:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				name = par.text.substring(start, end);
		}

		String nickname = "";

		pos = indexOfCaseless(par, "nickname:", true);

		if (pos >= par.start) {
			start = pos + "nickname:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				nickname = par.text.substring(start, end);
		}

		String tel = "";

		pos = indexOfCaseless(par, "tel:", true);

		if (pos >= par.start) {
			start = pos + "tel:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				tel = par.text.substring(start, end);
		}

		String tel_av = "";

		pos = indexOfCaseless(par, "tel-av:", true);

		if (pos >= par.start) {
			start = pos + "tel-av:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				tel_av = par.text.substring(start, end);
		}

		String email = "";

		pos = indexOfCaseless(par, "email:", true);

		if (pos >= par.start) {
			start = pos + "email:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				email = par.text.substring(start, end);
		}

		String bday = "";

		pos = indexOfCaseless(par, "bday:", true);

		if (pos >= par.start) {
			start = pos + "bday:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				bday = par.text.substring(start, end);
		}

		String adr = "";

		pos = indexOfCaseless(par, "adr:", true);

		if (pos >= par.start) {
			start = pos + "adr:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				adr = par.text.substring(start, end);
		}

		String url = "";

		pos = indexOfCaseless(par, "url:", true);

		if (pos >= par.start) {
			start = pos + "url:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				url = par.text.substring(start, end);
		}

		String note = "";

		pos = indexOfCaseless(par, "note:", true);

		if (pos >= par.start) {
			start = pos + "note:".length();
			end = start;

			while (end < par.end) {
				char ch;

				ch = par.text.charAt(end);

				if (ch == '\r' || ch == '\n' || ch == ';')
					break;

				end++;
			}

			if (end > start)
				note = par.text.substring(start, end);
		}

		cur.start = r;
		cur.end = e2 + ";;".length();

		return new ContactBarCode(s, name, nickname, tel, tel_av, email, bday,
				adr, url, note);
	}

	// Parse the range of text described by the cursor and look for an email
	// address. If so, return an object which describes the email address
	// contained in the range.

	static EmailBarCode parseEmail(StringCursor cur) {
		int r;
		String address = "";

		// Prefix order matters: "mailto:" lies inside "emailto:" and "mail:" inside "email:", so
		// the longer forms are tried first to start the match at the real prefix. The address runs
		// to whitespace and is not checked.
		if (address.length() == 0
				&& (r = indexOfCaseless(cur, "emailto:", true)) >= cur.start) {
			int start = r + "emailto:".length();
			int end;

			while (start < cur.end) {
				char ch;

				ch = cur.text.charAt(start);

				if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end) {
				char ch;

				ch = cur.text.charAt(end);

				if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n')
					break;

				end++;
			}

			if (end > start) {
				address = cur.text.substring(start, end);

				cur.start = r;
				cur.end = end;
			}
		}

		if (address.length() == 0
				&& (r = indexOfCaseless(cur, "email:", true)) >= cur.start) {
			int start = r + "email:".length();
			int end;

			while (start < cur.end) {
				char ch;

				ch = cur.text.charAt(start);

				if (ch != ' ' && ch != '\t' && ch != '\r'
						&& ch != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end) {
				char ch;

				ch = cur.text.charAt(end);

				if (ch == ' ' || ch == '\t' || ch == '\r'
						|| ch == '\n')
					break;

				end++;
			}

			if (end > start) {
				address = cur.text.substring(start, end);

				cur.start = r;
				cur.end = end;
			}
		}

		if (address.length() == 0
				&& (r = indexOfCaseless(cur, "mailto:", true)) >= cur.start) {
			int start = r + "mailto:".length();
			int end;

			while (start < cur.end) {
				char ch;

				ch = cur.text.charAt(start);

				if (ch != ' ' && ch != '\t' && ch != '\r'
						&& ch != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end) {
				char ch;

				ch = cur.text.charAt(end);

				if (ch == ' ' || ch == '\t' || ch == '\r'
						|| ch == '\n')
					break;

				end++;
			}

			if (end > start) {
				address = cur.text.substring(start, end);

				cur.start = r;
				cur.end = end;
			}
		}

		if (address.length() == 0
				&& (r = indexOfCaseless(cur, "mail:", true)) >= cur.start) {
			int start = r + "mail:".length();
			int end;

			while (start < cur.end) {
				char ch;

				ch = cur.text.charAt(start);

				if (ch != ' ' && ch != '\t' && ch != '\r'
						&& ch != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end) {
				char ch;

				ch = cur.text.charAt(end);

				if (ch == ' ' || ch == '\t' || ch == '\r'
						|| ch == '\n')
					break;

				end++;
			}

			if (end > start) {
				address = cur.text.substring(start, end);

				cur.start = r;
				cur.end = end;
			}
		}

		if (address.length() == 0)
			return null;

		String v;
		EmailBarCode barCode;

		v = cur.text.substring(cur.start, cur.end);

		barCode = new EmailBarCode(v, address);

		return barCode;
	}

	// Parse the range of text described by the cursor and look for a string
	// that is probably an email address. If so, return an object which
	// describes the email address contained in the range.

	static EmailBarCode parseBareEmail(StringCursor cur) {
		int pos;
		String address = "";
		StringCursor c2 = new StringCursor();

		c2.text = cur.text;
		c2.start = cur.start;
		c2.end = cur.end;

		while (address.length() == 0
				&& (pos = indexOfCaseless(c2, "@", true)) >= c2.start) {
			int start = pos;

			// The local part is scanned back over the lenient set and the domain forward over the
			// strict set, so the domain holds only letters, digits, '-', '_' and '.'.
			while (start > c2.start && isUriChar(c2.text.charAt(start - 1), true)) {
				start--;
			}

			// A quoted local part: take everything back to the opening quote.
			if (start == pos) {
				// The quoted form is used only when no plain character sits before '@'. Start
				// moves to the previous quote, so both quotes stay in the local part. lastIndexOf
				// works on a substring, hence the c2.start offset.
				if (start > c2.start && c2.text.charAt(start - 1) == '"') {
					int lpos;

					lpos = c2.text.substring(c2.start, start - 1)
							.lastIndexOf('"');

					if (lpos >= 0)
						start = c2.start + lpos;
				}
			}

			int end = pos + 1;

			while (end < c2.end && isUriChar(c2.text.charAt(end), false)) {
				end++;
			}

			String local = c2.text.substring(start, pos);
			String domain = c2.text.substring(pos + 1, end);

			if (local.length() > 0 && local.length() <= 64
					&& !local.startsWith(".") && !local.endsWith(".")
					&& domain.length() > 0 && domain.length() <= 255
					&& !domain.startsWith(".") && !domain.endsWith(".")) {
				String fullAddress = local + "@" + domain;

				cur.start = start;
				cur.end = end;

				String v;
				EmailBarCode barCode;

				v = cur.text.substring(cur.start, cur.end);

				barCode = new EmailBarCode(v, fullAddress);

				return barCode;
			}

			// On rejection the search resumes after this '@', and the next local part cannot reach
			// back past it.
			c2.start = pos + "@".length();
		}

		return null;
	}

	// Parse the range of text described by the cursor and look for an SMS
	// message. Returns a description of an SMS message if the range seems to
	// contain one.

	static SmsBarCode parseSms(StringCursor cur) {
		int start;
		int end;
		int r;
		String address = "";
		String body = "";

		if (address.length() == 0
				&& (r = indexOfCaseless(cur, "smsto:", true)) >= cur.start) {
			start = r + "smsto:".length();

			while (start < cur.end) {
				char ch = cur.text.charAt(start);
				if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
					break;

				start++;
			}

			end = start;
			// The address runs to the first ':' or the end of the range; the body is everything
			// after that colon.
			while (end < cur.end && cur.text.charAt(end) != ':') {
				end++;
			}

			int limit = cur.end;

			if (end > start) {
				address = cur.text.substring(start, end);

				if (limit < cur.end) {
					body = cur.text.substring(end + 1, limit);

					cur.end = limit + 1;

				} else if (end < cur.end) {
					body = cur.text.substring(end + 1, limit);

					cur.end = limit;
				}

				// The match keeps the range end, so nothing after "smsto:" is split off.
				cur.start = r;
			}
		}

		if (address.length() == 0)
			return null;

		String v;
		SmsBarCode barCode;

		v = cur.text.substring(cur.start, cur.end);

		barCode = new SmsBarCode(v, address, body);

		return barCode;
	}

	// Parse the range of text described by the cursor and look for a phone
	// number. If so, return an object which describes the phone number
	// contained in the range.

	static NumberBarCode parseTel(StringCursor cur) {
		int r;
		String phone = "";

		// "telto:" is preferred over "tel:". The number stops at the first non-phone character:
		// "tel: +1 555" gives "+1".
		if (phone.length() == 0
				&& (r = indexOfCaseless(cur, "telto:", true)) >= cur.start) {
			int start = r + "telto:".length();
			int end;

			while (start < cur.end) {
				char ch;

				ch = cur.text.charAt(start);

				if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
					break;

				start++;
			}

			end = start;
			while (end < cur.end && isPhoneChar(cur.text.charAt(end))) {
				end++;
			}

			if (end > start) {
				phone = cur.text.substring(start, end);

				cur.start = r;
				cur.end = end;
			}
		}

		if (phone.length() == 0
				&& (r = indexOfCaseless(cur, "tel:", true)) >= cur.start) {
			int start = r + "tel:".length();
			int end;

			while (start < cur.end) {
				char ch;

				ch = cur.text.charAt(start);

				if (ch != ' ' && ch != '\t' && ch != '\r'
						&& ch != '\n')
					break;

				start++;
			}

			end = start;

			while (end < cur.end && isPhoneChar(cur.text.charAt(end))) {
				end++;
			}

			if (end > start) {
				phone = cur.text.substring(start, end);

				cur.start = r;
				cur.end = end;
			}
		}

		if (phone.length() == 0)
			return null;

		String v;
		NumberBarCode barCode;

		v = cur.text.substring(cur.start, cur.end);

		barCode = new NumberBarCode(v, phone);

		return barCode;
	}

	// Parse the range of text described by the cursor as plain text with
	// trailing whitespace removed. Return a description of the text contained
	// in the range, or null if it is blank.

	static TextBarCode parseText(StringCursor cur) {
		int end;
		String text = "";

		if (!isNonEmpty(cur))
			return null;

		int start = cur.start;

		end = cur.end;
		while (end > start) {
			char ch = cur.text.charAt(end - 1);

			if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
				break;

			end--;
		}

		// Trailing whitespace is cut from the text, but on success the cursor keeps it. A blank
		// range collapses the cursor to empty, so a following parseBinary in parseSingle returns
		// null too.
		if (end > start) {
			text = cur.text.substring(start, end);

		} else {
			cur.start = start;
			cur.end = end;
		}

		if (text.length() == 0)
			return null;

		String v;
		TextBarCode barCode;

		v = cur.text.substring(cur.start, cur.end);

		barCode = new TextBarCode(v, text);

		return barCode;
	}

	// Parse the range of text described by the cursor and see if it contains
	// arbitrary binary text. Return a description of the binary text contained
	// in the range.

	static BinBarCode parseBinary(StringCursor cur) {
		// Any non-empty range is accepted, so this is the last fallback.
		if (cur.start >= cur.end) {
			return null;

		} else {
			String v;
			BinBarCode barCode;

			v = cur.text.substring(cur.start, cur.end);

			barCode = new BinBarCode(v);

			return barCode;
		}
	}

	// Try parsing a particular range of text. If it contains a particular
	// type of information, like a URL, return an object which describes the
	// text contained in the range. Otherwise fall back to plain text or
	// binary data when those are enabled.

	static ResultParser parseSingle(StringCursor cur) {
		ResultParser bc = null;

		// Order matters. The meCard and vCard parsers end at explicit markers, and the direct URL
		// and SMS parsers claim the rest of the range; all of them run before the single-field
		// parsers, so their "tel:", "url:" and "email:" fields are not taken alone. Prefixed forms
		// come before bare ones, and plain text and binary come last.
		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeDocomoContact")) {
			bc = parseMeCard(cur);
		}

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeContact")) {
			bc = parseVCard(cur);
		}

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeDirectURL")) {
			bc = parseDirectUrl(cur);
		}

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeSMS")) {
			bc = parseSms(cur);
		}

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeURL")) {
			bc = parseUrlto(cur);
		}

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeEmail"))
			bc = parseEmail(cur);

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeNumber"))
			bc = parseTel(cur);

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeURL"))
			bc = parseBareUrl(cur);

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeEmail"))
			bc = parseBareEmail(cur);

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeShortCode"))
			bc = parseShortCode(cur);

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeText"))
			bc = parseText(cur);

		if (bc == null && BarCodeDecoder.isSettingEnabled("Setup.DecodeBin"))
			bc = parseBinary(cur);

		return bc;
	}

	// Parse a range of text and break it it up into its component parts, each
	// of which contain a particular type of information, like a URL or phone
	// number. Return an array of objects with each describing a different part
	// of the original range of text.

	static ResultParser[] parseMultiple(StringCursor inCur, int level) {
		ResultParser[] r0 = null;
		ResultParser[] r1 = null;
		// Works on a copy so inCur keeps the full range for splitting off the left and right
		// remainders.
		StringCursor cur = new StringCursor(inCur);
		ResultParser bc;

		bc = parseSingle(cur);

		if (bc == null)
			return null;

		ResultParser[] r;

		if (BarCodeDecoder.isSettingEnabled("Setup.DecodeMultiple")) {
			// The parts before and after the match are parsed recursively. The result is ordered
			// left, match, right, and a side with no result adds nothing.
			if (cur.start > inCur.start) {
				StringCursor left = new StringCursor(inCur);

				left.end = cur.start;

				r0 = parseMultiple(left, level + 1);
			}

			if (cur.end < inCur.end) {
				StringCursor right = new StringCursor(inCur);

				right.start = cur.end;

				r1 = parseMultiple(right, level + 1);
			}

			int k = 0;
			int count = 1;

			if (r0 != null)
				count += r0.length;

			if (r1 != null)
				count += r1.length;

			r = new ResultParser[count];

			if (r0 != null) {
				for (int i = 0; i < r0.length; i++) {
					r[k++] = r0[i];
				}
			}

			r[k++] = bc;

			if (r1 != null) {
				for (int i = 0; i < r1.length; i++) {
					r[k++] = r1[i];
				}
			}

		} else {
			// Without multiple decoding, a match that does not start at the range start is
			// replaced by the whole range as text. With text decoding off, the match is returned
			// alone.
			if (BarCodeDecoder.isSettingEnabled("Setup.DecodeText")) {
				if (cur.start > inCur.start) {
					cur.start = inCur.start;
					cur.end = inCur.end;

					bc = parseText(cur);

				} else if (cur.end < inCur.end) {
					// A tail that is only whitespace keeps the match; any other tail turns the
					// whole range into text.
					boolean blank = true;
					int pos = cur.end;

					while (blank && pos < inCur.end) {
						char ch = cur.text.charAt(pos);

						if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
							blank = false;

						pos++;
					}

					if (blank) {
						cur.end = inCur.end;

					} else {
						cur.start = inCur.start;
						cur.end = inCur.end;

						bc = parseText(cur);
					}
				}
			}

			r = new ResultParser[1];
			r[0] = bc;
		}

		return r;
	}

	// Parse a string and break it it up into its component parts, each
	// of which contain a particular type of information, like a URL or phone
	// number. Return an array of objects with each describing a different part
	// of the original range of text contained in the string.

	public static ResultParser[] parse(String text) {
		ResultParser[] list = null;

		// Any exception is printed and swallowed. Null is returned then and also when nothing
		// matched, so callers must check for null.
		try {
			list = parseMultiple(new StringCursor(text), 0);
		}

		catch(Throwable t) {
			System.out.println("BarCode.Parse: " + t);
		}

		return list;
	}

}
