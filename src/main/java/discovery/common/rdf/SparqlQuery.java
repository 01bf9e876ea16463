/*
 * Builds SPARQL text for ASK, SELECT, INSERT, DELETE and UPDATE requests from collected pieces,
 * unless raw query text was given, which toString then returns unchanged. Chained setters fill
 * maps and lists with prefixes, dataset clauses, triple patterns, ordering, paging and update
 * templates. Nothing is rendered until toString, which picks a getter by type, and that getter
 * concatenates the clause builders in a fixed order. Subject and object terms are quoted when
 * added, so prefixes must be registered before the triples that use them, or prefixed names get
 * wrapped as literals.
 */
package discovery.common.rdf;

import discovery.common.StrUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SparqlQuery
{
    //------------------------------------------------------------------------//
    // Variables  
    //------------------------------------------------------------------------//
	private String sparql= null;

    // Plan of Static Query
    private SparqlQuery.Types type= Types.ASK;

    /**
     * Keys are prefix names including their trailing colon, because isURI looks up the text up to
     * and including the first ':'. Values are stored already wrapped in angle brackets.
     */
    private Map<String,String> prefixes= new HashMap<>();
	private String countSelect= null;
    private List<String> select= new ArrayList<>();
    /**
     * Once addWith sets this, nothing clears it.
     */
    boolean hasWith= false;	// NOTE	WITH 指定時は INSERT DATA ではなく INSERT を使う
    /**
     * Keyed by IRI, so adding the same IRI again replaces its keyword. HashMap iteration gives the
     * emitted lines no fixed order.
     */
    private Map<String,String> fromNameds= new HashMap<>();	// NOTE	FROM, FROM NAMED, WITH
    /**
     * Holds raw triples from addWhere(String) and unfiltered patterns whose object is a variable.
     */
    private List<String> where= new ArrayList<>();
    /**
     * Holds patterns with a filter or with a URI or literal object; these are emitted first and
     * are the ones UNION mode wraps.
     */
    private List<String> whereFilter = new ArrayList<>();
    private List<String> optional= new ArrayList<>();
    private List<String> optionalFilter = new ArrayList<>();
    private List<String> orderBy= new ArrayList<>();
    /**
     * -1 means omitted. getLimit prints any value of 0 or more, so 0 yields "LIMIT 0".
     */
    private int limit= -1;
    private int offset= -1;
    private List<String> updates= new ArrayList<>();
    /**
     * The default matches every triple in scope and has no trailing dot, unlike values built by
     * makeTriple.
     */
    private String delete= "?s ?p ?o";

    //--- flag ---
    protected boolean isUnion= false;	// Where 句の結合を AND "{}{}" か OR "{} UNION {}" か

    //------------------------------------------------------------------------//
    // Basic
    //------------------------------------------------------------------------//

    public SparqlQuery( SparqlQuery.Types type )
    {
        setType( type );
    }

    public SparqlQuery( SparqlQuery.Types type, String sparql )
    {
        setType( type );
        // A non-null raw text makes toString ignore all builder state.
        this.sparql= sparql;
    }

    public SparqlQuery setType( SparqlQuery.Types type )
    {
        this.type= type;

        return this;
    }

    public SparqlQuery.Types getType()
    {
        return this.type;
    }

    @Override
    public String toString()
    {
		if( this.sparql != null ) {
			return this.sparql;
		}

        switch( this.type ) {
          case ASK:
            return getAsk();

          case SELECT:
            return getSelect();

          case INSERT:
            return getInsert();

          case DELETE:
            return getDelete();

          case UPDATE:
            return getUpdate();

          default:
            return null;
        }
    }

    public static enum Types {
        ASK,
        SELECT,
        INSERT,
        DELETE,
        UPDATE,
    };

    //------------------------------------------------------------------------//
    // Query Setter(s)
    //------------------------------------------------------------------------//

    public SparqlQuery addPrefix( String shortName, String uri )
    {
        // shortName must include the colon, e.g. "ex:", or isURI will never match it.
        prefixes.put( shortName, "<" + uri + ">" );

        return this;
    }

	public SparqlQuery setCountSelect( String varName )
	{
		countSelect= varName;

		return this;
	}

    public SparqlQuery addSelect( String varName )
    {
        select.add( varName );

        return this;
    }

    public SparqlQuery addFrom( String iri )
    {
        fromNameds.put( iri, "FROM" );

        return this;
    }

    public SparqlQuery addFromNameed( String iri )
    {
        fromNameds.put( iri, "FROM NAMED" );

        return this;
    }

    public SparqlQuery addWith( String iri )
    {
        fromNameds.put( iri, "WITH" );
		// Makes getInsert emit an INSERT template with a WHERE block instead of INSERT DATA.
		hasWith= true;

        return this;
    }

    public SparqlQuery addWhere( String triple )
    {
        where.add( triple );

        return this;
    }

    // NOTE	filter を付けるなら URI/Literal でも whereFilter に入れる
    public SparqlQuery addWhere( String sbj, String pred, String obj )
    {
		return addWhere( sbj, pred, obj, null );
    }

    public SparqlQuery addWhere( String sbj, String pred, String obj, String filter )
    {
		String triple= makeTriple( sbj, pred, obj, filter );
		// Example: ("?s","ex:p","?o") goes to where, but ("?s","ex:p","Bob") goes to whereFilter
		// because the object is not a variable.
		if( (filter == null) && isVariable( obj ) ) {
			where.add( triple );
		}
		else {
			whereFilter.add( triple );
		}

        return this;
    }

    public SparqlQuery addOptional( String sbj, String pred, String obj, String filter )
    {
		String triple= makeTriple( sbj, pred, obj, filter );
		if( (filter == null) && isVariable( obj ) ) {
			optional.add( triple );
		}
		else {
			optionalFilter.add( triple );
		}

		return this;
    }

    public SparqlQuery addOrderBy( String varName )
    {
		return addOrderBy( varName, false );
    }

    public SparqlQuery addOrderBy( String varName, boolean isDesc )
    {
		if( isDesc ) {
        	// "?date" becomes "DESC(?date)".
        	varName= "DESC(" + varName + ")";
		}
        orderBy.add( varName );

        return this;
    }

    public SparqlQuery setLimit( int val )
    {
        limit= val;

        return this;
    }

    public SparqlQuery setOffset( int val )
    {
        offset= val;

        return this;
    }

    public SparqlQuery addUpdate( String s, String p, String o )
    {
        String statement= makeTriple( s, p, o );
        return addUpdate( statement );
    }

    public SparqlQuery addUpdate( String statement )
    {
        updates.add( statement );

        return this;
    }

    public SparqlQuery setDelete( String s, String p, String o )
    {
        // makeTriple appends ".", so the stored template ends with a dot.
        this.delete= makeTriple( s, p, o );

        return this;
    }

    public SparqlQuery setDelete( String triple )
    {
        this.delete= triple;

        return this;
    }
    //------------------------------------------------------------------------//
    // Required Getter(s)/Setter(s)
    //------------------------------------------------------------------------//
    // * values 周りをどうするか

    public String makeTriple( String sbj, String pred, String obj )
    {
		return makeTriple( sbj, pred, obj, null );
	}

    public String makeTriple( String sbj, String pred, String obj, String filter )
    {
		// Only subject and object are checked and quoted; the predicate is inserted verbatim. A
		// null subject or object throws from startsWith.
		sbj= markLiteral( sbj );
		obj= markLiteral( obj );

        String triple= sbj  + " " + pred + " " + obj;
		if( !StrUtil.isNullOrEmpty( filter ) ) {
			// Example: ("?s","ex:age","?a","(?a > 3)") gives "?s ex:age ?a FILTER (?a > 3).".
			triple += " FILTER " + filter;
		}
		triple += ".";

        return triple;
    }

    //------------------------------------------------------------------------//
    // Util
    //------------------------------------------------------------------------//

    public boolean isURI( String org )
    {
		// A "#word" form counts as a URI when the rest passes StrUtil.isUniWord.
		if( org.startsWith( "#" ) && StrUtil.isUniWord( org.substring(1) ) ) {	// NOTE	#party111 みたいな書き方対策
			return true;
		}

        // Prefix or "<urn:"
        int len= org.indexOf( ':' );
        if( len < 0 ) {
            return false;
        }

        // Prefix?
        String shortName= org.substring( 0, len+1 );
        // Example: "ex:name" is looked up as "ex:".
        if( prefixes.containsKey( shortName ) ) {
            return true;
        }

        // "<urn:" or "<http://" or "<https://"
        if( ( org.startsWith( "<http://" ) || org.startsWith( "<https://" ) || org.startsWith( "<urn:" ) ) && org.endsWith( ">" ) ) {
            return true;
        }

        return false;
    }

	public static boolean isLiteral( String org )
	{
		return org.startsWith( "\"" );
	}

	public static boolean isVariable( String org )
	{
		return org.startsWith( "?" );
	}

    //------------------------------------------------------------------------//
    // Protected
    //------------------------------------------------------------------------//

    protected String getPrefix()
    {
        StringBuilder sb= new StringBuilder();

        // PREFIX line order follows HashMap iteration and is unspecified.
        Set<String> keys= prefixes.keySet();
		Iterator<String> itr= keys.iterator();
		while( itr.hasNext() ) {
            String shortName= itr.next();
            String uri= prefixes.get( shortName );
			sb.append( "PREFIX " ).append( shortName ).append( " " ).append( uri ).append( "\n" );
		}

        return sb.toString();
    }

    protected String getFrom()
    {
        String from= "";

        Set<String> keys= fromNameds.keySet();
		Iterator<String> itr= keys.iterator();
        while( itr.hasNext() ) {
            String iri= itr.next();
            String type= fromNameds.get( iri );
            from += type + " " + iri + "\n";
        }

        return from;
    }

    protected String getSelect()
    {
        String select= getSelectClause();
        // This null passes straight out of toString, so callers must check for it.
        if( StrUtil.isNullOrEmpty( select ) ) {
            return null;
        }

        return getPrefix() + select + getFrom() + getWhere() + getOrderBy() + getLimit() + getOffset();
    }

    protected String getAsk()
    {
        // toString only calls this for ASK, so the guard matters only for subclass or direct
        // calls.
        if( this.type!=SparqlQuery.Types.ASK ) {
            return null;
        }

        // getWhere(false) produces a bare "{" block, since ASK takes no WHERE keyword.
        return getPrefix() + "ASK " + getFrom() + getWhere( false );
    }    

    protected String getInsert()
    {
		// With WITH, updates form a template matched against the WHERE block. Without it, where
		// and optional patterns are not rendered at all.
		if( hasWith ) {
        	return getPrefix() + getFrom() + getInsertClause() + "\n" + getWhere();
		}

        return getPrefix() + getFrom() + getInsertData();
    }    

    protected String getDelete()
    {
        return getPrefix() + getFrom() + "DELETE {"+ delete +"}\n" + getWhere();
    }    

    protected String getUpdate()
    {
        // Deletes and inserts in one request, both driven by the same WHERE block.
        return getPrefix() + getFrom() + "DELETE {"+ delete +"}\n" + getInsertClause() + "\n" + getWhere();
    }

    //------------------------------------------------------------------------//
    // Internal
    //------------------------------------------------------------------------//

    protected String getSelectClause()
    {
		if( countSelect != null ) {
			// The select list is ignored and the count is bound to ?countRows. getOrderBy,
			// getLimit and getOffset return "" for count queries.
			return "SELECT (COUNT(" + countSelect + ") AS ?countRows)\n";
		}

        // Always DISTINCT, so duplicate solution rows collapse.
        return StrUtil.listToString( "SELECT DISTINCT ", select, "\n", " " );
    }

    protected String getOrderBy()
    {
        // A count returns one row, so ordering and paging are dropped.
        if( !StrUtil.isNullOrEmpty( countSelect ) ) {
			return "";
		}

		if( orderBy.size() > 0 ) {
			return StrUtil.listToString( "ORDER BY ", orderBy, "\n", " " );
		}

		return "";
	}

    protected String getLimit()
    {
        if( !StrUtil.isNullOrEmpty( countSelect ) ) {
			return "";
		}

		if( limit >= 0 ) {
			return "LIMIT " + limit + "\n";
		}

		return "";
	}

    protected String getOffset()
    {
        if( !StrUtil.isNullOrEmpty( countSelect ) ) {
			return "";
		}

		if( offset >= 0 ) {
			return "OFFSET " + offset + "\n";
		}

		return "";
	}

    protected String getWhere()
    {
        return getWhere( true );
    }

    protected String getWhere( boolean useWhere )
    {
        // The opener is passed as the prefix of the whereFilter listing, so its output depends on
        // how StrUtil.listToString handles that list.
        String prefix= ( useWhere? "WHERE {\n": "{\n" );
        String str= "";

		if( optional.size() > 0 || optionalFilter.size() > 0 ) {	//--- true ---
        	if( ! isUnion ) {	// AND 結合 "{}{}"
            	// Filtered patterns come before plain ones.
            	str += StrUtil.listToString( prefix, whereFilter, "" );
            	str += StrUtil.listToString( "", where, "" );

            	str += StrUtil.listToString( "OPTIONAL {\n", optionalFilter, "\n" );
            	str += StrUtil.listToString( "", optional, "\n}" );
        	}
        	else {	// "{}{}" の代わりに "{} UNION {}" とする
            	// Example: whereFilter [A., B.] gives "WHERE {\n{A.} UNION\n{B.}\n", after which
            	// the plain where patterns follow outside the union.
            	str += prefix + StrUtil.listToString( "{", whereFilter, "}\n", "} UNION\n{" );
            	str += StrUtil.listToString( "", where, "" );

            	// The optional group applies the same union wrapping to optionalFilter only.
            	str += "\nOPTIONAL {\n" + StrUtil.listToString( "{", optionalFilter, "}\n", "} UNION\n{" );
            	str += StrUtil.listToString( "", optional, "\n}" );
        	}
        }
		else {	//--- false ---
        	if( ! isUnion ) {
            	str += StrUtil.listToString( prefix, whereFilter, "\n" );
            	str += StrUtil.listToString( "", where, "" );
        	}
        	else {	// "{}{}" の代わりに "{} UNION {}" とする
            	str += prefix + StrUtil.listToString( "{", whereFilter, "}\n", "} UNION\n{" );
            	str += StrUtil.listToString( "", where, "" );
        	}
		}

        // Closes the group opened by prefix.
        str += "\n}\n";

        return str;
    }

    public void unionAll( boolean onOff )
    {
        isUnion= onOff;
    }

    protected String getInsertClause()
    {
        return StrUtil.listToString( "INSERT {\n", updates, "\n}" );
    }

    protected String getInsertData()
    {
        return StrUtil.listToString( "INSERT DATA {\n", updates, "\n}" );
    }

    //------------------------------------------------------------------------//
    // Internal
    //------------------------------------------------------------------------//

	private String markLiteral( String org )
	{
		// Anything not a variable, URI or quoted literal is treated as a plain value. Example:
		// "Bob" becomes "\"Bob\"".
		if( !isVariable( org ) && !isURI( org ) && !isLiteral( org ) ) {	// TODO	include "#"
			return new StringBuilder().append( '\"' ).append( escapeLiteral( org ) ).append( '\"' ).toString();
		}

		return org;
	}

	private static String escapeLiteral( String org )
	{
		// Backslash-escapes quotes, backslash and control characters. Example: say "hi" becomes
		// say \"hi\".
		StringBuilder sb= new StringBuilder( org.length() );
		for( int i= 0; i < org.length(); i++ ) {
			char c= org.charAt( i );
			switch( c ) {
			  case '\\': sb.append( "\\\\" ); break;
			  case '\"': sb.append( "\\\"" ); break;
			  case '\'': sb.append( "\\'" ); break;
			  case '\n': sb.append( "\\n" ); break;
			  case '\r': sb.append( "\\r" ); break;
			  case '\t': sb.append( "\\t" ); break;
			  case '\b': sb.append( "\\b" ); break;
			  case '\f': sb.append( "\\f" ); break;
			  default: sb.append( c ); break;
			}
		}
		return sb.toString();
	}
}
