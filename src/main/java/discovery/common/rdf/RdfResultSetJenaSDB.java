/*
 * Wraps a Jena query ResultSet as an RdfResultSet. nextRow advances the underlying cursor and
 * caches the current solution, and both value lookups read from that cached row. Literals come
 * back as their lexical string and resources as their URI.
 */
package discovery.common.rdf;

import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.query.ResultSetFormatter;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.List;

public class RdfResultSetJenaSDB implements RdfResultSet {

	public RdfResultSetJenaSDB(ResultSet results) {
		body = results;
	}

	@Override
	public int rowCount() {
		// Jena's row number counts rows consumed so far, so it grows with each nextRow call rather
		// than giving a total up front.
		return body.getRowNumber();
	}

	@Override
	public int colCount() {
		return body.getResultVars().size();
	}

	@Override
	public boolean nextRow() {
		boolean hasNext = body.hasNext();
		if (hasNext)
			row = body.next();
		return hasNext;
	}

	/**
	 * Stays null until the first successful nextRow, so value returns null before iteration
	 * starts; after the cursor runs out, it keeps the last row.
	 */
	QuerySolution row = null;

	@Override
	public String[] columns() {
		List<String> vars = body.getResultVars();
		String[] cols = new String[vars.size()];
		vars.toArray(cols);
		return cols;
	}

	@Override
	public String value(String name) {
		if (row == null)
			return null;

		RDFNode node = row.get(name);
		if (node == null)
			return null;

		if (node.isLiteral()) {
			return node.asLiteral().getString();
		} else if (node.isResource()) {
			// A blank node is also a resource, and its getURI gives null here.
			return node.asResource().getURI();
		} else {
			return node.toString();
		}
	}

	@Override
	public String value(int pos) {
		String name = body.getResultVars().get(pos);
		return value(name);
	}

	protected ResultSet body;

	@Override
	public Object body() {
		return body;
	}

	@Override
	public String formatXML() {

		return ResultSetFormatter.asXMLString(body);
	}

}
