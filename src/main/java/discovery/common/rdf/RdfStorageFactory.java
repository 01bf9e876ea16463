/*
 * Builds every storage as a Jena SDB store, passing the config path through unopened.
 */
package discovery.common.rdf;

public class RdfStorageFactory {
    public RdfStorage create(String config) { 
        return new RdfStorageJenaSDB(config);
    }
}
