/*
 * Declares a cursor-style query result: row and column counts, row stepping, per-column values and
 * XML output.
 */
package discovery.common.rdf;

public interface RdfResultSet
{
	int rowCount();

	int colCount();

	boolean nextRow();

	String[] columns();

	String value(String name);

	String value(int idx);

	Object body();

	String formatXML();
}
