/*
 * Streaming XML parser that reads 1024-character chunks, folds CR and CRLF to LF, and runs a
 * per-character state machine that calls characters, startTag and endTag on XmlHandler. A stack of
 * states records where to resume after a tag, entity or CDATA section. Comments, processing
 * instructions and a DOCTYPE are skipped, and text before the root is ignored. Parsing stops when
 * the root element closes, at end of input, or on an IOException.
 */
package unnamed;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;

public final class XmlReader
{
	public static void parse(XmlHandler xmlHandler, Reader reader)
	{
		char[] tagCdata = "![CDATA".toCharArray(),
			tagDoctype = "!DOCTYP".toCharArray();
		int sp = 0,
			stack[] = new int[100],
			state = 14;
		char quote = '"';
		// Element depth; when an end tag brings it back to 0, parse returns without reading the
		// rest of the input.
		int level = 0;
		
		char[] buffer = new char[8192];
		int bufferSize = 0;
		StringBuilder entityName = new StringBuilder(20);
		String tagName = null,
			attrName = null,
			attrValue = null;

		AttributeMap attrs = new AttributeMap();
		boolean afterCR = false;
		int bufferPtr = 0,
			bufferFill = 0;
		char[] readerBuffer = new char[1024];

		try
		{
			while(true)
			{
				if(bufferPtr >= bufferFill)
				{
					bufferFill = reader.read(readerBuffer);
					if(bufferFill == -1) return;
					bufferPtr = 0;
				}
				char ch = readerBuffer[bufferPtr++];
				// A '\r' is turned into '\n' and a '\n' directly after it is dropped, so "\r\n"
				// and a lone '\r' each yield one '\n'.
				if(ch == '\n' && afterCR)
				{
					afterCR = false;
					continue;
				}
				else if(afterCR)
					afterCR = false;
				else if(ch == '\r')
				{
					afterCR = true;
					ch = '\n';
				}

				// This guarantees only one free slot per character; the entity branches that write
				// more grow buffer themselves.
				if(bufferSize >= buffer.length)
					buffer = Arrays.copyOf(buffer, buffer.length * 2);
				if(sp >= stack.length)
					stack = Arrays.copyOf(stack, stack.length * 2);
	
			if(state == 0)
				{
				if(ch == '<')
				{
					stack[sp++] = state;
					state = 5;
					// Text gathered so far is flushed before the tag opens, so each run of text
					// reaches the handler in one characters call.
					if(bufferSize > 0)
					{
						xmlHandler.characters(buffer, bufferSize);
						bufferSize = 0;
					}
				}
				else if(ch == '&')
				{
					stack[sp++] = state;
					state = 6;
					entityName.setLength(0);
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 1)
			{
				if(ch == quote)
				{
					attrValue = new String(buffer, 0, bufferSize);
					bufferSize = 0;
					attrs.put(attrName, attrValue);
					state = 7;
				}
				else if(ch == ' ' || ch == '\r' || ch == '\n' || ch == '\t')
					buffer[bufferSize++] = ' ';
				else if(ch == '&')
				{
					stack[sp++] = state;
					state = 6;
					entityName.setLength(0);
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 2)
			{
				if(Character.isWhitespace(ch))
				{
					attrName = new String(buffer, 0, bufferSize);
					bufferSize = 0;
					state = 8;
				}
				else if(ch == '=')
				{
					attrName = new String(buffer, 0, bufferSize);
					bufferSize = 0;
					state = 9;
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 3)
				{
				if(ch == '>')
				{
					// tagName is still null when '>' directly follows the name, as in "<a>".
					if(tagName == null)
						tagName = new String(buffer, 0, bufferSize);
					bufferSize = 0;
					level++;
					xmlHandler.startTag(tagName, attrs);
					tagName = null;
					attrs.clear();
					state = sp == 0 ? 14 : stack[--sp];
				}
				else if(ch == '/')
				{
					state = 11;
				}
				else if(Character.isWhitespace(ch))
				{
					tagName = new String(buffer, 0, bufferSize);
					bufferSize = 0;
					state = 7;
				}
				else if(ch == ':') bufferSize = 0;
					else if(Character.isLetterOrDigit(ch) ||
						ch == '_' || ch == '-' || ch == '.')
						buffer[bufferSize++] = ch;
				}
			else if(state == 4)
				{
				if(ch == '>')
				{
					state = sp == 0 ? 14 : stack[--sp];
					tagName = new String(buffer, 0, bufferSize);
					bufferSize = 0;
					level--;
					xmlHandler.endTag(tagName);
					if(level == 0) return;
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 7)
				{
				if(ch == '>')
				{
					// Closes a start tag that had attributes or trailing whitespace, and resumes
					// the state saved when its '<' was read.
					state = sp == 0 ? 14 : stack[--sp];
					level++;
					xmlHandler.startTag(tagName, attrs);
					tagName = null;
					attrs.clear();
				}
				else if(ch == '/')
				{
					state = 11;
				}
				else if(!Character.isWhitespace(ch))
				{
					state = 2;
					buffer[bufferSize++] = ch;
				}
			}
			else if(state == 5)
			{
				// Pops the state saved for this '<' and pushes it back for every branch except
				// '?'.
				int newState = sp == 0 ? 14 : stack[--sp];
				if(ch == '/')
				{
					stack[sp++] = newState;
					state = 4;
				}
				else if(ch == '?')
				{
					state = 13;
				}
				else if(ch == '!')
				{
					stack[sp++] = newState;
					state = 16;
					tagName = null;
					attrs.clear();
					buffer[bufferSize++] = ch;
				}
				else
				{
					state = 3;
					stack[sp++] = newState;
					tagName = null;
					attrs.clear();
					buffer[bufferSize++] = ch;
				}
			}
			else if(state == 12)
			{
				// A comment ends at "-->", checked against the last two buffered characters.
				if(ch == '>' && bufferSize > 1 && buffer[bufferSize-1] == '-' && buffer[bufferSize-2] == '-')
				{
					bufferSize = 0;
					state = sp == 0 ? 14 : stack[--sp];
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 14)
				{
				if(ch == '<')
				{
					// Pushing 0 makes the root's start tag resume in text state, so content inside
					// the root is read as characters.
					stack[sp++] = 0;
					state = 5;
				}
			}
			else if(state == 13)
			{
				if(ch == '>')
				{
					state = sp == 0 ? 14 : stack[--sp];
					// After a processing instruction, a text state becomes 14, so whatever follows
					// up to the next '<' is ignored.
					if(state == 0) state = 14;
				}
			}
			else if(state == 16)
			{
				// "<!--" is recognised when the buffer holds "!-" and another '-' arrives.
				if(ch == '-' && bufferSize > 1 && buffer[bufferSize-1] == '-' && buffer[bufferSize-2] == '!')
					state = 12;
				else if(ch == '[' && bufferSize == 7 && matchesTail(tagCdata, buffer))
				{
					state = 15;
					bufferSize = 0;
				}
				else if(ch == 'E' && bufferSize == 7 && matchesTail(tagDoctype, buffer))
				{
					bufferSize = 0;
					state = 17;
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 6)
			{
				if(ch == ';')
				{
					// The resumed state (text or attribute value) is popped first, and the decoded
					// character is written into the shared buffer, so "&lt;" inside a value adds
					// '<' to it.
					state = sp == 0 ? 14 : stack[--sp];
					String name = entityName.toString();
					entityName.setLength(0);

					// '&#x41;' and '&#65;' both give 'A', and one above U+FFFF gives its surrogate
					// pair. Unknown names and unreadable references are kept as written.
					if(name.equals("lt")) buffer[bufferSize++] = '<';
						else if(name.equals("gt")) buffer[bufferSize++] = '>';
						else if(name.equals("amp")) buffer[bufferSize++] = '&';
						else if(name.equals("quot")) buffer[bufferSize++] = '"';
						else if(name.equals("apos")) buffer[bufferSize++] = '\'';
						else if(codePoint(name) >= 0)
						{
							if(bufferSize + 2 > buffer.length)
								buffer = Arrays.copyOf(buffer, buffer.length * 2);
							// toChars writes 1 or 2 chars, and the growth check above leaves room
							// for 2.
							bufferSize += Character.toChars(codePoint(name), buffer, bufferSize);
						}
						else
						{
							int len = name.length();
							if(bufferSize + len + 2 > buffer.length)
								buffer = Arrays.copyOf(buffer, Math.max(buffer.length * 2, bufferSize + len + 2));
							buffer[bufferSize++] = '&';

							for(int i = 0; i < len; i++)
								buffer[bufferSize++] = name.charAt(i);
							buffer[bufferSize++] = ';';
						}
				}
				else
					entityName.append(ch);
			}
			else if(state == 15)
			{
				if(ch == '>' && bufferSize > 1 && buffer[bufferSize-1] == ']' && buffer[bufferSize-2] == ']')
				{
					// The "]]" already buffered is removed, and the section is reported as its own
					// characters call.
					bufferSize -= 2;
					xmlHandler.characters(buffer, bufferSize);
					bufferSize = 0;
					state = sp == 0 ? 14 : stack[--sp];
				}
				else
					buffer[bufferSize++] = ch;
			}
			else if(state == 11)
			{
				// Entered after a '/' inside a tag; the next character is taken as the closing
				// '>'. "<br/>" gives startTag("br") then endTag("br"), and level is not changed.
				if(tagName == null)
					tagName = new String(buffer, 0, bufferSize);
				xmlHandler.startTag(tagName, attrs);
				xmlHandler.endTag(tagName);

				// A self-closing root element leaves level at 0, so parse stops here.
				if(level == 0) return;
				bufferSize = 0;
				attrs.clear();
				tagName = null;
				state = sp == 0 ? 14 : stack[--sp];
			}
			else if(state == 9)
			{
				if(ch == '"' || ch == '\'')
				{
					quote = ch;
					state = 1;
				}
			}
			else if(state == 8)
			{
				if(ch == '=')
					state = 9;
			}
			else if(state == 17)
			{
				// A DOCTYPE ends at its '>', or at ']>' once an internal subset is open.
				if(ch == '>' && (bufferSize > 0 && buffer[bufferSize-1] == ']' || new String(buffer, 0, bufferSize).indexOf('[') < 0))
				{
					bufferSize = 0;

					state = sp == 0 ? 14 : stack[--sp];
					if(state == 0) state = 14;
				}
				else
					buffer[bufferSize++] = ch;
			}
		}
		}
		catch(IOException exception)
		{}
	}

	/**
	 * The code point of a '#' or '#x' reference name, or -1 when it is not one.
	 */
	private static int codePoint(String name)
	{
		if(!name.startsWith("#"))
			return -1;
		try
		{
			// "#x41" and "#65" both give 65. An out-of-range value or a non-number gives -1.
			int code = name.startsWith("#x") ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
			return Character.isValidCodePoint(code) ? code : -1;
		}
		catch(NumberFormatException e)
		{
			return -1;
		}
	}

	/**
	 * Compares tail with the first tail.length characters of buffer; callers check that bufferSize
	 * equals that length.
	 */
	private static boolean matchesTail(char[] tail, char[] buffer)
	{
		for(int i = tail.length - 1; i >= 0; i--)
			if(tail[i] != buffer[i])
				return false;

		return true;
	}
}
