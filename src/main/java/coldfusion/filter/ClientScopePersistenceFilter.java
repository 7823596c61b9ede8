package coldfusion.filter;

/**
 * Keeps the client scope between requests: this server keeps no client variables, so it hands on.
 */
public class ClientScopePersistenceFilter extends FusionFilter {

    public ClientScopePersistenceFilter(FusionFilter next) {
        super(next);
    }
}
