/*
 * Stores and queries RDF in a Jena SDB store described by a config file. open connects the store
 * and formats its tables when they are missing, and it must run before begin, load, select, ask or
 * update, since they all use the shared store field. select keeps its execution in a field so its
 * results stay readable until the next select or close, while ask closes its own execution at
 * once. Each query or update builds a fresh dataset over the same store.
 */
package discovery.common.rdf;

import com.hp.hpl.jena.query.Dataset;
import com.hp.hpl.jena.query.Query;
import com.hp.hpl.jena.query.QueryExecution;
import com.hp.hpl.jena.query.QueryExecutionFactory;
import com.hp.hpl.jena.query.QueryFactory;
import com.hp.hpl.jena.sdb.SDBFactory;
import com.hp.hpl.jena.sdb.Store;
import com.hp.hpl.jena.sdb.graph.TransactionHandlerSDB;
import com.hp.hpl.jena.sdb.sql.SDBConnection;
import com.hp.hpl.jena.sdb.util.StoreUtils;
import com.hp.hpl.jena.update.GraphStore;
import com.hp.hpl.jena.update.GraphStoreFactory;
import com.hp.hpl.jena.update.UpdateAction;
import com.hp.hpl.jena.update.UpdateFactory;
import com.hp.hpl.jena.update.UpdateRequest;

import discovery.common.FileUtil;

import java.sql.SQLException;
import java.util.logging.Logger;

public class RdfStorageJenaSDB implements RdfStorage {

    private String configFilePath;

    public RdfStorageJenaSDB(String configFilePath) {
        this.configFilePath = configFilePath;
    }

    @Override
    public void open() throws RdfException {

        String configFileURL = FileUtil.getURL(configFilePath);

        body = SDBFactory.connectStore(configFileURL);
        try {
            if (!StoreUtils.isFormatted(body)) {
                format();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RdfException();
        }
    }

    @Override
    public void close() {
        // Closing the last select's execution here makes any result set it returned unreadable
        // after close.
        if (qe != null)
            qe.close();

        if (body == null)
            return;

        SDBConnection connection = body.getConnection();
        if (connection != null)
            connection.close();

        body.close();
    }

    @Override
    public Transaction begin() throws RdfException {

        SDBConnection connection = body.getConnection();

        // The handler runs on the same SDB connection the store itself uses, rather than opening a
        // new one.
        TransactionHandlerSDB txnBody = new TransactionHandlerSDB(connection);

        TransactionJenaSDB txn = new TransactionJenaSDB(this, txnBody);

        txnBody.begin();

        return txn;
    }

    @Override
    public void load(String filePath) {

        String url = FileUtil.getURL(filePath);
        try {
            StoreUtils.load(body, url);
        } catch (Exception e) {
            // Load errors are logged with the path and not rethrown, so a caller cannot tell a
            // file was skipped.
            Logger.getAnonymousLogger().severe(e.getMessage() + "\n" + filePath);
        }
    }

    @Override
    public RdfResultSet select(SparqlQuery query) {
        String queryString = query.toString();
        Query q = QueryFactory.create(queryString);

        Dataset ds = SDBFactory.connectDataset(body);
        
        // The previous execution is closed here, not when its results are read.
        if (qe != null)
            qe.close();
        
        qe = QueryExecutionFactory
                .create(q, ds);
        return new RdfResultSetJenaSDB(qe.execSelect());
    }

    QueryExecution qe = null;

    @Override
    public boolean ask(SparqlQuery query) {
        String queryString = query.toString();
        Query q = QueryFactory.create(queryString);

        Dataset ds = SDBFactory.connectDataset(body);

        // This local execution shadows the field, so ask neither closes nor replaces a pending
        // select result.
        QueryExecution qe = QueryExecutionFactory
                .create(q, ds);

        try {
            return qe.execAsk();
        } finally {
            qe.close();
        }
    }

    @Override
    public int update(SparqlQuery query) {
        String sparql = query.toString();

        return execute(sparql);
    }

    protected int execute(String sparql) {
        Dataset ds = SDBFactory.connectDataset(body);
        GraphStore graphStore = GraphStoreFactory.create(ds);
        UpdateRequest request = UpdateFactory.create();
        request.add(sparql);
        UpdateAction.execute(request, graphStore);

        // Returns 1 for every call, whatever the update changed.
        return 1;
    }

    protected Store body;

    public Object body() {
        return body;
    }

    @Override
    public void format() {
        // Format the database tables. You only need to
        // do this once (normally).
        body.getTableFormatter().create();

    }

}
