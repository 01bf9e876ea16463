/*
 * Checks the SPARQL text that SparqlQuery builds, without using a store. Each QueryFactory.create
 * call throws on a syntax error, so it acts as an assertion that the text parses. Further checks
 * cover which terms count as URIs and how raw query text passes through.
 */
package discovery.common.rdf;

import static org.junit.Assert.*;

import com.hp.hpl.jena.query.QueryFactory;

import discovery.common.rdf.SparqlQuery.Types;

import org.junit.Test;

/**
 * The rules of the query text that the store's jobs rest on.
 */
public class SparqlQueryTest
{
	@Test
	public void selectTextParsesAndCountDropsPaging()
	{
		// Passing true to addOrderBy gives a descending order, which is rendered as ORDER BY
		// DESC(?s).
		SparqlQuery query= new SparqlQuery( Types.SELECT ).addSelect( "?s" ).addWhere( "?s", "?p", "?o" ).addOrderBy( "?s", true ).setLimit( 2 ).setOffset( 1 );
		String text= query.toString();
		QueryFactory.create( text );
		assertTrue( text, text.contains( "ORDER BY DESC(?s)" ) && text.contains( "LIMIT 2" ) && text.contains( "OFFSET 1" ) );

		// setCountSelect changes the same query, and its text drops the ORDER BY, LIMIT and OFFSET
		// clauses.
		text= query.setCountSelect( "?s" ).toString();
		QueryFactory.create( text );
		assertFalse( text, text.contains( "ORDER BY" ) || text.contains( "LIMIT" ) || text.contains( "OFFSET" ) );

		// A SELECT with no variables and no patterns gives null instead of text.
		assertNull( new SparqlQuery( Types.SELECT ).toString() );

		SparqlQuery union= new SparqlQuery( Types.SELECT ).addSelect( "?s" ).addWhere( "?s", "?p", "a" ).addWhere( "?s", "?p", "b" )
			.addOptional( "?s", "?q", "c", null ).addOptional( "?s", "?q", "?o", "(?o != 1)" );
		union.unionAll( true );
		QueryFactory.create( union.toString() );
		// Each where and optional pattern becomes its own branch, and the branches are joined by
		// UNION.
		assertTrue( union.toString().contains( "} UNION\n{" ) );
	}

	@Test
	public void termsAndRawText()
	{
		SparqlQuery query= new SparqlQuery( Types.ASK ).addPrefix( "ex:", "http://example.org/" );

		// A prefixed name counts as a URI only when its prefix is declared. Bracketed http and urn
		// forms count, but ftp does not.
		assertTrue( query.isURI( "ex:alice" ) );
		assertFalse( query.isURI( "zz:alice" ) );
		assertTrue( query.isURI( "<http://example.org/a>" ) );
		assertTrue( query.isURI( "<urn:isbn:1>" ) );
		assertFalse( query.isURI( "<ftp://example.org/a>" ) );
		assertTrue( query.isURI( "#party111" ) );
		// A bare "#" is not a URI, so makeTriple quotes it as a literal.
		assertFalse( query.isURI( "#" ) );
		assertEquals( "ex:a ex:p \"#\".", query.makeTriple( "ex:a", "ex:p", "#" ) );

		String raw= "SELECT ?s WHERE { ?s ?p ?o }";
		// Text given to the constructor is returned unchanged: later builder calls and the ASK
		// type do not alter it.
		assertEquals( raw, new SparqlQuery( Types.ASK, raw ).addWhere( "?s", "?p", "x" ).toString() );
	}
}
