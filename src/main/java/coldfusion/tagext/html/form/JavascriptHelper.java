/*
 * Generates the client-side JavaScript that a form tag emits for validation, input masks and
 * active content. The FormTag constructor first writes the script library imports to the page when
 * the form's context still asks for them. It then builds one _CF_check function in the instance
 * buffer by walking the form's child tree and emitting one check per validation type of each
 * field; getJSString returns that buffer. Static helpers build a single field's onBlur check,
 * resolve the base script URL and wrap content in a CF_RunContent call. Type names reach the
 * switch cases by their position in the shared validationTypes list, so the list order must match
 * the integer constants.
 */
package coldfusion.tagext.html.form;

import coldfusion.filter.FusionContext;
import coldfusion.runtime.Array;
import coldfusion.runtime.RuntimeServiceImpl;
import coldfusion.security.JSEncodeUtils;
import coldfusion.server.ServiceFactory;
import coldfusion.tagext.html.ajax.AjaxImportTag;
import coldfusion.tagext.html.ajax.HtmlAssembler;
import coldfusion.tagext.validation.CFNumberValidator;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

/**
 * Each FormTag-built instance holds one finished script block; the static methods use no instance
 * state.
 */
public class JavascriptHelper {

    /**
     * Filled only by the FormTag constructor, so an instance made with the no-argument constructor
     * returns an empty string from getJSString.
     */
    private StringBuffer jsString = new StringBuffer();
    
    /**
     * lvalues used to reference the array legal types for cfform validation
     */
	private final static int BOOLEAN = 0;
	private final static int CREDITCARD = 1;
	private final static int DATE = 2;
	private final static int EMAIL = 3;
	private final static int EURODATE = 4;
	private final static int FLOAT = 5;
	private final static int GUID = 6;
	private final static int INTEGER = 7;
	private final static int NOBLANKS = 8;
	private final static int NUMERIC = 9;
	private final static int RANGE = 10;
	private final static int REGEX = 11;
	private final static int REQUIRED = 12;
	private final static int SOCIAL_SECURITY_NUMBER = 13;
	/**
	 * SSN and SOCIAL_SECURITY_NUMBER are separate entries but share one case in both switches, as
	 * do DATE/USDATE, FLOAT/NUMERIC and REGEX/REGULAR_EXPRESSION.
	 */
	private final static int SSN = 14;
	private final static int TELEPHONE = 15;
	private final static int TIME = 16;
	private final static int URL = 17;
	private final static int UUID = 18;
	private final static int ZIPCODE = 19;
	private final static int REGULAR_EXPRESSION = 20;
	private final static int MAXLENGTH = 21;
	private final static int USDATE = 22;
	private final static int SUBMITONCE = 23;
    
    /**
     * array to contain the validation type options. The lvalues identified above
     * are how to access them
     */
    public final static ArrayList validationTypes;
    
    static {
        // The capacity of 24 equals the number of constants. The adds run in ascending index
        // order, so each name lands at its own constant's index; an add with an index above the
        // current size would throw.
        validationTypes = new ArrayList(24);
        validationTypes.add(BOOLEAN, "BOOLEAN");
        validationTypes.add(CREDITCARD, "CREDITCARD");
        validationTypes.add(DATE, "DATE");
        validationTypes.add(EMAIL, "EMAIL");
        validationTypes.add(EURODATE, "EURODATE");
        validationTypes.add(FLOAT, "FLOAT");
        validationTypes.add(GUID, "GUID");
        validationTypes.add(INTEGER, "INTEGER");
        validationTypes.add(NOBLANKS, "NOBLANKS");
        validationTypes.add(NUMERIC, "NUMERIC");
        validationTypes.add(RANGE, "RANGE");
        validationTypes.add(REGEX, "REGEX");
        validationTypes.add(REQUIRED, "REQUIRED");
        validationTypes.add(SOCIAL_SECURITY_NUMBER, "SOCIAL_SECURITY_NUMBER");
        validationTypes.add(SSN, "SSN");
        validationTypes.add(TELEPHONE, "TELEPHONE");
        validationTypes.add(TIME, "TIME");
        validationTypes.add(URL, "URL");
        validationTypes.add(UUID, "UUID");
        validationTypes.add(ZIPCODE, "ZIPCODE");
        validationTypes.add(REGULAR_EXPRESSION, "REGULAR_EXPRESSION");
        validationTypes.add(MAXLENGTH, "MAXLENGTH");
        validationTypes.add(USDATE, "USDATE");
        validationTypes.add(SUBMITONCE, "SUBMITONCE");
    }

    /* constructor not meant to be called */
    public JavascriptHelper(){}

    /**
     * Generates the client-side javascript to handle the form validation.
     * The js files cfform.js and masks.js are imported here when needed.
     */
    public JavascriptHelper(FormTag thisForm) {
                    
        // import the javascript libraries for the form tag.
        if(thisForm.fsncntx.includeJavascriptLib)
		      includeJSFiles(thisForm);

        // The whole function goes into one script element wrapped in an HTML comment, and the
        // validation lines are spliced into its middle.
        jsString.append("<script type=\"text/javascript\">\n");

        jsString.append("<!--\n");
        // With submitOnce, the page-level status entry for this form, keyed by its JS-escaped
        // name, starts as null when the script loads.
        if(thisForm.submitOnce)
            jsString.append("    _CF_submit_status[\"").append(JSEncodeUtils.escapeForJSString(thisForm.name)).append("\"]=null;\n");
        // The function is assigned to a global named from nameForFunction and gets the form
        // element as _CF_this.
        jsString.append("    _CF_check").append(thisForm.nameForFunction).append(" = function(_CF_this)\n");
        jsString.append("    {\n");
        if(thisForm.submitOnce) {
            jsString.append("        //return false if form submit button has already been pressed once\n");
            // A second submit while the status is "submitting" returns false at once, before any
            // validation runs.
            jsString.append("        if( _CF_submit_status[_CF_this.name] == \"submitting\" ) return false;\n");
        }

        jsString.append("        //reset on submit\n");
        // The status is set before validating; the error branch below puts it back to null, so the
        // user can submit again after fixing the fields.
        if(thisForm.submitOnce)
            jsString.append("        _CF_submit_status[_CF_this.name] = \"submitting\";\n");
        // These globals are reset on every call so errors from an earlier submit don't carry over;
        // the generated checks and onError calls fill them again.
        jsString.append("        _CF_error_exists = false;\n");
        jsString.append("        _CF_error_messages = new Array();\n");
        jsString.append("        _CF_error_fields = new Object();\n");
        jsString.append("        _CF_FirstErrorField = null;\n\n");

        // Appends all field checks at eight-space indentation, after the resets and before the
        // error display.
        generateJSValidation(jsString, thisForm);

        jsString.append("\n");

        jsString.append("        //display error messages and return success\n");
        jsString.append("        if( _CF_error_exists )\n");
        jsString.append("        {\n");
        jsString.append("            if( _CF_error_messages.length > 0 )\n");
        jsString.append("            {\n");
        jsString.append("                // show alert() message\n");
        jsString.append("                _CF_onErrorAlert(_CF_error_messages);\n");
        jsString.append("                // set focus to first form error, if the field supports js focus().\n");
        // Focus moves only when the first failing field's type is "text".
        jsString.append("                if( _CF_this[_CF_FirstErrorField].type == \"text\" )\n");
        jsString.append("                { _CF_this[_CF_FirstErrorField].focus(); }\n\n");
        if(thisForm.submitOnce)
            jsString.append("                _CF_submit_status[_CF_this.name] = null;\n");
        jsString.append("            }\n");
        jsString.append("            return false;\n");
        jsString.append("        }else {\n");

        // The onSubmit text is inserted as is and runs only when no error was found, just before
        // the function returns true.
        if(thisForm.onSubmit != null)
        {
            jsString.append("            // run userdefined onSubmit javascript. \n");
            jsString.append("            ").append(thisForm.onSubmit).append("\n");
        }
        jsString.append("            return true;\n");
        jsString.append("        }\n");

        jsString.append("    }\n");
        jsString.append("//-->\n");
        jsString.append("</script>\n");
    }
    

    /**
     * Generates scriptlet and writes out to response buffer which
     * automatically imports the javascript files for the form tag.
     */
    protected void includeJSFiles(FormTag thisForm)
	{
	   // Removes one trailing slash, e.g. "/scripts/" becomes "/scripts", before the value is
	   // handed to importJS along with "/cfform.js".
	   if (thisForm.scriptSrc != null && thisForm.scriptSrc.endsWith("/")) {
	    	// remove trailing slash
	    	thisForm.scriptSrc = thisForm.scriptSrc.substring(0, thisForm.scriptSrc.length()-1);
	   }
	   
	   // The assembler comes from the form's page context, and its collected head content is
	   // written to that page's output below.
	   HtmlAssembler htmlAssembler = HtmlAssembler.getInstance(thisForm.pgcontxt, false);
	   
	   // Only the top page imports cfform.js and masks.js directly; other pages get a check-import
	   // function for CFFORM instead.
	   if(htmlAssembler.isTopPage()) {
		   // use the assembler's script source unless the form set its own
		   String scriptSrc = thisForm.scriptSrc; 
		   
		   // When the form set no script source of its own but the assembler has one, null is
		   // passed so the form's value is not used.
		   if((!thisForm.isScriptSrcSet) && (htmlAssembler.isScriptSrcSet())) {
		       scriptSrc = null;			   
		   }
		   
		   htmlAssembler.importJS("/cfform.js", scriptSrc, false);
		   htmlAssembler.importJS("/masks.js", scriptSrc, false);
	   } else {
		   AjaxImportTag.generateCheckImportFn("CFFORM", htmlAssembler);
	   }
		   
	   // The head is written even on the check-import branch, so whatever the assembler collected
	   // reaches the output.
	   htmlAssembler.writeHead(thisForm.pgcontxt.getOut());
	   // Clearing the flag makes a later FormTag constructor that shares this fsncntx skip the
	   // import.
	   thisForm.fsncntx.includeJavascriptLib = false;
	}

	
    /**
     * Returns a String containing the JS string representation.
     */
    public String getJSString() {
        // Builds a new String from the buffer each time; the buffer itself is not cleared.
        return jsString.toString();
    }

    /**
     * Generates the javascript mask handling for the masked fields below
     * the given form tag or form parent.
     */
    protected String generateJSMasks(Object thisForm) {
        // The wrapper is kept apart from the body so the script tags can be left out when no field
        // has a mask.
        StringBuffer fullString = new StringBuffer();
        StringBuffer jsString = new StringBuffer();
        generateJSMasks(jsString, thisForm);
        // With no masked fields this returns an empty string, not an empty script block.
        if(jsString.length() > 0)
        {
            fullString.append("<script type=\"text/javascript\">\n");
            fullString.append("<!--\n");
            fullString.append(jsString.toString());
            fullString.append("//-->\n");
            fullString.append("</script>\n\n");
        }
        return fullString.toString();
    }

    /** Recursive method utilized by the generateJSMasks above. */
    private void generateJSMasks(StringBuffer jsString, Object thisForm) {

        // A FormTag is tested before FormField and is walked as a FormParent, so the recursion
        // descends through its children in getChildren order.
        if( thisForm instanceof FormTag ) {
            for(int i=0;i< ((FormParent)thisForm).getChildren().size();i++ )
                generateJSMasks(jsString, ((FormParent)thisForm).getChildren().get(i));
        }else if( thisForm instanceof FormField ) {
            // Only InputTagData fields can carry a mask; other form fields add nothing.
            if(thisForm instanceof coldfusion.tagext.html.form.InputTagData)
            {
                if(((InputTagData)thisForm).mask != null)
                {
                    // For field "phone" with mask "999-9999" in form "f", this emits phoneMask =
                    // new Mask('999-9999'); and then
                    // phoneMask.attach(document.all['f']['phone']);. The name and mask go in
                    // unescaped.
                    jsString.append(((InputTagData)thisForm).name).append("Mask = new Mask('").append(((InputTagData)thisForm).mask).append("');\n");
                    // get the form parent
                    jsString.append(((InputTagData)thisForm).name).append("Mask.attach(document.all['").append(((InputTagData)thisForm)._parentFormTag.name).append("']['").append(((InputTagData)thisForm).name).append("']);\n");
                 }
             }
        }else if( thisForm instanceof FormParent ) {
            // Any other FormParent, such as a grouping tag, is walked the same way, so nested
            // fields are reached at any depth.
            for(int i=0;i< ((FormParent)thisForm).getChildren().size();i++ )
                generateJSMasks(jsString, ((FormParent)thisForm).getChildren().get(i));
        }
    }


    /**
     * Generate the validation javascript for element fields and parents. This
     * is recursively called and works off of tag.getChildren().
     */
	private void generateJSValidation(StringBuffer jsString, Object thisForm) {

		// The base indentation of eight spaces grows by four inside the required-value wrapper and
		// is reset before the wrapper closes.
		String pad = "        ";

		if (thisForm instanceof FormField) {

			FormField item = (FormField) thisForm;
			ArrayList validateTypes;
			// The name and message are escaped once for use inside JS string literals; the onError
			// and onValidate function names are inserted unescaped.
			String jsName = JSEncodeUtils.escapeForJSString(item.getName());
			String jsMessage = JSEncodeUtils.escapeForJSString(item.getMessage());

			// The list of validate types drives the per-type loop below.
			validateTypes = item.getValidate();

			// form element check for required, and other validation applied
			// to the element group
			if (item instanceof FormField
					&& item.getValidateAt_onSubmit()
					&& item.getRequired()
					&& (((validateTypes != null && validateTypes.size() > 0))
							|| item.getOnValidate() != null)
					&& ((validateTypes.indexOf("NOBLANKS") != -1 && validateTypes
							.size() > 1) || (validateTypes
							.indexOf("NOBLANKS") == -1))) {
				// Reached for a required, submit-time field with real checks. Validate ["EMAIL"]
				// takes this path; ["NOBLANKS"] alone does not. It opens an if(_CF_hasValue(...)){
				// so the type checks run only on a field that has a value. The closing block
				// further down re-tests the identical condition, so both must change together or
				// the generated braces will not match.
				jsString.append(pad).append("//form element ").append(jsName).append(" required check").append("\n");
				// The third argument is true only when NOBLANKS is among the field's types; here
				// the type is upper-cased before escaping.
				if (validateTypes != null
						&& validateTypes.indexOf("NOBLANKS") != -1) {
					jsString.append(pad).append("if( _CF_hasValue(_CF_this['").append(jsName).append("'], \"")
					.append(JSEncodeUtils.escapeForJSString(item.getType().toUpperCase())).append("\", true ) )\n");
				} else {
					jsString.append(pad).append("if( _CF_hasValue(_CF_this['").append(jsName).append("'], \"")
					.append(JSEncodeUtils.escapeForJSString(item.getType().toUpperCase())).append("\", false ) )\n");
				}
				jsString.append(pad).append("{\n");
				// Nests the following checks one level inside the opened block.
				pad += "    ";
			} 

			// cfnumbervalidator's strictNumberValidation setting.
			boolean strictNumberValidation = CFNumberValidator.getStrictNumberValidation();
				
			//form element fields validation check(s) for each validate type,
			// excluding  NOBLANKS and REQUIRED checks
			for (int i = 0; i < validateTypes.size(); i++) {
				
				// The field's required flag is emitted as the second argument of each check call.
				boolean required = item.getRequired();
				
                String thisType = (String)validateTypes.get(i);
				
                // Nothing is emitted for a type unless the field validates at submit.
                if(item.getValidateAt_onSubmit() && thisType != null)
				{				    
                    // Upper-cases the name and skips names not in validationTypes, plus
                    // SUBMITONCE, NOBLANKS and REQUIRED, which are handled elsewhere. E.g. "email"
                    // maps to index 3, EMAIL; "foo" is skipped.
                    if (!(thisType == null || validationTypes.indexOf(thisType
                            .toUpperCase()) == -1
                            || thisType.toUpperCase().equals("SUBMITONCE") || thisType
                            .toUpperCase().equals("NOBLANKS") || thisType
                            .toUpperCase().equals("REQUIRED"))) {

                        jsString.append(pad).append("//form element ")
                                .append(jsName).append(" '")
                                .append(thisType.toUpperCase())
                                .append("' validation checks").append("\n");

                        // The position in validationTypes selects the case; each case emits only
                        // an if line, and the shared error block after the switch becomes its
                        // body.
                        switch (validationTypes.indexOf(thisType.toUpperCase())) {

                        case BOOLEAN:
                                jsString.append(pad).append("if (!_CF_checkBoolean(_CF_this['").append(jsName).append("'].value, ").append(required).append("))\n");
                                break;

                        case CREDITCARD:
                                jsString.append(pad).append("if (!_CF_checkcreditcard(_CF_this['").append(jsName).append("'].value, ").append(required).append("))\n");
                                break;

                        case DATE:
					    // USDATE uses the same _CF_checkdate call as DATE.
					    case USDATE:
                                jsString.append(pad).append(
                                                "if (!_CF_checkdate(_CF_this['").append(jsName).append(
                                                "'].value, ").append(required).append("))\n");
                                break;

                        case EMAIL:
                                jsString.append(pad).append(
                                                "if (!_CF_checkEmail(_CF_this['").append(jsName).append(
                                                "'].value, ").append(required).append("))\n");
                                break;

                        case EURODATE:
                                jsString.append(pad).append(
                                        "if (!_CF_checkeurodate(_CF_this['").append(jsName).append(
                                        "'].value, ").append(required).append("))\n");
                                break;

                        case FLOAT:
					    // FLOAT and NUMERIC both call _CF_checknumber and pass the
					    // strictNumberValidation setting read from CFNumberValidator as a third
					    // argument.
					    case NUMERIC:
                                jsString.append(pad).append(
                                                "if (!_CF_checknumber(_CF_this['").append(jsName).append("'].value, ").append(required).append(",").append(strictNumberValidation).append("))\n");
                                break;

                        case GUID:
                                jsString.append(pad).append("if (!_CF_checkGUID(_CF_this['").append(jsName).append("'].value, ").append(required).append("))\n");
                                break;

                        case INTEGER:
                                // INTEGER also passes the strict setting here, while getOnBlur's
                                // INTEGER check omits it.
                                jsString.append(pad).append("if (!_CF_checkinteger(_CF_this['").append(jsName).append("'].value, ").append(required).append(",").append(strictNumberValidation).append("))\n");
                                break;

                        // Unlike the negated calls, this condition is true when the value is too
                        // long, so the error block runs for any value longer than getMaxLength().
                        case MAXLENGTH:
					    /* short circuit that checks for valid max length */
                                jsString.append(pad).append("if( _CF_this['").append(jsName).append("'].value.length > ").append(item.getMaxLength()).append(" )\n");
                                break;

                        case REGULAR_EXPRESSION:
					    case REGEX:
                                // The pattern goes between slashes as a JS regex literal, with no
                                // escaping.
                                jsString.append(pad).append("if (!_CF_checkregex(_CF_this['").append(jsName).append("'].value, /").append(item.getPattern()).append("/, ").append(required).append("))\n");
                                break;

                        // An absent bound becomes the literal null; with min 1 and no max the call
                        // is _CF_checkrange(_CF_this['age'].value, 1,null, required).
                        case RANGE:
                                // the client side range validator takes
                                // a min,max range; an omitted bound is
                                // passed as null.
                                String min = item.getMin() == null ? "null"
                                                : String.valueOf(item.getMin().toString());
                                String max = item.getMax() == null ? "null"
                                                : String.valueOf(item.getMax().toString());
                                jsString.append(pad).append(
                                                "if  (!_CF_checkrange(_CF_this['").append(jsName).append(
                                                "'].value, ").append(min).append(",").append(max).append(", ").append(required).append("))\n");
                                break;

                        // Both SSN spellings call _CF_checkssn.
                        case SSN:
					    case SOCIAL_SECURITY_NUMBER:
                                jsString.append(pad).append(
                                                "if (!_CF_checkssn(_CF_this['").append(jsName).append(
                                                "'].value, ").append(required).append("))\n");
                                break;

                        case TELEPHONE:
                                jsString.append(pad).append(
                                                "if (!_CF_checkphone(_CF_this['").append(jsName).append("'].value, ").append(required).append("))\n");
                                break;

                        case TIME:
                                jsString.append(pad).append(
                                                "if (!_CF_checktime(_CF_this['").append(jsName).append(
                                                "'].value, ").append(required).append("))\n");
                                break;

                        case URL:
                                jsString.append(pad).append(
                                                "if (!_CF_checkURL(_CF_this['").append(jsName).append(
                                                "'].value, ").append(required).append("))\n");
                                break;

                        case UUID:
                                jsString.append(pad).append(
                                                "if (!_CF_checkUUID(_CF_this['").append(jsName).append(
                                                "'].value, ").append(required).append("))\n");
                                break;

                        case ZIPCODE:
                                jsString.append(pad).append(
                                                "if (!_CF_checkzip(_CF_this['").append(jsName).append("'].value, ").append(required).append("))\n");
                                break;
                        }

                        // run the validation error method for each of the checks
                        jsString.append(pad).append("{\n");
                        // Every failed check calls the field's onError function with the form,
                        // field name, current value and message, then flags that an error exists.
                        jsString.append(pad).append("    ").append(item.getOnError()).append("(_CF_this, \"").append(jsName).append("\", _CF_this['").append(jsName).append("'].value, \"").append(jsMessage).append("\");\n");
                        jsString.append(pad).append("    _CF_error_exists = true;\n");
                        jsString.append(pad).append("}\n\n");
                        }
                    }
                }

            // form element validate onvalidate="js function"
            if (item.getOnValidate() != null) {
                // Runs whenever an onValidate function is set, even if no validate types apply;
                // inside a required wrapper it runs only on a field that has a value.
                jsString.append(pad).append("//form element ").append(jsName).append("  custom validation check").append("\n");
                // The custom function gets the form, the field element and its value, and a false
                // result counts as a failure.
                jsString.append(pad).append("if (!").append(item.getOnValidate()).append("(_CF_this, _CF_this['").append(jsName).append("'], _CF_this['").append(jsName).append("'].value))\n");
                jsString.append(pad).append("{\n");
                jsString.append(pad).append("    ").append(item.getOnError()).append("(_CF_this, \"").append(jsName).append("\", _CF_this['").append(jsName).append("'].value, \"").append(jsMessage).append("\");\n");
                jsString.append(pad).append("    _CF_error_exists = true;\n");
                jsString.append(pad).append("}\n\n");
            }

            // Back to the base indentation so the closing else lines up with the opening if of the
            // wrapper.
            pad = "        ";

			// form element check for required, and other validation applied to
			// the element group
			if (item instanceof FormField
					&& item.getValidateAt_onSubmit()
					&& item.getRequired()
					&& (((validateTypes != null && validateTypes.size() > 0))
							|| item.getOnValidate() != null)
					&& ((validateTypes.indexOf("NOBLANKS") != -1 && validateTypes
							.size() > 1) || (validateTypes
							.indexOf("NOBLANKS") == -1))) {
				// This else belongs to the _CF_hasValue wrapper, so a required field with no value
				// reports its error once here instead of running its type checks.
				jsString.append(pad).append("}else {\n");
				jsString.append(pad).append("    ").append(item.getOnError()).
				append("(_CF_this, \"").append(jsName).
				append("\", _CF_this['").append(jsName).
				append("'].value, \"").append(jsMessage).append("\");\n");
				jsString.append(pad).append("    _CF_error_exists = true;\n");
				jsString.append(pad).append("}\n\n");
			}
			
			// element fields with just a required check
			else if (item instanceof FormField && item.getValidateAt_onSubmit()
					&& item.getRequired()) {
				// Covers required submit-time fields with no other checks, e.g. validate
				// ["NOBLANKS"] alone or no types. The negated _CF_hasValue reports an error
				// directly, and the type is passed without upper-casing.
				jsString.append(pad).append("//form element ").append(jsName).append(" required check").append("\n");

				if (validateTypes != null
						&& validateTypes.indexOf("NOBLANKS") != -1) {
					jsString.append(pad).append("if( !_CF_hasValue(_CF_this['").append(jsName).append("'], \"")
					.append(JSEncodeUtils.escapeForJSString(item.getType())).append("\", true ) )\n");
				} else {
					jsString.append(pad).append("if( !_CF_hasValue(_CF_this['").append(jsName).append("'], \"")
					.append(JSEncodeUtils.escapeForJSString(item.getType())).append("\", false ) )\n");
				}
				jsString.append(pad).append("{\n");
				jsString.append(pad).append("    ").append(item.getOnError()).append("(_CF_this, \"").append(jsName).append("\", _CF_this['").append(jsName).append("'].value, \"").append(jsMessage).append("\");\n");
				jsString.append(pad).append("    _CF_error_exists = true;\n");
				jsString.append(pad).append("}\n\n");
			}

		} else if (thisForm instanceof FormParent) {
			// Parents recurse into each child in getChildren order, so checks appear in that order
			// in the generated function.
			for (int i = 0; i < ((FormParent) thisForm).getChildren().size(); i++)
				generateJSValidation(jsString, ((FormParent) thisForm)
						.getChildren().get(i));
		}

	}

    /**
     * Generates the onBlur validation code for a form field.
     * The parameters reflect all validation types.
     */
    protected static String getOnBlur(FormChildTag obj, Array types, String message,
			String pattern, String min, String max, String maxlength, boolean required) {

        // The result is a single if(...) statement that alerts the message; it is empty when there
        // is nothing to check.
        StringBuffer sb = new StringBuffer();

        // take out any SUBMITONCE
        types.remove("SUBMITONCE");
        
        // The Array passed in is changed in place when SUBMITONCE is taken out of it, so the
        // caller's list loses that entry too.
        if(types.size() > 0 || obj.required)
        {
            sb.append("if( ");
            
            if(obj.required)  {
                // The required test comes first and is joined to the type checks with &&. E.g. a
                // required text field with types ["EMAIL"] yields !_CF_hasValue(this, 'TEXT',
                // false) && !_CF_checkEmail(this.value, true).
                sb.append("!_CF_hasValue(this, '").append(JSEncodeUtils.escapeForJSString(obj.getType().toUpperCase())).append("', ").append(types.indexOf("NOBLANKS") != -1 ? "true" : "false").append(")");
                if(types.size() > 0)
                    sb.append(" && ");
            }
                
		    // Each recognised type adds one negated check; success marks whether something was
		    // appended, so that a separator can follow it.
		    for (int i = 0; i < types.size(); i++) {
				boolean success = true;

				// Names are upper-cased before lookup, so "email" and "EMAIL" choose the same
				// case.
				switch (validationTypes.indexOf(((String) types.get(i))
						.toUpperCase())) {
				case BOOLEAN: 
					sb.append("!_CF_checkBoolean(this.value, ").append(required).append(")");
					break;
				case CREDITCARD: 
					sb.append("!_CF_checkcreditcard(this.value, ").append(required).append(")");
					break;
					
				case DATE: // fall through
				case USDATE:
                    sb.append("!_CF_checkdate(this.value, ").append(required).append(")");
					break;
					
				case EMAIL: 
					sb.append("!_CF_checkEmail(this.value, ").append(required).append(")");
					break;
					
				case EURODATE: 
					sb.append("!_CF_checkeurodate(this.value, ").append(required).append(")");
					break;
					
				// This INTEGER check passes no strict-number argument.
				case INTEGER: 
					sb.append("!_CF_checkinteger(this.value, ").append(required).append(")");
					break;
					
				case FLOAT: // fall through
				case NUMERIC:
					sb.append("!_CF_checknumber(this.value, ").append(required).append(")");
					break;
					
				// If no NOBLANKS type has been specified and the input field
				// is required, checking for all blanks can be short-circuited.
				case NOBLANKS: 
					// NOBLANKS adds the constant true as its term, which makes any OR chain
					// containing it true.
					sb.append(" true ");
					break;
					
				case SOCIAL_SECURITY_NUMBER: // fall through
				case SSN:
					sb.append("!_CF_checkssn(this.value, ").append(required).append(")");
					break;
					
				case TELEPHONE: 
					sb.append("!_CF_checkphone(this.value, ").append(required).append(")");
					break;
					
				case TIME: 
					sb.append("!_CF_checktime(this.value, ").append(required).append(")");
					break;
					
				case URL: 
					sb.append("!_CF_checkURL(this.value, ").append(required).append(")");
					break;
					
				case UUID: 
					sb.append("!_CF_checkUUID(this.value, ").append(required).append(")");
					break;
					
				case ZIPCODE: 
					sb.append("!_CF_checkzip(this.value, ").append(required).append(")");
					break;
					
				case RANGE:
					// A RANGE with neither bound adds nothing and clears success, so no separator
					// follows it.
					if(min==null && max==null)
                    {
                        success=false;
                        break;
                    }

					// min and max are appended as given; a null one is written by StringBuffer as
					// the text null, e.g. _CF_checkrange(this.value,5,null, false).
					sb.append("!_CF_checkrange(this.value,").append(min).append(",").append(max).append(", ").append(required).append(")");
					break;
					
				case REGULAR_EXPRESSION: // fall through
				case REGEX:
					// A REGEX type without a pattern is skipped like an unbounded RANGE.
					if(pattern != null)
						sb.append("!_CF_checkregex(this.value,").append("/").append(pattern).append("/, ").append(required).append(")");
					else
						success = false;
					break;
					
				case MAXLENGTH:
					/* short circuit that checks for valid max length */
					sb.append( "( this.value.length > ").append( maxlength).append(")" );
					break;
					
				// Unknown names add nothing and no separator.
				default: 
					success = false;
				}

				// if the error alert only has 1 valid value, ignore the OR junction.
				if (success && i < types.size() - 1)
                    sb.append(" || ");

			}
			// If the last type added nothing, the term before it left a trailing " || ". With
			// types [EMAIL, RANGE] and no bounds, "...checkEmail(...) || " is cut back by four
			// characters.
			if (sb.toString().endsWith(" || ")) sb.setLength(sb.length() - 4); // a check left out last
			// The message is escaped for the single-quoted literal and passed to _CF_onErrorAlert
			// as a one-element array.
			sb.append(" ){ _CF_onErrorAlert(new Array(\'").append(JSEncodeUtils.escapeForJSString(message)).append("\')); }");
        }

        return sb.toString();
    }
    
    
    /**
     * Escapes in place and returns the same buffer, so the text can sit inside a single-quoted JS
     * string literal.
     */
    private static StringBuffer escapeActiveContent(StringBuffer txt)
    {
		char c;
    	// The length is re-read on every pass because inserts grow the buffer; the i++ after each
    	// insert steps over the added backslash.
    	for(int i = 0; i < txt.length() ; i++) {
    		c = txt.charAt(i);
    		
			// We didn't need to escape double quotes, that would work just fine, but we are using single quotes.
			if (c == '\'' || c == '\\') { 
				txt.insert(i,'\\'); 
				i++; 
			}
			// Control characters become two-character escapes: a newline at i gets a backslash
			// inserted, then the moved newline at i+1 is overwritten with 'n', so "a\nb" becomes
			// a, backslash, n, b.
			if (c == '\n') {  
				txt.insert(i,'\\'); 
				txt.setCharAt(i+1,'n'); 
				i++; 
			}
			if (c == '\t') {  
				txt.insert(i,'\\'); 
				txt.setCharAt(i+1,'t'); 
				i++; 
			}
			if (c == '\f') {  
				txt.insert(i,'\\'); 
				txt.setCharAt(i+1,'f'); 
				i++; 
			}
			if (c == '\r') {  
				txt.insert(i,'\\'); 
				txt.setCharAt(i+1,'r'); 
				i++; 
			}
    	}
    	return txt;
    }
    
    /**
     * Returns a base URL for the script files that always ends with a slash.
     */
    public static String getScriptSrc()
    {
    	String scriptSrc = ((RuntimeServiceImpl)ServiceFactory.getRuntimeService()).getCFFormScriptSrc();
    	
    	// A configured value that is blank after trimming counts as unset.
    	if(scriptSrc !=null && scriptSrc.trim().length()!=0)  {
    		if(!scriptSrc.endsWith("/"))
    			scriptSrc += "/";
    	}
    	else {
    		String contextRoot = "";
    		// Outside a request, or with no current request, the context root stays empty and the
    		// result is "/cf_scripts/scripts/"; with context path "/app" it is
    		// "/app/cf_scripts/scripts/".
    		if(FusionContext.getCurrent() != null) {
	    		HttpServletRequest req =  FusionContext.getCurrent().getRequest();
	    		if(req != null)
	    			contextRoot = req.getContextPath();
			}
    		scriptSrc = contextRoot + "/cf_scripts/scripts/";
    	}
    	
    	return scriptSrc;
    }
    
    /**
     * Emits two script elements: one loading CF_RunActiveContent.js from the resolved base, and
     * one calling CF_RunContent with the escaped content as a single-quoted string.
     */
    public static String wrapActiveContent(String t, String parentForm_scriptSrc)
    {
    	// use the parent form's script source, else the default one
    	String scriptSrcTemp = parentForm_scriptSrc;
    	
 		// A null or empty parent value falls back to getScriptSrc, which never returns an empty
 		// string, so the charAt check below has a last character to read.
 		if(scriptSrcTemp==null || scriptSrcTemp.length()==0) {
    		   scriptSrcTemp = JavascriptHelper.getScriptSrc();
    	}
    		   
    	// Ensures the file name is appended after a slash, e.g. "/scripts" becomes "/scripts/".
    	if(scriptSrcTemp.charAt(scriptSrcTemp.length()-1)!='/')
        	scriptSrcTemp += '/';
    	
    	// Build the command.
    	String cmdString =
        "<script type=\"text/javascript\" charset='utf-8' src='"+
        scriptSrcTemp+"CF_RunActiveContent.js'></script>\n" +
        "<script type=\"text/javascript\" charset='utf-8'>\n" +
        "CF_RunContent('"+escapeActiveContent(new StringBuffer(t))  +"');\n" +
        "</script>\n";
    	
        // The content reaches CF_RunContent through escapeActiveContent, so its quotes,
        // backslashes and control characters survive the JS string literal.
        return cmdString;
    }
    

    /**
     * Holds script text whose CF_RunContent passes its argument to document.write; it uses the
     * same function name that the script built by wrapActiveContent calls.
     */
    private static final String CF_RunActiveContent  = "//v1.0  Copyright 2006 Example Corp. All rights reserved.\n"+
    											 "function CF_RunContent(src){document.write(src);}";

}
