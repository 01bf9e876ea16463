/*
 * Declares a transaction handle that commits or rolls back, reports its outcome and exposes its
 * storage.
 */
package discovery.common.rdf;

public interface Transaction
{
	public void commit();	// TODO	exception

	public void rollback();	// TODO	exception

	public boolean isCommited();

	public boolean isRollbacked();

	public RdfStorage storage();

	public Object body();
}
