package discovery.common;

import java.util.List;
import java.util.regex.Pattern;

/**
 * String helpers used to build SPARQL text.
 */
public class StrUtil
{
	/**
	 * UNICODE_CHARACTER_CLASS lets \w match non-ASCII letters and digits, not just [A-Za-z0-9_].
	 */
	private static final Pattern UNI_WORD= Pattern.compile( "\\w+", Pattern.UNICODE_CHARACTER_CLASS );

	public static boolean isNullOrEmpty( String str )
	{
		return ( str == null ) || str.isEmpty();
	}

	/**
	 * True when the string is one or more Unicode letters, digits or underscores.
	 */
	public static boolean isUniWord( String str )
	{
		// matches() needs the whole string to fit, so "" and "party 1" give false.
		return UNI_WORD.matcher( str ).matches();
	}

	/**
	 * Prefix, the items joined by newlines, suffix; prefix and suffix are written even for an empty list.
	 */
	public static String listToString( String prefix, List<String> list, String suffix )
	{
		return prefix + String.join( "\n", list ) + suffix;
	}

	/**
	 * Prefix, the items joined by separator, suffix; an empty list gives "".
	 */
	public static String listToString( String prefix, List<String> list, String suffix, String separator )
	{
		if( list.isEmpty() ) {
			return "";
		}

		return prefix + String.join( separator, list ) + suffix;
	}
}
