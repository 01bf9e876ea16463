/*
 * Checked exception with no extra state, thrown by storage open and begin.
 */
package discovery.common.rdf;

public class RdfException extends Exception
{
	private static final long serialVersionUID = 1L;
}
