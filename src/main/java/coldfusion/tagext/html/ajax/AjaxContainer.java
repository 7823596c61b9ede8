package coldfusion.tagext.html.ajax;

/**
 * A tag whose body can be loaded and replaced by the ajax client.
 */
public interface AjaxContainer {

    /** The id of the element that holds the body. */
    String getBodyId();
}
