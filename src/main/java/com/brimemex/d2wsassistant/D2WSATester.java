/*
 * Builds and runs a test form for one web-service operation. test() turns an application URL into
 * a WSDL URL, creates the client, keeps the WSDL text for display, finds the operation, and adds
 * one text-field subcontroller per parameter, each bound to a generated pseudo key. valueForKey
 * and takeValueForKey send those pseudo keys to _parameterValues, keyed by parameter name, and
 * convert typed input on the way in. executeTest, started by Enter in any parameter field, calls
 * the operation with the values in WSDL parameter order and writes a printable result. Afterwards
 * it resets the editing contexts gathered while printing. test() must succeed before executeTest,
 * because test() creates the maps, the client and the key order that executeTest reads.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.directtoweb.D2WContext;
import com.brimemex.eoapplication.EOArchiveController;
import com.brimemex.eoapplication.EOComponentController;
import com.brimemex.eoapplication.EOController;
import com.brimemex.eoapplication.EODialogs;
import com.brimemex.eoapplication.EODisplayUtilities;
import com.brimemex.eoapplication.EOUserInterfaceParameters;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOGlobalID;
import com.brimemex.eocontrol.EOKeyGlobalID;
import com.brimemex.eocontrol.EOTemporaryGlobalID;
import com.brimemex.eocontrol._EOIntegralKeyGlobalID;
import com.brimemex.eocontrol._EOVectorKeyGlobalID;
import com.brimemex.eogeneration.EOStaticLabelController;
import com.brimemex.eogeneration.EOTextFieldController;
import com.brimemex.eointerface.EODisplayGroup;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.eotool.EOToolDocument;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.foundation.NSNumberFormatter;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;
import com.brimemex.webservices.client.WOClientOperation;
import com.brimemex.webservices.client.WOClientParameter;
import com.brimemex.webservices.client.WOWebService;
import com.brimemex.webservices.client.WOWebServiceClient;
import com.brimemex.webservices.generation.WORuleSerializationStrategy;
import com.brimemex.webservices.generation._WSRuleModel;
import com.brimemex.webservices.generation._WSRuleUtilities;
import com.brimemex.webservices.support.xml.WOEnterpriseObjectSerializationStrategy;
import com.brimemex.webservices.support.xml.WOStringKeyMap;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class D2WSATester extends EOArchiveController {
    String _applicationURL = null;
    String _serviceName = null;
    String _operationName = null;
    String _wsdl = null;
    String _result = null;
    /**
     * Marker string stored when a cleared field has a type with no natural empty value. A String
     * equal to it is also read as "now" for timestamp parameters; it must be set before timestamp
     * input is typed in.
     */
    String _unspecifiedArgumentKey = null;
    _WSRuleModel _model = null;
    /**
     * Maps each generated pseudo key ("pseudoKey0", "pseudoKey1", …) to its parameter name;
     * rebuilt by every test() call.
     */
    NSMutableDictionary _keyParameterNameMapTable = null;
    /**
     * Current argument per parameter name; NSKeyValueCoding.NullValue stands in for "no value" so
     * the entry is never missing.
     */
    NSMutableDictionary _parameterValues = null;
    /**
     * EOs already expanded during one result print, so an object met again prints only its global
     * ID line; replaced at each array-shaped answer.
     */
    NSMutableSet _knownObjects = null;
    /**
     * Parameter names in WSDL order; executeTest builds the argument array in exactly this order.
     */
    NSMutableArray  _parameterKeys = null;
    /**
     * Editing contexts of the EOs printed from the last answer, reset and cleared when executeTest
     * finishes.
     */
    NSMutableArray _editingContexts = new NSMutableArray();
    WOWebServiceClient _webServiceClient = null;


/**
 * Placeholder global ID for a parameter with no usable key; its text shows the expected input
 * format so the user knows what to type.
 */
class _EOGlobalIDWrapper extends EOTemporaryGlobalID {
    private static final long serialVersionUID = 2677336792308181754L;
    private final static String HINT_STRING = "<entity name>,<int1>[,<int2>[...]]";
    
    // bogus: it's a temporary GID, hence "unique" - if not
    // something isn't going to work right
    public String toString() {
        return HINT_STRING;
    }
}

/**
 * Text field controller that also reacts to Enter, so a parameter field can run the test directly.
 */
public class _TextFieldController extends com.brimemex.eogeneration.EOTextFieldController implements ActionListener
{
    /**
     * Registers for action events (Enter) in addition to the parent's listening;
     * stopListeningToWidget removes the same listener so a widget never holds a stale one.
     */
    protected void startListeningToWidget()
    {
        super.startListeningToWidget();
        JTextField textField = (JTextField)widget();
        textField.addActionListener(this);
    }

    protected void stopListeningToWidget()
    {
        super.stopListeningToWidget();
        JTextField textField = (JTextField)widget();
        textField.removeActionListener(this);
    }

    public void actionPerformed(ActionEvent event)
    {
        EODisplayGroup displayGroup = displayGroup();
        // The test runs only when pending edits are committed, or when there is no display group;
        // a rejected edit skips the call, but the event is still ended.
        if (displayGroup == null || displayGroup.endEditing()) {
            executeTest();
        }
        EOSwingUtilities.eventEnded();
    }
}

public D2WSATester() {
        super();
    }

    public D2WSATester(EOXMLUnarchiver unarchiver) {
        super(unarchiver);
    }

    /**
     * Window label such as "Operation getOrder [Service Orders]", with localized words and
     * brackets.
     */
    protected String _derivedLabel() {
        return EOUserInterfaceParameters.localizedString("Operation") + " " + _operationName + " " + EOUserInterfaceParameters._localizedOpenBracket() + EOUserInterfaceParameters.localizedString("Service") + " " + _serviceName + EOUserInterfaceParameters._localizedCloseBracket();
    }
    
    public void setUnspecifiedArgumentKey(String key) {
        _unspecifiedArgumentKey = key;
    }
    
    public void setModel(_WSRuleModel model) {
        boolean testing = false;
        _model = model;
        if (testing) {
            NSArray rules = model._rules();
            int c = D2WSAUtil.count(rules);
            for (int i = 0; i < c; i++) {
                System.out.println(i + ": " + rules.objectAtIndex(i));
            }
        }
    }
    
    /**
     * Pseudo keys are answered from _parameterValues; a stored NullValue comes back as null.
     * Unknown keys, or state before test(), fall through to the normal key-value lookup.
     */
    public Object valueForKey(String key) {
        if (key != null && _keyParameterNameMapTable != null) {
            String parameterName = (String)_keyParameterNameMapTable.objectForKey(key);
            if (parameterName != null && _parameterValues != null) {
                Object value = _parameterValues.objectForKey(parameterName);
                if (value != null) {
                    return value == NSKeyValueCoding.NullValue ? null : value;
                }
            }
        }
        return super.valueForKey(key);
    }
    
    /**
     * Writes to a pseudo key replace the stored argument, with the new value converted to the kind
     * of the value already stored. Writes to any other key, or to a parameter with no stored
     * value, go to the superclass.
     */
    public void takeValueForKey(Object value, String key) {
        if (key != null && _keyParameterNameMapTable != null) {
            String parameterName = (String)_keyParameterNameMapTable.objectForKey(key);
            if (parameterName != null && _parameterValues != null) {
                Object testValue = _parameterValues.objectForKey(parameterName);
                if (testValue != null) {
                    Class testValueClass = testValue.getClass();
                    // Change notice is sent before the store so observers see the new argument.
                    willChange();
                    if (value == null) {
                        // Null passed in - use appropriate "null" for class
                        if (Number.class.isAssignableFrom(testValueClass)) {
                            // A cleared numeric field becomes Integer 0, even when the stored
                            // value was a BigDecimal.
                            _parameterValues.setObjectForKey(new Integer(0), parameterName);
                        } else if (testValueClass == Boolean.class) {
                            _parameterValues.setObjectForKey(new Boolean(false), parameterName);
                        } else if (testValue instanceof EOGlobalID) {
                            _parameterValues.setObjectForKey(new _EOGlobalIDWrapper(), parameterName);
                        } else if (testValue instanceof NSTimestamp) {
                            _parameterValues.setObjectForKey(new NSTimestamp(), parameterName);
                        } else {
                            // we don't know how to handle this - it's probably a null or an EO, pass in the magic traffic cop
                            _parameterValues.setObjectForKey(_unspecifiedArgumentKey, parameterName);
                        }
                    } else if (testValue instanceof EOGlobalID) {
                        if (value instanceof String) {
                            // We need a fake GID - as specified by _EOIntegralKeyGlobalID and _EOVectorKeyGlobalID toString()'s:
                            String stringparam = (String)value;
                            // Text like "Order,5,7" splits into ["Order","5","7"]; the first part
                            // is the entity name and the rest become the key values 5 and 7. A
                            // part that is not an integer throws NumberFormatException out of this
                            // method.
                            NSArray simpleArray = NSArray.componentsSeparatedByString(stringparam, ",");
                            NSMutableArray otherArray = new NSMutableArray();
                            for(int index = 1; index < simpleArray.count(); index++) {
                                otherArray.addObject(Integer.valueOf((String)simpleArray.objectAtIndex(index)));
                            }
                            EOKeyGlobalID id = EOKeyGlobalID.globalIDWithEntityName((String)simpleArray.objectAtIndex(0), otherArray.objects());
                            // When no global ID can be made from the parts, the placeholder is
                            // stored instead.
                            _parameterValues.setObjectForKey(id != null ? id : new _EOGlobalIDWrapper(), parameterName);
                        } else if (value instanceof EOGlobalID) {
                            _parameterValues.setObjectForKey(value, parameterName);
                        }
                    } else if (testValueClass == Boolean.class) {
                        // Turn into a Boolean:
                        _parameterValues.setObjectForKey(new Boolean(_WSRuleUtilities.booleanValueForObject(value)), parameterName);
                    } else if (NSTimestamp.class.isAssignableFrom(testValueClass)) {
                        if (value instanceof NSTimestamp) {
                            _parameterValues.setObjectForKey(value, parameterName);
                        } else if (value instanceof String) {
                            // The marker string stands for "now"; other text is parsed with a
                            // default NSTimestampFormatter.
                            if (_unspecifiedArgumentKey.equals(value)) {
                                _parameterValues.setObjectForKey(new NSTimestamp(), parameterName);
                            } else {
                                try {
                                    _parameterValues.setObjectForKey(new NSTimestampFormatter().parseObject((String)value), parameterName);
                                } catch(ParseException pe) {
                                    // On a parse failure the previous timestamp stays in place;
                                    // the error is only logged.
                                    if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 0))
                                        NSLog.err.appendln("Formatting exception for parameter '" + parameterName + "': " + pe.getMessage());
                                }
                            }
                        }
                    } else {
                        // All other kinds, strings and numbers included, are stored as given.
                        _parameterValues.setObjectForKey(value, parameterName);
                    }
                    // Return here so handled pseudo keys never reach the superclass.
                    return;
                }
            }
        }
        super.takeValueForKey(value, key);
    }
    
    public String wsdl() {
        return _wsdl;
    }
    
    public String result() {
        return _result;
    }
    
    /**
     * Invokes the configured operation once and leaves the outcome text in _result; every failure,
     * including Errors, becomes an "Exception:" text rather than being thrown.
     */
    public void executeTest() {
        willChange();
        // A fresh rule context carrying the model, operation and service names serializes EO
        // arguments and results for this operation under any service name ("*").
        D2WContext context = D2WSAUtil.safeContext(new D2WContext());
        context._setModel(_model);
        context.takeValueForKey(_operationName, "operationName");
        context.takeValueForKey(_serviceName, "serviceName");
        WOEnterpriseObjectSerializationStrategy.setStrategyForService(new WORuleSerializationStrategy(context), "*", _operationName);
        int cnt = _parameterKeys.count();
        Object[] parameters = new Object[cnt];
        // Arguments are read by name in the order of _parameterKeys, so position i matches WSDL
        // parameter i.
        for(int i = 0; i < cnt; i++) {
            parameters[i] = _parameterValues.objectForKey(_parameterKeys.objectAtIndex(i));
        }
        try {
            Object answer = _webServiceClient.invoke(_serviceName, _operationName, parameters);
            if (answer != null) {
                if (answer instanceof Object[]) {
                    // Reset per answer so repeats are only detected within this one result.
                    _knownObjects = new NSMutableSet();
                    // Array answers print with a four-space base indent; other answers use their
                    // toString().
                    _result = _prettyPrintedEOResults(_safeNewNSArrayFromLanguageArray((Object[])answer), 4);
                } else {
                    _result = answer.toString();
                }
            } else {
                _result = "Test execution returned null as result...";
            }
        } catch(Throwable e) {
            _result = "Exception:\n" + e;
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 268435456L)) {
                NSLog.debug.appendln("Test execution exception: " + e.getMessage());
            }
        } finally {
            // Runs on success and failure alike, so EOs fetched for printing are dropped before
            // the next run.
            for (int index = 0; index < _editingContexts.count(); index++) {
                ((EOEditingContext)_editingContexts.objectAtIndex(index)).reset();
            }
            _editingContexts.removeAllObjects();
        }
    }
    
    /**
     * Keeps a global ID's own text, but for integral- and vector-key IDs prints "EO" followed by
     * the text from the first "Key" onward.
     */
    private String _prettyGlobalID(EOGlobalID gid) {
        // Use a sort-of obfuscated but readable (and parsable) format:
        String s = gid.toString();
        if (gid instanceof _EOIntegralKeyGlobalID || gid instanceof _EOVectorKeyGlobalID) { // we have a "fake" (as declared by the toString) GID
            s = "EO" + s.substring(s.indexOf("Key"));
        }
        return s;
    }
    
    // Builds an NSArray for printing: null elements become "null", global IDs their pretty form
    public NSArray _safeNewNSArrayFromLanguageArray(Object[] array) {
        // Copy the received array, if not null:
        Object[] result = new Object[(array != null ? array.length : 0)];
        // Null elements become the string "null" and global IDs become their pretty text; a null
        // array gives an empty NSArray.
        if (array != null) {
            for (int index = 0; index < result.length; index++) {
                Object o = array[index];
                result[index] = (o == null ? "null" : (o instanceof EOGlobalID ? _prettyGlobalID((EOGlobalID)o) : o));
            }
        }
        return new NSArray(result);
    }
    
    /**
     * Prints an array as "( … )", with each entry indented by level spaces. EOs print their global
     * ID and, the first time only, their snapshot. Nested arrays recurse at level + 4, string-key
     * maps print as a dictionary block, and anything else prints as "(value)". Every visited EO's
     * editing context is recorded for the reset in executeTest.
     */
    private String _prettyPrintedEOResults(NSArray resultArray, int level) {
        // pretty-printed result string:
        String indent = new String();
        for (int index = 0; index < level; index++)
            indent += " ";
        
        StringBuffer resultBuffer = new StringBuffer("(");
        for(int index = 0; index < resultArray.count(); index++) {
            Object result = resultArray.objectAtIndex(index);
            if (result instanceof EOEnterpriseObject) {
                EOEnterpriseObject eo = (EOEnterpriseObject)result;
                EOEditingContext ec = eo.editingContext();
                _editingContexts.addObject(ec);
                resultBuffer.append("{\n");
                resultBuffer.append(indent);
                resultBuffer.append("(this=");
                resultBuffer.append(_prettyGlobalID(ec.globalIDForObject(eo)));
                resultBuffer.append("),\n");
                if (!_knownObjects.containsObject(eo)) {
                    _knownObjects.addObject(eo);
                    NSDictionary snapshot = eo.snapshot();
                    resultBuffer.append(_prettyPrintDictionary(snapshot, level));
                }
                // When the snapshot text ends in ",\n", the comma is dropped so the last entry
                // before the closing brace has none.
                if (resultBuffer.charAt(resultBuffer.length() - 2) == ',') resultBuffer.deleteCharAt(resultBuffer.length() - 2);
                resultBuffer.append(indent);        // closing brace in new line
                resultBuffer.append("},");
            } else if (result instanceof Object[]) {
                resultBuffer.append(_prettyPrintedEOResults(_safeNewNSArrayFromLanguageArray((Object[])result), level + 4));
            } else if (result instanceof WOStringKeyMap) {
                resultBuffer.append("{\n");
                resultBuffer.append(_prettyPrintDictionary(((WOStringKeyMap)result).dictionary(), level + 4));
                resultBuffer.append("},");
            } else {
                resultBuffer.append(indent);
                resultBuffer.append("(");
                resultBuffer.append(result);
                resultBuffer.append("),\n");
            }
        }
        // Removes the last character of the buffer before ")" is added; with no entries the buffer
        // is just "(", and the result is "()".
        int bufferLength = resultBuffer.length();
        if (bufferLength > 1)
            resultBuffer.deleteCharAt(bufferLength - 1);
        resultBuffer.append(")");
        return resultBuffer.toString();
    }
    
    /**
     * Prints each snapshot entry as "(key = value),\n" indented by level spaces. Array values,
     * including Java arrays, print through _prettyPrintedEOResults inside braces, and global IDs
     * print in pretty form.
     */
    private String _prettyPrintDictionary(NSDictionary snapshot, int level) {
        StringBuffer resultBuffer = new StringBuffer();
        String indent = "";
        for (int index = 0; index < level; index++) {
            indent += " ";
        }
        for (java.util.Enumeration e = snapshot.keyEnumerator(); e.hasMoreElements(); ) {
            Object key = e.nextElement();
            resultBuffer.append(indent);
            resultBuffer.append("(");
            resultBuffer.append(key);
            resultBuffer.append(" = ");
            Object value = snapshot.objectForKey(key);
            if (value instanceof Object[]) value = _safeNewNSArrayFromLanguageArray((Object[])value);
            if (value instanceof NSArray) {
                resultBuffer.append("{\n");
                String eoResult = _prettyPrintedEOResults((NSArray)value, level + 4);
                if (eoResult != null) {
                    // strip surrounding parentheses, if full arrays:
                    int i = eoResult.indexOf("(");
                    if (i >= 0) {
                        eoResult = eoResult.substring(i + 1);
                    }
                    i = eoResult.lastIndexOf(",)");
                    if (i >= 0) {
                        eoResult = eoResult.substring(0, i);
                    }
                    resultBuffer.append(eoResult);
                }
                resultBuffer.append("\n");
                resultBuffer.append(indent);
                resultBuffer.append("}");
            } else if (value instanceof EOGlobalID) {
                resultBuffer.append(_prettyGlobalID((EOGlobalID)value));
            } else {
                resultBuffer.append(value);
            }
            resultBuffer.append("),\n");
        }
        int bufLength =  resultBuffer.length();
        // Deletes only the final comma, keeping the last newline; for "(a = 1),\n" the text
        // becomes "(a = 1)\n".
        if (bufLength > 0) resultBuffer = resultBuffer.delete(bufLength - 2, bufLength - 1);
        return resultBuffer.toString();
    }
    
    /**
     * Maps the parameter's XML type name to a Java class through the client; null means the type
     * is not known.
     */
    private Class _valueClassForParameter(WOWebServiceClient webServiceClient, WOClientParameter parameter)
    {
        return webServiceClient.objectTypeForQName(parameter.typeQName());
    }

    /**
     * Builds one input controller per parameter and fills _parameterKeys,
     * _keyParameterNameMapTable and _parameterValues along the way. Returns null as soon as any
     * parameter type is unknown; the entries added up to that point stay in place. With no
     * parameters it returns a single centered "No Parameters" label.
     */
    private NSArray _subcontrollersForParameters(WOWebServiceClient webServiceClient, NSArray parameters)
    {
        int count = (parameters != null ? parameters.count() : 0);
        _parameterKeys = new NSMutableArray(count);
        NSMutableArray controllers = new NSMutableArray(count);
        if (parameters != null && count > 0) {
            for (int i = 0; i < count; i++) {
                Object suggestedValue = null;
                Class formatClass = null;
                WOClientParameter parameter = (WOClientParameter)parameters.objectAtIndex(i);
                String name = parameter.name();
                _parameterKeys.addObject(name);
                EOTextFieldController controller = new _TextFieldController();
                controller.setAdditionalKeyValuePair(parameter, "WOWebServiceParameter");
                controller.setDisplayGroup(controllerDisplayGroup());
                controller.setLabel(EODisplayUtilities.displayLabelForString(name));
                Class valueClass = _valueClassForParameter(webServiceClient, parameter);
                if (valueClass == null) {
                    if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 268435456L)) {
                        NSLog.debug.appendln("Unknown type: " + parameter.typeQName());
                    }
                    return null;
                }
                // The starting value sets how later input is converted: a String parameter shows
                // its own name, dates start at now, Integer at 0, other numbers at BigDecimal 0,
                // Boolean at false, and global IDs at the placeholder. Other non-EO types start at
                // NullValue; EO types leave it null.
                if (valueClass == String.class) {
                    suggestedValue = name; // looks prettier than suggesting "hint" values...
                } else if (Date.class.isAssignableFrom(valueClass)) {
                    formatClass = NSTimestampFormatter.class;
                    suggestedValue = new NSTimestamp();
                } else if (valueClass == Integer.class) {
                    formatClass = NSNumberFormatter.class;
                    suggestedValue = new Integer(0);
                } else if (Number.class.isAssignableFrom(valueClass)) {
                    formatClass = NSNumberFormatter.class;
                    suggestedValue = new BigDecimal(0);
                } else if (valueClass == Boolean.class) {
                    suggestedValue = new Boolean(false);
                } else if (!EOEnterpriseObject.class.isAssignableFrom(valueClass)) {
                    if (EOGlobalID.class.isAssignableFrom(valueClass)) {
                        suggestedValue = new _EOGlobalIDWrapper();
                    } else {
                        suggestedValue = NSKeyValueCoding.NullValue;
                    }
                }
                // A formatter is attached only when a localized pattern exists for the class;
                // otherwise the field takes raw text.
                if (formatClass != null) {
                    String formatPattern = EOUserInterfaceParameters._localizedPatternForClass(valueClass);
                    if (formatPattern != null) {
                        controller.setFormatClass(formatClass);
                        controller.setFormatPattern(formatPattern);
                    }
                }
                // Pseudo keys are indexed by position, so parameter 2 is read and written through
                // "pseudoKey2" and valueForKey maps it back to the parameter's name.
                String pseudoKey = "pseudoKey" + i;
                controller.setValueKey(pseudoKey);
                _keyParameterNameMapTable.setObjectForKey(name, pseudoKey);
                // A null start value is stored as NullValue so takeValueForKey finds an entry and
                // handles the parameter.
                _parameterValues.setObjectForKey((suggestedValue != null ? suggestedValue : NSKeyValueCoding.NullValue), name);
                controllers.addObject(controller);
            }
        } else {
            EOStaticLabelController controller = new EOStaticLabelController();
            controller.setLabel(EOUserInterfaceParameters.localizedString("No Parameters"));
            controller.setAlignment(SwingConstants.CENTER);
            controllers.addObject(controller);
        }
        return controllers;
    }

    /** Returns true if the test was prepared successfully, false otherwise **/
    public boolean test(String applicationURL, String serviceName, String operationName) {
        // Resets all per-test state before anything that can fail; a false return after an error
        // dialog still leaves the new names and empty maps in place.
        _applicationURL = applicationURL;
        _serviceName = serviceName;
        _operationName = operationName;
        _keyParameterNameMapTable = new NSMutableDictionary();
        _parameterValues = new NSMutableDictionary();
        EOToolDocument._resetLabel(this, null);
        
        URL url = null;
        try {
            // Any error while deriving the URL is treated the same as a null URL.
            url = _deriveWSDLURLFromApplicationURL(_applicationURL, _serviceName);
        } catch (Throwable t) {
        }
        if (url == null) {
            EODialogs.runErrorDialog(null, EOUserInterfaceParameters.localizedString("Invalid URL") + EOUserInterfaceParameters._localizedBang());
            return false;
        }

        WOWebServiceClient webServiceClient = null;
        try {
            webServiceClient = new WOWebServiceClient(url);
        } catch (Throwable t) { 
            if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 8192L)) {
                NSLog.debug.appendln("Web Service Client error: " + t.getMessage());
                NSLog.debug.appendln(t);
            }
            EODialogs.runErrorDialog(null, EOUserInterfaceParameters.localizedString("The service WSDL cannot be parsed") + EOUserInterfaceParameters._localizedBang() + " " +
                                     EOUserInterfaceParameters.localizedString("Make sure service is enabled and allows WSDL Generation") + EOUserInterfaceParameters._localizedDot() + " " + 
                                     EOUserInterfaceParameters.localizedString("Make sure operation is enabled") + EOUserInterfaceParameters._localizedDot());
            return false;
        }
        
        // Stored only after the client is built, so a failed build keeps the previous client.
        _webServiceClient = webServiceClient;
        
        NSDictionary servicesDict = _webServiceClient.servicesDictionary();
        if (servicesDict != null) {
            WOWebService aWOService = (WOWebService)servicesDict.objectForKey(_serviceName);
            if (aWOService != null) {
                // make sure we don't "cache" outdated versions
                aWOService._setCacheWSDL(false);
            }
        }
        
        try {
            // create a stringbuffer to hold the entire WSDL
            StringBuffer buffer = new StringBuffer(1024);

            // The WSDL text is fetched separately from the client and kept only for display; a
            // failure here sets "Error" text but does not stop the test setup.
            InputStreamReader inputStreamReader = new InputStreamReader(url.openStream());

            try {
                BufferedReader reader = new BufferedReader(inputStreamReader);
                // Starting from an empty string adds a leading newline before the first line, and
                // each read line is followed by '\n'.
                String line = "";

                // as long as we have data, feed it to the buffer
                while (line != null) {                              
                    buffer.append(line);

                    // add the line breaks that go away by default...                              
                    buffer.append('\n');

                    // accept the next line 
                    line = reader.readLine();
                }

                reader.close();
                inputStreamReader.close();
                _wsdl = new String(buffer);
            } catch (Throwable e) {
                inputStreamReader.close();
                _wsdl = EOUserInterfaceParameters.localizedString("Error");
            }
        } catch (Throwable t) {
            // If anything goes wrong, show an error text instead of the WSDL
            _wsdl = EOUserInterfaceParameters.localizedString("Error");
        }       

        // Operations are looked up for the named service; a missing operation ends setup with an
        // error dialog.
        NSDictionary operations = webServiceClient.operationsDictionaryForService(_serviceName);
        WOClientOperation operation = (WOClientOperation)operations.objectForKey(_operationName);
        if (operation == null) {
            EODialogs.runErrorDialog(null, EOUserInterfaceParameters.localizedString("Service WSDL does not contain information about operation") + " " + _operationName + EOUserInterfaceParameters._localizedBang());
            return false;
        }
        NSArray parameters = operation.parameters();
        
        // Null here means some parameter type could not be mapped, so no form is built.
        NSArray subcontrollers = _subcontrollersForParameters(webServiceClient, parameters);

        if (subcontrollers == null) {
            EODialogs.runErrorDialog(null, EOUserInterfaceParameters.localizedString("Can't generate test interface for this operation/service since it requires parameters with non-primitive types") + EOUserInterfaceParameters._localizedBang());
            return false;
        }
        // Subcontrollers go into the component whose "parametersIdentifier" is "parameters"; a
        // cast failure or missing component would throw here.
        EOComponentController controller = (EOComponentController)controllerWithKeyValuePair(SubcontrollersEnumeration, null, "parametersIdentifier", "parameters");
        int count = subcontrollers.count();
        for (int i = 0; i < count; i++) {
            controller.addSubcontroller((EOController)subcontrollers.objectAtIndex(i));
        }
        // Change notice so the window picks up the new form, WSDL and label.
        willChange();
        return true;
    }

    private URL _deriveWSDLURLFromApplicationURL(String applicationURL, String serviceName) throws MalformedURLException {
        if (applicationURL != null && serviceName != null) {
            URL url = new URL(applicationURL);
            String protocol = url.getProtocol();
            int port = url.getPort();
            String file = url.getFile();
            // A URL with no path is allowed only when it gives an explicit port; then a fixed
            // application path is used. Without a port an IllegalArgumentException is thrown.
            if (file == null || file.equals("") || file.equals("/")) {
                if (port == -1) {
                    throw new IllegalArgumentException("Please specify a full application URL (" + applicationURL + " is not enough)");
                }
                file = "/cgi-bin/WebObjects/WebServicesAssistant.woa";
            }
            // A missing port becomes the protocol's default port.
            if (port <= 0) port = url.getDefaultPort();
            String host = url.getHost();
            // The query "?wsdl" is added to the path that follows the service name.
            url = new URL(protocol, host, port, file + "/ws/" + serviceName + "?wsdl");
            if (NSLog._debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelInformational, 8192L)) {
                NSLog.debug.appendln("Tester using URL " + url);
            }
            return url;
        }
        return null;
    }

}
