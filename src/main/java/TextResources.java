/*
 * Loads a fixed table of 135 strings from a resource into static arrays and serves them by index.
 * The resource holds two UTF blocks: all the text joined together, then one length character per
 * string. getFormatted fills '%' placeholders with arguments in order. The wrap methods split a
 * string into lines no wider than maxWidth, measured with a BitmapFont. The arrays are static, so
 * building a second instance replaces the table for every caller.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * TextResources
 */
public final class TextResources
{

	public static String[] strings;
	public static int maxIndex;
	/**
	 * Scratch space shared by both wrap methods; it holds at most 100 lines per call, and each
	 * call nulls its used slots before returning.
	 */
	public static String[] lineBuffer = new String[100];

	public TextResources(String fileName) throws IOException
	{
		// init: read packed strings and their length index
		strings = new String[135];
		maxIndex = 134;

		InputStream is = getClass().getResourceAsStream(fileName);

		if (is == null)
			throw new IOException(fileName + ": File not found");

		DataInputStream dis = new DataInputStream(is);
		String data;
		String index;

		try {
			data = dis.readUTF();
			index = dis.readUTF();
		} finally {
			dis.close();
		}

		int count;

		// Each index character is one string's length, so the index length must equal the string
		// count.
		if ((count = index.length()) != 135)
			throw new IOException("Wrong string count: " + count);
		
		int offset = 0;

		for (int i = 0; i < 135; i++) {
			// With lengths 3 then 5, strings[0] is data[0..3) and strings[1] is data[3..8).
			int length = index.charAt(i) & 0xffff;
			strings[i] = data.substring(offset, offset + length);
			offset += length;
		}
	}

	public final String getString(int index)
	{
		// Out-of-range indexes yield an empty string, so getStrings may run past the last entry.
		if (index >= 0 && index <= maxIndex)
			return strings[index];
		else
			return "";
	}

	public final String[] getStrings(int si, int count)
	{
		String[] ret = new String[count];

		for (int i = 0; i < count; i++)
			ret[i] = getString(si + i);
		return ret;
	}

	public final String[] getFormattedStrings(int si, int count, Object[] a)
	{
		String[] ret = new String[count];

		for (int i = 0; i < count; i++)
			ret[i] = getFormatted(si + i, a);
		return ret;
	}

	public final String[] wrapString(int index, BitmapFont font, int maxWidth)
	{
		String string = getString(index);

		// wrap text
		int line = 0, i = 0;
		String wordString = "";
		String newStr = "";

		while (i < string.length()) {
			// automatically append to buffer
			char c = string.charAt(i++);
			if(c != '\n')
				wordString += c;

			// if space or newline character then draw word piece
			if(c == ' ' || c == '\n') {
				// A word is measured with its trailing space. If it does not fit after the current
				// line, the line is emitted and the word starts the next one.
				if (font.stringWidth(wordString) + font.stringWidth(newStr) > maxWidth) {
					lineBuffer[line++] = newStr;
					newStr = wordString;
					wordString = "";
				} else {
					newStr += wordString;
					wordString = "";
				}
			}

			// newline
			if(c == '\n') {
				// A newline always ends the current line, so "\n\n" produces an empty line.
				lineBuffer[line++] = newStr;
				newStr = "";
			}
		}

		// The last word has no terminating space or newline, so it gets the same fit check here.
		if (font.stringWidth(wordString) + font.stringWidth(newStr) > maxWidth) {
			lineBuffer[line++] = newStr;
			newStr = wordString;
		} else
			newStr += wordString;

		lineBuffer[line++] = newStr;

		// pack to array
		String ret[] = new String[line];

		for (int i2 = 0; i2 < line; i2++) {
			ret[i2] = lineBuffer[i2];
			lineBuffer[i2] = null;
		}
		System.gc();
		return ret;
	}
	
	/**
	 * Same algorithm as wrapString, applied to the formatted text.
	 */
	public final String[] wrapFormatted(int index, Object[] p, BitmapFont font, int maxWidth)
	{
		String string = getFormatted(index, p);

		// wrap text
		int line = 0, i = 0;
		String wordString = "";
		String newStr = "";

		while (i < string.length()) {
			// automatically append to buffer
			char c = string.charAt(i++);
			if(c != '\n')
				wordString += c;

			// if space or newline character then draw word piece
			if(c == ' ' || c == '\n') {
				if (font.stringWidth(wordString) + font.stringWidth(newStr) > maxWidth) {
					lineBuffer[line++] = newStr;
					newStr = wordString;
					wordString = "";
				} else {
					newStr += wordString;
					wordString = "";
				}
			}

			// newline
			if(c == '\n') {
				lineBuffer[line++] = newStr;
				newStr = "";
			}
		}

		if (font.stringWidth(wordString) + font.stringWidth(newStr) > maxWidth) {
			lineBuffer[line++] = newStr;
			newStr = wordString;
		} else
			newStr += wordString;

		lineBuffer[line++] = newStr;

		// pack to array
		String ret[] = new String[line];

		for (int i2 = 0; i2 < line; i2++) {
			ret[i2] = lineBuffer[i2];
			lineBuffer[i2] = null;
		}
		System.gc();
		return ret;
	}

	public final String getFormatted(int si, Object[] a)
	{
		return format(getString(si), a);
	}

	// replaces each '%' with the next argument, "%%" gives a literal '%'
	public final String format(String pattern, Object[] args)
	{
		String result = "";
		int i, current = 0, prev = 0, n = pattern.length();
		int arg = 0;

		for (i = 0; i < n; i++) {
			if (pattern.charAt(i) == '%') {
				// handle it
				current = ++i;
				// Appends the text before this '%', then sets prev past it. For "a%b" with ["X"],
				// the result is "aXb".
				result += pattern.substring(prev, current - 1);
				prev = current;
	
				// check what next
				if (current < n && pattern.charAt(current) == '%')
					continue;
	
				// Arguments are consumed in order, so args needs at least one element per lone
				// '%'.
				result += args[arg++].toString();
			}
		}

		result += pattern.substring(prev);
		return result;
	}
}
