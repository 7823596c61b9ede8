package coldfusion.tagext.html.ajax;

/**
 * A tag that needs scripts and stylesheets on the page.
 */
public interface AjaxImport {

    /** Imports, through the assembler, what the tag needs. */
    void generateImports(String tagName, HtmlAssembler htmlAssembler);
}
