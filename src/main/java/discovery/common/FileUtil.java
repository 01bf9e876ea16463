package discovery.common;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtil
{
	/**
	 * The absolute file: URL of a path given relative to the working directory or absolute.
	 */
	public static String getURL( String path )
	{
		// Relative paths resolve against the working directory, not the class path.
		return new File( path ).getAbsoluteFile().toURI().toString();
	}
}
