/*
 * Opens the store that sdb.ttl describes and loads a Turtle file of people into it. It then runs a
 * SELECT that joins each ex:knows link to both people's ex:name values and prints one line per
 * pair, sorted by name.
 */
import discovery.common.rdf.RdfResultSet;
import discovery.common.rdf.RdfStorage;
import discovery.common.rdf.RdfStorageFactory;
import discovery.common.rdf.SparqlQuery;

/**
 * Loads example/people.ttl into the store of sdb.ttl and prints who knows whom.
 */
public class Example
{
	public static void main( String[] args ) throws Exception
	{
		RdfStorage storage= new RdfStorageFactory().create( "sdb.ttl" );
		storage.open();
		storage.load( "example/people.ttl" );

		SparqlQuery query= new SparqlQuery( SparqlQuery.Types.SELECT )
			.addPrefix( "ex:", "http://example.org/" )
			.addSelect( "?name" ).addSelect( "?friend" )
			.addWhere( "?a", "ex:knows", "?b" )
			.addWhere( "?a", "ex:name", "?name" )
			.addWhere( "?b", "ex:name", "?friend" )
			.addOrderBy( "?name" );

		RdfResultSet rows= storage.select( query );
		while( rows.nextRow() ) {
			// Columns are named without the question mark, and index 1 is ?friend, the second
			// select variable.
			System.out.println( rows.value( "name" ) + " knows " + rows.value( 1 ) );
		}
		storage.close();
	}
}
