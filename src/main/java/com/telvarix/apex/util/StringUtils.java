/*
 * Static, stateless string helpers: null-aware emptiness and equality tests, repeated appends,
 * splitting on a literal separator, literal find-and-replace, and table-driven percent and HTML
 * entity escaping with matching decoders. The transforming methods build their result in a new
 * StringBuffer and return a new string, leaving the input untouched. The URL escaper encodes a
 * fixed list of ASCII punctuation and passes every other character through. The HTML decoder scans
 * for runs from '&' to ';', maps the entities the encoder emits back to characters, and keeps
 * unknown or unterminated runs as literal text.
 */
package com.telvarix.apex.util;

import com.telvarix.apex.diagnostics.Require;

import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils
{
    
    ////////////////////////////////////////////////////////////////////////////
    // Static Constants
    ////////////////////////////////////////////////////////////////////////////
    
    public static final String  EMPTY = "";
        
    
    ////////////////////////////////////////////////////////////////////////////
    // Member Functions
    ////////////////////////////////////////////////////////////////////////////
    
    public static boolean isEmptyString(String inString)
    {
        // Only null and the zero-length string count as empty; a string of spaces such as " " does
        // not.
        return (inString == null || inString.length() == 0);
    }
    
    public static boolean isValidString(String inString)
    {
        // Exact negation of isEmptyString: any non-null string of length one or more is valid,
        // including whitespace-only strings.
        return (inString != null && inString.length() > 0);
    }
    
    public static String trimString(String inString)
    {
        // String.trim strips leading and trailing characters up to and including the space
        // character. A null argument throws NullPointerException.
        return (inString.trim());
    }
    
    public static void appendRun(StringBuffer ioBuffer,
                                 String inStr,
                                 int inCount)
    {
        // A count of zero or less appends nothing. For example, ("ab", 3) appends "ababab".
        // StringBuffer.append writes "null" for a null inStr.
        for (int i = 0; i < inCount; ++i)
        {
            ioBuffer.append(inStr);
        }
    }
    
    public static void appendRun(StringBuffer ioBuffer,
                                 char inChar,
                                 int inCount)
    {
        // Same loop for a single character: ('-', 4) appends "----".
        for (int i = 0; i < inCount; ++i)
        {
            ioBuffer.append(inChar);
        }
    }
    
    public static Vector<String> getComponentsSeparatedBy(String inString,
                                                          String inSeparator)
    {
        Vector<String> tokens = new Vector<String>();
        int strLength = inSeparator.length();
        // Starting at minus the separator length makes the first search begin at index 0. Trace
        // with "a,,b" and ",": index 1 gives "a", index 2 gives "", then -1 gives "b", so the
        // result is ["a", "", "b"].
        int strIndex = -strLength;
        
        do
        {
            // Each search resumes just past the previous separator, so adjacent separators produce
            // empty tokens instead of being merged.
            int index = inString.indexOf(inSeparator, strIndex + strLength);
            
            if (index < 0)
            {
                // The final token is everything after the last separator. It is "" when the input
                // ends with the separator, and the whole input when no separator occurs, e.g. ""
                // yields [""].
                tokens.addElement(inString.substring(strIndex + strLength));
            }
            else
            {
                tokens.addElement(inString.substring(strIndex + strLength, index));
            }
                    
            // A negative index means no separator was left, which ends the loop after the final
            // token is added.
            strIndex = index;
        } while (strIndex >= 0);
        
        return (tokens);
    }
    
    /**
     * Null safe function to test the equality of two strings.
     * @param inString1 First string, can be null.
     * @param inString2 Second string, can be null.
     * @return True when the strings are considered equal, false otherwise.
     */
    public static boolean stringsAreEqual(String inString1,
                                          String inString2)
    {
        // Two nulls compare equal, but null and "" do not.
        return (inString1 == null ? inString2 == null : inString1.equals(inString2));
    }
    
    /**
     * Function to see if a string contains a substring
     * @param inString string to test
     * @param inSubstring substring to test for
     * @param inCaseSensitive true if case matters
     * @return true if the string contains the substring
     */
    public static boolean stringContains(String inString, String inSubstring, boolean inCaseSensitive)
    { 	
    	if(inCaseSensitive)
    	{
    		// String.contains is used here; an empty substring is contained in every string.
    		return inString.contains(inSubstring);
    	}
    	else
    	{
    		// Pattern.quote makes regex metacharacters match literally, so "a.b" does not match
    		// "axb". Without UNICODE_CASE, CASE_INSENSITIVE folds only ASCII letters.
    		Pattern p = Pattern.compile(Pattern.quote(inSubstring), Pattern.CASE_INSENSITIVE);
    		Matcher m = p.matcher(inString);
    		return(m.find());
    	}
    }
    
    /**
     * Returns a newly mutated string, with every occurrence of
     * the given substring within it replaced by the new
     * substring.
     * @param inString String to search in.
     * @param inSubstring String to search for.
     * @param inNewSubstring String that will replace the substring.
     * @return A copy of the string with substrings replaced.
     */
    public static String replaceStringWithString(String inString,
                                                 String inSubstring,
                                                 String inNewSubstring)
    {
        // The substring must be non-empty because an empty one would match at startIndex on every
        // pass, and startIndex would never advance.
        Require.param(isValidString(inSubstring), "Substring must be a valid string!");
        
        StringBuffer result = new StringBuffer();
        int startIndex = 0;
        
        while (true)
        {
            // Searching from startIndex skips text already copied or inserted. Replacing "a" with
            // "aa" in "aa" gives "aaaa" and stops, and matches do not overlap: "aa" in "aaa"
            // becomes "b" plus "a", giving "ba".
            int oldIndex = inString.indexOf(inSubstring, startIndex);
            
            if (oldIndex < 0)
            {
                break;
            }
            
            result.append(inString.substring(startIndex, oldIndex));
            result.append(inNewSubstring);
            // Jumps past the whole matched substring so the next search starts after it.
            startIndex = oldIndex + inSubstring.length();
        }
        
        // Copies the tail after the last match, so with no match at all the result equals the
        // input.
        result.append(inString.substring(startIndex));
        
        return (result.toString());
    }
    
    /**
     * Returns a copy of the string with the correct URL escape codes
     * @param inString The string to escape
     * @return A copy of the string with URL escape codes
     */
    public static String escapeForURL(String inString)
    {
        // Each listed ASCII punctuation character becomes '%' plus its two-digit uppercase hex
        // code. Space becomes %20, not '+'. Because '%' itself becomes %25, the output decodes
        // back unambiguously: "a b&c" becomes "a%20b%26c".
        StringBuffer result = new StringBuffer();
        int length = inString.length();
        
        for (int index = 0; index < length; index++)
        {
            char c = inString.charAt(index);
            
            if (c == ' ')
            {
                result.append("%20");
            }
            else if (c == '!')
            {
                result.append("%21");
            }
            else if (c == '\"')
            {
                result.append("%22");
            }
            else if (c == '#')
            {
                result.append("%23");
            }
            else if (c == '$')
            {
                result.append("%24");
            }
            else if (c == '%')
            {
                result.append("%25");
            }
            else if (c == '&')
            {
                result.append("%26");
            }
            else if (c == '\'')
            {
                result.append("%27");
            }
            else if (c == '(')
            {
                result.append("%28");
            }
            else if (c == ')')
            {
                result.append("%29");
            }
            else if (c == '*')
            {
                result.append("%2A");
            }
            else if (c == '+')
            {
                result.append("%2B");
            }
            else if (c == ',')
            {
                result.append("%2C");
            }
            else if (c == '/')
            {
                result.append("%2F");
            }
            else if (c == ':')
            {
                result.append("%3A");
            }
            else if (c == ';')
            {
                result.append("%3B");
            }
            else if (c == '<')
            {
                result.append("%3C");
            }
            else if (c == '=')
            {
                result.append("%3D");
            }
            else if (c == '>')
            {
                result.append("%3E");
            }
            else if (c == '?')
            {
                result.append("%3F");
            }
            else if (c == '@')
            {
                result.append("%40");
            }
            else if (c == '[')
            {
                result.append("%5B");
            }
            else if (c == '\\')
            {
                result.append("%5C");
            }
            else if (c == ']')
            {
                result.append("%5D");
            }
            else if (c == '^')
            {
                result.append("%5E");
            }
            else if (c == '`')
            {
                result.append("%60");
            }
            else if (c == '{')
            {
                result.append("%7B");
            }
            else if (c == '|')
            {
                result.append("%7C");
            }
            else if (c == '}')
            {
                result.append("%7D");
            }
            else if (c == '~')
            {
                result.append("%7E");
            }
            else
            {
                // Letters, digits, '-', '.', '_', control characters and non-ASCII characters pass
                // through as they are; they are not percent-encoded or converted to UTF-8 bytes.
                result.append(c);
            }
        }
        
        return (result.toString());
    }
    
    /**
     * Returns a copy of the string with the URL escape codes decoded
     * @param inString The string to unescape
     * @return A copy of the string with the unescaped codes
     */
    public static String unescapeForURL(String inString)
    {
        // Only '%' sequences are decoded, so a literal '+' stays '+'. Every '%' must be followed
        // by two hex digits: a '%' too near the end throws StringIndexOutOfBoundsException, and
        // non-hex digits throw NumberFormatException.
        StringBuffer result = new StringBuffer();
        int length = inString.length();
        
        for (int index = 0; index < length; index++)
        {
            char c = inString.charAt(index);
            
            if (c == '%')
            {
                // For example, "%2F" takes "2F", parses it as 47 and yields '/'. Lower-case hex
                // digits parse the same way.
                int code = Integer.parseInt(inString.substring(index + 1, index + 3), 16);
                // Skip the two hex digits of the escape code
                index += 2;
                
                if (code == 32)
                {
                    result.append(' ');
                }                
                else if (code == 33)
                {
                    result.append('!');
                }
                else if (code == 34)
                {
                    result.append('\"');
                }
                else if (code == 35)
                {
                    result.append('#');
                }
                else if (code == 36)
                {
                    result.append('$');
                }
                else if (code == 37)
                {
                    result.append('%');
                }
                else if (code == 38)
                {
                    result.append('&');
                }
                else if (code == 39)
                {
                    result.append('\'');
                }
                else if (code == 40)
                {
                    result.append('(');
                }
                else if (code == 41)
                {
                    result.append(')');
                }
                else if (code == 42)
                {
                    result.append('*');
                }
                else if (code == 43)
                {
                    result.append('+');
                }
                else if (code == 44)
                {
                    result.append(',');
                }
                else if (code == 47)
                {
                    result.append('/');
                }
                else if (code == 58)
                {
                    result.append(':');
                }
                else if (code == 59)
                {
                    result.append(';');
                }
                else if (code == 60)
                {
                    result.append('<');
                }
                else if (code == 61)
                {
                    result.append('=');
                }
                else if (code == 62)
                {
                    result.append('>');
                }
                else if (code == 63)
                {
                    result.append('?');
                }
                else if (code == 64)
                {
                    result.append('@');
                }
                else if (code == 91)
                {
                    result.append('[');
                }
                else if (code == 92)
                {
                    result.append('\\');
                }
                else if (code == 93)
                {
                    result.append(']');
                }
                else if (code == 94)
                {
                    result.append('^');
                }
                else if (code == 96)
                {
                    result.append('`');
                }
                else if (code == 123)
                {
                    result.append('{');
                }
                else if (code == 124)
                {
                    result.append('|');
                }
                else if (code == 125)
                {
                    result.append('}');
                }
                else if (code == 126)
                {
                    result.append('~');
                }
                else
                {
                    // Codes not listed are cast directly, so "%41" yields 'A'. Each escape gives
                    // one char, so a UTF-8 pair such as "%C3%A9" decodes to two separate chars
                    // with codes 0xC3 and 0xA9.
                    result.append((char)code);
                }
                
            }
            else
            {
                result.append(c);
            }
        }
        
        return (result.toString());
    }
    
    /**
     * Returns a copy of the string with the correct HTML escape codes
     * @param inString The string to escape
     * @return A copy of the string with HTML escape codes
     */
    public static String escapeForHTML(String inString)
    {
        // Characters are examined one at a time, so existing entities get escaped again: "&amp;"
        // becomes "&amp;amp;".
        StringBuffer result = new StringBuffer();
        int length = inString.length();
        
        for (int index = 0; index < length; index++)
        {
            char c = inString.charAt(index);
            
            if (c == '&')
            {
                result.append("&amp;");
            }
            else if (c == '<')
            {
                result.append("&lt;");
            }            
            else if (c == '>')
            {
                result.append("&gt;");
            }
            else if (c == '\'')
            {
                result.append("&apos;");
            }
            else if (c == '\"')
            {
                result.append("&quot;");
            }
            else if (c == 176) // degree sign
            {
                // The degree sign has no special meaning in HTML; it is written as a named entity,
                // and unescapeForHTML maps "&deg;" back to it.
                result.append("&deg;");
            }
            else
            {
                result.append(c);
            }
        }
        
        return (result.toString());
    }
    
    /**
     * Returns a copy of the string with the HTML escape codes decoded
     * @param inString The string to unescape
     * @return A copy of the string with the unescaped codes
     */
    public static String unescapeForHTML(String inString)
    {
        // A small state machine: accumulate is true while inside a run started by '&', and code
        // holds that run's text. A run closed by ';' is stored in entity and decoded at the start
        // of the next pass, which is why the loop goes one step past the end. Trace of "a&lt;b":
        // 'a' is copied; "&lt;" is gathered and becomes entity; the next pass appends '<'; then
        // 'b' is copied, giving "a<b".
        String entity = null;
        StringBuffer code = null;
        StringBuffer result = new StringBuffer();
        int length = inString.length();
        boolean accumulate = false;
        
        for (int index = 0; index <= length; index++)
        {
            if (entity != null)
            {
                // compareTo == 0 is an exact, case-sensitive match, so "&AMP;" is not decoded.
                // Both the named "&apos;" and the numeric "&#39;" give an apostrophe.
                if (entity.compareTo("&amp;") == 0)
                {
                    result.append('&');
                }
                else if (entity.compareTo("&lt;") == 0)
                {
                    result.append('<');
                }            
                else if (entity.compareTo("&gt;") == 0)
                {
                    result.append('>');
                }
                else if (entity.compareTo("&#39;") == 0 || entity.compareTo("&apos;") == 0)
                {
                    result.append('\'');
                }
                else if (entity.compareTo("&quot;") == 0)
                {
                    result.append('\"');
                }
                else if (entity.compareTo("&deg;") == 0)
                {
                    result.append('\u00b0');
                }
                else
                {
                    // Unknown entities such as "&nbsp;" are written back unchanged, including the
                    // '&' and ';'.
                    result.append(entity);
                }
                
                entity = null;
            }
            
            // The extra pass past the end only flushes a trailing entity
            if (index == length)
            {
                break;
            }
            
            char c = inString.charAt(index);
            
            if (c == '&')
            {
                // A second '&' before any ';' flushes the partial run as literal text and starts a
                // new run. For example, "&x&lt;" becomes "&x<".
                if (accumulate)
                {
                    result.append(code);
                }
                code = new StringBuffer();
                code.append(c);
                accumulate = true;
            }
            else if (c == ';' && accumulate)
            {
                code.append(c);
                entity = code.toString();
                accumulate = false;
            }
            else if (accumulate && code != null)
            {
                code.append(c);
            }
            else
            {
                // Text outside any '&' run is copied unchanged.
                result.append(c);
            }
        }
        
        // A run never closed by ';' is kept literally, so "a&b" comes back as "a&b".
        if (accumulate && code != null)
        {
            result.append(code);
        }
        
        return (result.toString());
    }
    
}
