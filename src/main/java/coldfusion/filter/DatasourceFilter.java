package coldfusion.filter;

/**
 * Releases the datasources a request used: remote calls open none here, so it hands on.
 */
public class DatasourceFilter extends FusionFilter {

    public DatasourceFilter(FusionFilter next) {
        super(next);
    }
}
