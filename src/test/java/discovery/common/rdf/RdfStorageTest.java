/*
 * Tests the storage against its test data, giving each test a store of its own. Before each test,
 * the test SDB config is copied into a temporary file with a database name made unique by a
 * counter. The store is then opened and loaded with people.ttl, and it is closed after the test.
 * Helpers build queries that carry the ex: prefix, and has() turns one triple pattern into an ASK,
 * so most checks read as simple triple lookups.
 */
package discovery.common.rdf;

import static org.junit.Assert.*;

import com.hp.hpl.jena.sdb.Store;
import com.hp.hpl.jena.sdb.util.StoreUtils;

import discovery.common.rdf.SparqlQuery.Types;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The store's jobs, each on a fresh in-memory Derby database.
 */
public class RdfStorageTest
{
	static final String EX= "http://example.org/";
	/**
	 * JUnit builds a new instance for every test, but this static counter keeps counting across
	 * them. Each test therefore names a different in-memory database, and triples added by one
	 * test are never seen by another.
	 */
	static int databases= 0;

	@Rule
	public TemporaryFolder tmp= new TemporaryFolder();

	RdfStorage storage;

	@Before
	public void open() throws Exception
	{
		String config= new String( Files.readAllBytes( new File( "src/test/resources/sdb-test.ttl" ).toPath() ), "UTF-8" );
		File file= tmp.newFile( "sdb.ttl" );
		// For example, the third test to run rewrites memory:rdftest to memory:rdftest3.
		Files.write( file.toPath(), config.replace( "memory:rdftest", "memory:rdftest" + (++databases) ).getBytes( "UTF-8" ) );

		storage= new RdfStorageFactory().create( file.getPath() );
		storage.open();
		storage.load( "src/test/resources/people.ttl" );
	}

	@After
	public void close()
	{
		storage.close();
	}

	SparqlQuery names()
	{
		return new SparqlQuery( Types.SELECT ).addPrefix( "ex:", EX ).addSelect( "?name" ).addWhere( "?s", "ex:name", "?name" ).addOrderBy( "?name" );
	}

	boolean has( String sbj, String pred, String obj )
	{
		return storage.ask( query( Types.ASK ).addWhere( sbj, pred, obj ) );
	}

	SparqlQuery query( Types type )
	{
		return new SparqlQuery( type ).addPrefix( "ex:", EX );
	}

	@Test
	public void openFormatsFreshDatabase() throws Exception
	{
		// body() exposes the underlying Jena SDB Store, which open() has formatted because its
		// database is new.
		assertTrue( StoreUtils.isFormatted( (Store) storage.body() ) );
		assertTrue( has( "ex:alice", "ex:name", "Alice" ) );
	}

	@Test
	public void loadAddsTriplesAndSkipsMissingFile()
	{
		assertTrue( has( "ex:alice", "ex:knows", "ex:bob" ) );

		// Loading a missing file throws nothing and changes nothing: exactly two name rows, Alice
		// and Bob, are still returned.
		storage.load( "src/test/resources/missing.ttl" );
		RdfResultSet rows= storage.select( names() );
		assertTrue( rows.nextRow() );
		assertTrue( rows.nextRow() );
		assertFalse( rows.nextRow() );
	}

	@Test
	public void selectReadsRowsByNameAndIndex()
	{
		// Because the ex:knows pattern is OPTIONAL with no filter, a person without a friend still
		// gives a row, with friend unbound.
		SparqlQuery query= names().addSelect( "?friend" ).addOptional( "?s", "ex:knows", "?friend", null );
		RdfResultSet rows= storage.select( query );

		assertArrayEquals( new String[] { "name", "friend" }, rows.columns() );
		// Before the first nextRow() there is no current row, so value() returns null.
		assertNull( rows.value( "name" ) );
		assertTrue( rows.nextRow() );
		assertEquals( "Alice", rows.value( "name" ) );
		// A URI value comes back as its full IRI text, not as the prefixed form.
		assertEquals( EX + "bob", rows.value( 1 ) );
		assertTrue( rows.nextRow() );
		assertEquals( "Bob", rows.value( 0 ) );
		assertNull( rows.value( "friend" ) );
		assertFalse( rows.nextRow() );
	}

	@Test
	public void formatXMLHoldsBindings()
	{
		String xml= storage.select( names() ).formatXML();

		// The XML is passed as the failure message, so a failing check prints the whole document.
		assertTrue( xml, xml.contains( "<binding name=\"name\">" ) );
		assertTrue( xml, xml.contains( ">Alice</literal>" ) );
		assertTrue( xml, xml.contains( ">Bob</literal>" ) );
	}

	@Test
	public void askTellsPresentFromAbsent()
	{
		assertTrue( has( "ex:bob", "ex:name", "Bob" ) );
		assertFalse( has( "ex:bob", "ex:name", "Alice" ) );
	}

	@Test
	public void updateInsertsDeletesAndReplaces()
	{
		storage.update( query( Types.INSERT ).addUpdate( "ex:carol", "ex:name", "Carol" ) );
		assertTrue( has( "ex:carol", "ex:name", "Carol" ) );

		// The WHERE clause binds ?o to each name Carol has, and the DELETE template removes those
		// triples. The all-variable ASK afterwards shows that nothing about Carol is left.
		storage.update( query( Types.DELETE ).setDelete( "ex:carol", "ex:name", "?o" ).addWhere( "ex:carol", "ex:name", "?o" ) );
		assertFalse( has( "ex:carol", "?p", "?o" ) );

		// UPDATE combines a delete template, a WHERE clause and an insert template in one request:
		// whoever is named Bob loses every name and is given the name Robert.
		storage.update( query( Types.UPDATE ).setDelete( "?s", "ex:name", "?o" ).addWhere( "?s", "ex:name", "Bob" ).addWhere( "?s", "ex:name", "?o" ).addUpdate( "?s", "ex:name", "Robert" ) );
		assertTrue( has( "ex:bob", "ex:name", "Robert" ) );
		assertFalse( has( "ex:bob", "ex:name", "Bob" ) );
	}

	@Test
	public void insertWithWritesIntoNamedGraph()
	{
		// Both inserts go into graph g. The second finds every subject that has ex:p there (Alice
		// and Bob) and tags it.
		storage.update( query( Types.INSERT ).addWith( "<" + EX + "g>" ).addUpdate( "ex:alice", "ex:p", "x" ).addUpdate( "ex:bob", "ex:p", "y" ) );
		storage.update( query( Types.INSERT ).addWith( "<" + EX + "g>" ).addUpdate( "?s", "ex:tag", "t" ).addWhere( "?s", "ex:p", "?o" ) );

		// The raw-text constructor is used here so the query can ask for GRAPH ?g. This proves the
		// tags landed in the named graph g.
		SparqlQuery query= new SparqlQuery( Types.SELECT, "SELECT ?g ?s WHERE { GRAPH ?g { ?s <" + EX + "tag> \"t\" } } ORDER BY ?s" );
		RdfResultSet rows= storage.select( query );
		assertTrue( rows.nextRow() );
		assertEquals( EX + "g", rows.value( "g" ) );
		assertEquals( EX + "alice", rows.value( "s" ) );
		assertTrue( rows.nextRow() );
		assertEquals( EX + "bob", rows.value( "s" ) );
		assertFalse( rows.nextRow() );
	}

	@Test
	public void transactionRollsBackOrCommits() throws Exception
	{
		Transaction txn= storage.begin();
		storage.update( query( Types.INSERT ).addUpdate( "ex:carol", "ex:name", "Carol" ) );
		// A commit after a rollback has no effect: the flags keep the first ending, and Carol
		// stays absent.
		txn.rollback();
		txn.commit();
		assertTrue( txn.isRollbacked() );
		assertFalse( txn.isCommited() );
		assertFalse( has( "ex:carol", "ex:name", "Carol" ) );

		txn= storage.begin();
		storage.update( query( Types.INSERT ).addUpdate( "ex:dave", "ex:name", "Dave" ) );
		txn.commit();
		// Likewise, a rollback after a commit leaves the commit in place, so Dave stays in the
		// store.
		txn.rollback();
		assertTrue( txn.isCommited() );
		assertTrue( has( "ex:dave", "ex:name", "Dave" ) );
	}

	@Test
	public void literalsAndUnionComeBackFromStore()
	{
		// The text holds quotes, a backslash, an apostrophe and a newline. It must be escaped in
		// the query and come back from the store unchanged.
		String text= "say \"hi\"\\ it's\nnext line";
		storage.update( query( Types.INSERT ).addUpdate( "ex:carol", "ex:name", text ) );
		RdfResultSet rows= storage.select( query( Types.SELECT ).addSelect( "?n" ).addWhere( "ex:carol", "ex:name", "?n" ) );
		assertTrue( rows.nextRow() );
		assertEquals( text, rows.value( "n" ) );

		// In union mode the two filtered age patterns match as alternatives. Alice passes the
		// first filter (age 30) and Bob passes the second (under 26), so both come back in name
		// order.
		SparqlQuery query= names().addWhere( "?s", "ex:age", "?age", "(?age > 26)" ).addWhere( "?s", "ex:age", "?age", "(?age < 26)" );
		query.unionAll( true );
		rows= storage.select( query );
		assertTrue( rows.nextRow() );
		assertEquals( "Alice", rows.value( "name" ) );
		assertTrue( rows.nextRow() );
		assertEquals( "Bob", rows.value( "name" ) );
		assertFalse( rows.nextRow() );

		// Only plain triples, in union mode, and an OPTIONAL with only filtered triples.
		query= names();
		// Union mode with only an unfiltered triple must still give a valid query that returns
		// rows.
		query.unionAll( true );
		assertTrue( storage.select( query ).nextRow() );
		query.addSelect( "?age" ).addOptional( "?s", "ex:age", "?age", null );
		assertTrue( storage.select( query ).nextRow() );
		// The OPTIONAL's only triple carries a filter. Alice sorts first, and her age of 30
		// passes, so it comes back as the plain text "30".
		rows= storage.select( names().addSelect( "?age" ).addOptional( "?s", "ex:age", "?age", "(?age > 26)" ) );
		assertTrue( rows.nextRow() );
		assertEquals( "30", rows.value( "age" ) );
	}

	@Test
	public void formatEmptiesStore()
	{
		// After format() the all-variable ASK finds no triple at all.
		storage.format();

		assertFalse( has( "?s", "?p", "?o" ) );
	}
}
