/*
 * Wraps a Jena TransactionHandler so a transaction ends only once. commit and rollback each act
 * only while neither has happened yet, and any later call to either is ignored.
 */
package discovery.common.rdf;

import com.hp.hpl.jena.graph.TransactionHandler;

public class TransactionJenaSDB implements Transaction {

	TransactionJenaSDB(RdfStorage storage, Object txnHandler) {
		this.storage = storage;
		// The cast throws ClassCastException at construction if the handler is not a
		// TransactionHandler.
		this.txnHandler = (TransactionHandler) txnHandler;
	}

	@Override

	public void commit() {

		if (commited || rollbacked)
			return;

		txnHandler.commit();

		commited = true;
	}

	@Override
	public void rollback() {
		if (commited || rollbacked)
			return;

		txnHandler.abort();

		rollbacked = true;

	}

	@Override
	public boolean isCommited() {
		return commited;
	}

	private boolean commited = false;

	@Override
	public boolean isRollbacked() {
		return rollbacked;
	}

	private boolean rollbacked = false;

	protected TransactionHandler txnHandler;
	protected RdfStorage storage;

	@Override
	public Object body() {
		return txnHandler;
	}

	@Override
	public RdfStorage storage() {
		return storage;
	}

}
