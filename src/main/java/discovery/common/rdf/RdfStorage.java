/*
 * Declares a triple store that opens and closes, begins transactions, loads files and runs
 * SparqlQuery select, ask and update requests.
 */
package discovery.common.rdf;

public interface RdfStorage
{
	public void open() throws RdfException;
	public void close();

	public Transaction begin() throws RdfException;

	public void load(String file);

	public RdfResultSet select(SparqlQuery query);
	public boolean ask(SparqlQuery query);
	public int update(SparqlQuery query);

	public void format();
	public Object body();
}
