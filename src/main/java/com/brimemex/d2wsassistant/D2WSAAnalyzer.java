/*
 * Turns an edited tree of server, services, functions, operations and parameters into rules in the
 * D2W context's rule model, then drops rules that add nothing. analyzeD2WSA takes the model from
 * the initial context, casts the root to a server and walks it: services, then each service's
 * functions, each function's operation, and that operation's input and output parameters. At each
 * level the current object is stored in a "meta" field, and the add*Rule helpers read those fields
 * to build each rule's left-hand qualifier. The meta fields must therefore be set before any rule
 * method that reads them runs. After the walk, pruneModel removes each tagged rule whose value the
 * other rules already produce, and the rules are sorted.
 */
package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.ui.D2WSAFunction;
import com.brimemex.d2wsassistant.ui.D2WSAInputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.d2wsassistant.ui.D2WSAOutputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAServer;
import com.brimemex.d2wsassistant.ui.D2WSAService;
import com.brimemex.d2wsassistant.ui.D2WSATask;
import com.brimemex.directtoweb.Assignment;
import com.brimemex.directtoweb.D2WContext;
import com.brimemex.directtoweb.Rule;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.webservices.generation.WOServiceUtilities;
import com.brimemex.webservices.generation._WSRuleModel;

public class D2WSAAnalyzer implements WOServiceUtilities.RuleSystemConstants {

  /**
   * Supplies the rule model in analyzeD2WSA, and is the template that context() copies when
   * pruning checks a rule.
   */
  private final D2WContext _initialContext;
  /**
   * Cast to D2WSAServer in analyzeD2WSA, so the analysis only works when the root is a server.
   */
  private final EOEnterpriseObject _root;

  /**
   * Null until analyzeD2WSA sets it, so any addRule call made before then fails on the null model.
   */
  private _WSRuleModel _model;
  private D2WSAServer _metaServer;
  private D2WSAService _metaService;
  private D2WSAFunction _metaFunction;
  private D2WSAOperation _metaOperation;
  /**
   * Holds the operations that have already received their operation-level rules; nothing in this
   * class ever clears it, so it persists across runs on the same analyzer.
   */
  private NSMutableSet _metaOperationSet = new NSMutableSet();
  private D2WSAInputParameter _metaInputParameter;
  private D2WSAOutputParameter _metaOutputParameter;

  public D2WSAAnalyzer(D2WContext d2wContext, EOEnterpriseObject root) {
    if (null == d2wContext) {
      throw new IllegalArgumentException("D2W context cannot be null");
    }
    if (root == null) {
      throw new IllegalArgumentException("Root cannot be null");
    }
    _initialContext = d2wContext;
    _root = root;
  }

  public D2WContext initialContext() {
    return _initialContext;
  }

  public EOEnterpriseObject root() {
    return _root;
  }

  public _WSRuleModel model() {
    return _model;
  }

  protected synchronized void setModel(_WSRuleModel newModel) {
    _model = newModel;
  }

  protected synchronized D2WSAServer metaServer() {
    return _metaServer;
  }

  protected synchronized void setMetaServer(D2WSAServer newMetaServer) {
    _metaServer = newMetaServer;
  }

  protected synchronized D2WSAService metaService() {
    return _metaService;
  }

  protected synchronized void setMetaService(D2WSAService newMetaService) {
    _metaService = newMetaService;
  }

  protected synchronized D2WSAFunction metaFunction() {
    return _metaFunction;
  }

  protected synchronized void setMetaFunction(D2WSAFunction newMetaFunction) {
    _metaFunction = newMetaFunction;
  }

  protected synchronized D2WSAOperation metaOperation() {
    return _metaOperation;
  }

  protected synchronized void setMetaOperation(D2WSAOperation newMetaOperation) {
    _metaOperation = newMetaOperation;
  }

  protected synchronized NSMutableSet metaOperationSet() {
    return _metaOperationSet;
  }

  protected synchronized D2WSAInputParameter metaInputParameter() {
    return _metaInputParameter;
  }

  protected synchronized void setMetaInputParameter(D2WSAInputParameter newMetaInputParameter) {
    _metaInputParameter = newMetaInputParameter;
  }

  protected synchronized D2WSAOutputParameter metaOutputParameter() {
    return _metaOutputParameter;
  }

  protected synchronized void setMetaOutputParameter(D2WSAOutputParameter newMetaOutputParameter) {
    _metaOutputParameter = newMetaOutputParameter;
  }

  /**
   * Matches contexts whose "serviceName" equals the given name; context() later turns such a
   * qualifier back into a key/value pair on a context copy.
   */
  protected EOQualifier serviceNameQualifier(String serviceName) {
    return new EOKeyValueQualifier("serviceName", EOQualifier.QualifierOperatorEqual, serviceName);
  }

  protected EOQualifier serviceQualifier(D2WSAService service) {
    return serviceNameQualifier(service.serviceName());
  }

  protected EOQualifier taskNameQualifier(String taskName) {
    return new EOKeyValueQualifier("task", EOQualifier.QualifierOperatorEqual, taskName);
  }

  protected EOQualifier taskQualifier(D2WSATask task) {
    return taskNameQualifier(task.taskName());
  }

  protected EOQualifier operationNameQualifier(String operationName) {
    return new EOKeyValueQualifier("operationName", EOQualifier.QualifierOperatorEqual, operationName);
  }

  protected EOQualifier operationQualifier(D2WSAOperation operation) {
    return operationNameQualifier(operation.operationName());
  }

  protected EOQualifier propertyKeyQualifier(String propertyKey) {
    return new EOKeyValueQualifier("propertyKey", EOQualifier.QualifierOperatorEqual, propertyKey);
  }

  /**
   * Both conditions must hold: the service's name and the task "WSDL", so the rule fires only for
   * WSDL requests to that service.
   */
  protected EOQualifier serviceAndWSDLTaskQualifier(D2WSAService service) {
    EOQualifier serviceQualifier = serviceQualifier(service);
    EOQualifier taskNameQualifier = taskNameQualifier("WSDL");
    NSArray qualifiers = new NSArray(new Object[] {serviceQualifier, taskNameQualifier});
    return new EOAndQualifier(qualifiers);
  }

  /**
   * Three-way AND of service name, operation name and the operation's own task name, which scopes
   * a rule to one service's use of one operation.
   */
  protected EOQualifier serviceAndOperationAndTaskQualifier(D2WSAService service, D2WSAOperation operation) {
    EOQualifier serviceQualifier = serviceQualifier(service);
    EOQualifier operationQualifier = operationQualifier(operation);
    EOQualifier taskQualifier = taskQualifier((D2WSATask)operation.task());
    NSArray qualifiers = new NSArray(new Object[] {serviceQualifier, operationQualifier, taskQualifier});
    return new EOAndQualifier(qualifiers);
  }

  protected EOQualifier operationAndPropertyKeyQualifier(D2WSAOperation operation, String propertyKey) {
    EOQualifier operationQualifier = operationQualifier(operation);
    EOQualifier propertyKeyQualifier = propertyKeyQualifier(propertyKey);
    NSArray qualifiers = new NSArray(new Object[] {operationQualifier, propertyKeyQualifier});
    return new EOAndQualifier(qualifiers);
  }

  /**
   * Stores the Boolean as a string from D2WSAUtil.string; pruneModel later compares values with
   * D2WSAUtil.stringEquals.
   */
  protected Assignment booleanAssignment(String key, Boolean value) {
    return new Assignment(key, D2WSAUtil.string(value));
  }

  protected void addRule(EOQualifier lhs, Assignment rhs) {
    // WebAssistantAuthor tags the rules made here; pruneModel only examines rules with that author.
    model()._addRule(new Rule(_WSRuleModel.WebAssistantAuthor, lhs, rhs));
  }

  /**
   * A null left-hand side makes the rule apply in every context; for pruning, context(null)
   * returns an unmodified copy of the initial context.
   */
  protected void addAxiom(Assignment rhs) {
    addRule(null, rhs);
  }

  protected void addServiceRule(Assignment rhs) {
    addRule(serviceQualifier(metaService()), rhs);
  }

  protected void addOperationRule(Assignment rhs) {
    addRule(operationQualifier(metaOperation()), rhs);
  }

  protected void addServiceAndWSDLTaskRule(Assignment rhs) {
    addRule(serviceAndWSDLTaskQualifier(metaService()), rhs);
  }

  protected void addServiceAndOperationAndTaskRule(Assignment rhs) {
    addRule(serviceAndOperationAndTaskQualifier(metaService(), metaOperation()), rhs);
  }

  /**
   * Keys the rule on the operation name plus the parameter's displayPublicName as "propertyKey";
   * isInput picks which meta parameter is read, so that field must already be set.
   */
  protected void addOperationAndParameterRule(Assignment rhs, boolean isInput) {
    String displayPublicName = isInput ?
      metaInputParameter().displayPublicName() : metaOutputParameter().displayPublicName();
    addRule(operationAndPropertyKeyQualifier(metaOperation(), displayPublicName), rhs);
  }

  //
  // Top-level Analysis
  //

  public void analyzeD2WSA() {
    // Order matters: the model must be in place before any rule is added, pruning needs every rule
    // present, and sorting comes last.
    setModel(initialContext().model());
    setMetaServer((D2WSAServer)root());
    analyzeD2WSAServer();
    pruneModel();
    model()._sortRules();
  }

  //
  // Service Analysis
  //

  public void analyzeD2WSAServer() {
    analyzeServiceNames();
    analyzeD2WSAServices();
  }

  protected void analyzeServiceNames() {
    addAxiom(new Assignment("serviceNames", metaServer().serviceNames()));                                       // Axiom.
  }

  public void analyzeD2WSAServices() {
    // The current service is stored before its analysis because every service-level helper reads
    // metaService().
    NSArray services = metaServer().services();
    int c = D2WSAUtil.count(services);
    for (int i = 0; i < c; i++) {
      setMetaService((D2WSAService)services.objectAtIndex(i));
      analyzeD2WSAService();
    }
  }

  /**
   * Each step adds rules qualified by the current metaService; analyzeD2WSAFunctions then descends
   * to operations of that same service.
   */
  public void analyzeD2WSAService() {
    analyzeIsServiceEnabled();
    analyzeIsTransactionEnabled();
    analyzeAllowsWSDLGeneration();
    analyzeOperationNames();
    analyzeD2WSAAppointments();
    analyzeD2WSAFunctions();
  }

  protected void analyzeIsServiceEnabled() {
    addServiceRule(booleanAssignment("isServiceEnabled", metaService().enabled()));                   // Service rule.
  }

  protected void analyzeIsTransactionEnabled() {
    addServiceRule(booleanAssignment("isTransactionEnabled", metaService().transactionEnabled()));    // Service rule.
  }

  protected void analyzeAllowsWSDLGeneration() {
    // The service's allowsWSDLGeneration flag becomes "isOperationEnabled" for the WSDL task of
    // that service.
    addServiceAndWSDLTaskRule(booleanAssignment("isOperationEnabled", metaService().allowsWSDLGeneration()));  // Service and WSDL task rule.
  }

  protected void analyzeOperationNames() {
    addServiceRule(new Assignment("operationNames", metaService().operationNames()));             // Service rule.
  }

  public void analyzeD2WSAAppointments() {
    addServiceRule(new Assignment("publicEntityNames", metaService().publicEntityNames()));       // Service rule.
  }

  //
  // Function Analysis
  //

  public void analyzeD2WSAFunctions() {
    NSArray functions = metaService().functions();
    int c = D2WSAUtil.count(functions);
    for (int i = 0; i < c; i++) {
      setMetaFunction((D2WSAFunction)functions.objectAtIndex(i));
      analyzeD2WSAFunction();
    }
  }

  public void analyzeD2WSAFunction() {
    // A function only contributes its operation plus its own enabled flag; the operation becomes
    // the current metaOperation.
    setMetaOperation((D2WSAOperation)metaFunction().operation());
    analyzeD2WSAOperation();
  }

  //
  // Operation Analysis
  //

  public void analyzeD2WSAOperation() {
    // Runs outside the guard below because its value comes from metaFunction, so every function,
    // including several that share one operation, adds this service, operation and task rule.
    analyzeIsOperationEnabled();
    // Operation-level rules are added only once per operation, even if several functions share it.
    if (! metaOperationSet().containsObject(metaOperation())) {
      metaOperationSet().addObject(metaOperation());
      analyzeIsOperationFrozen();
      analyzeOperationClassName();
      analyzeOperationReturnsSOAPStruct();
      analyzeTask();
      analyzeEntityName();
      analyzeArgumentKeys();
      analyzeResultKeys();
      analyzeD2WSAInputParameters();
      analyzeD2WSAOutputParameters();
    }
  }

  protected void analyzeIsOperationEnabled() {
    addServiceAndOperationAndTaskRule(booleanAssignment("isOperationEnabled", metaFunction().enabled()));    // Service, operation and task rule.
  }

  protected void analyzeIsOperationFrozen() {
    addOperationRule(booleanAssignment("isOperationFrozen", metaOperation().isFrozen()));      // Operation rule.
  }

  protected void analyzeOperationClassName() {
    // The class-name rule is written only when the operation is frozen; otherwise no
    // operationClassName rule is added.
    Boolean isOperationFrozen = metaOperation().isFrozen();
    if (D2WSAUtil.booleanValue(isOperationFrozen)) {
      addOperationRule(new Assignment("operationClassName", metaOperation().className())); // Operation rule.
    }
  }

  protected void analyzeOperationReturnsSOAPStruct() {
    addOperationRule(booleanAssignment("returnsSOAPStruct", metaOperation().returnsSOAPStruct()));// Operation rule.
  }

  protected void analyzeTask() {
    addOperationRule(new Assignment("task", metaOperation().task().taskName()));                   // Operation rule.
  }

  protected void analyzeEntityName() {
    addOperationRule(new Assignment("entityName", metaOperation().entity().name()));               // Operation rule.
  }

  protected void analyzeArgumentKeys() {
    addOperationRule(new Assignment("argumentKeys", metaOperation().argumentKeys()));              // Operation rule.
  }

  protected void analyzeResultKeys() {
    // The operation's resultKeys are published under the key "outputPartNames".
    addOperationRule(new Assignment("outputPartNames", metaOperation().resultKeys()));            // Operation rule.
  }

  public void analyzeD2WSAInputParameters() {
    // Each argument becomes metaInputParameter in turn, and the parameter rule helpers read it.
    NSArray parameters = metaOperation().arguments();
    int c = D2WSAUtil.count(parameters);
    for (int i = 0; i < c; i++) {
      setMetaInputParameter((D2WSAInputParameter)parameters.objectAtIndex(i));
      analyzeD2WSAInputParameter();
    }
  }

  /**
   * Input parameters can get both a translated name and a comparison key, while output parameters
   * only get the translated name.
   */
  public void analyzeD2WSAInputParameter() {
    analyzeParameterTranslatedAttributeName(true);
    analyzeComparisonKey();
  }

  public void analyzeD2WSAOutputParameters() {
    NSArray parameters = metaOperation().results();
    int c = D2WSAUtil.count(parameters);
    for (int i = 0; i < c; i++) {
      setMetaOutputParameter((D2WSAOutputParameter)parameters.objectAtIndex(i));
      analyzeD2WSAOutputParameter();
    }
  }

  public void analyzeD2WSAOutputParameter() {
    analyzeParameterTranslatedAttributeName(false);
  }

  //
  // Parameter Analysis
  //

  protected void analyzeParameterTranslatedAttributeName(boolean isInput) {
    // No rule is added for an untranslated parameter, so its name stays as published.
    boolean isTranslated = isInput ?
      metaInputParameter().isTranslated() : metaOutputParameter().isTranslated();
    if (isTranslated) {
      String propertyName = isInput ?
        metaInputParameter().propertyName() : metaOutputParameter().propertyName();
      addOperationAndParameterRule(new Assignment("translatedAttributeName", propertyName), isInput);
    }
  }

  protected void analyzeComparisonKey() {
    // A null operatorName adds no comparisonKey rule.
    String comparisonKey = metaInputParameter().operatorName();
    if (comparisonKey != null) {
      addOperationAndParameterRule(new Assignment("comparisonKey", comparisonKey), true);
    }
  }

  //
  // Pruning
  //

  protected void pruneModel() {
    // With testing false, the diagnostic prints below never run.
    boolean testing = false;
    _WSRuleModel model = model();
    NSArray rules = model._rules();
    // Walks the array fetched once before the loop, from the last index down to 0. For example,
    // with 3 rules it visits indexes 2, 1, 0.
    for (int i = D2WSAUtil.count(rules)-1; i >= 0; i--) {
      Rule rule = (Rule)rules.objectAtIndex(i);
      // Compares the author by reference, so only rules created through addRule are candidates;
      // other rules in the model are left alone.
      if (rule.author() == _WSRuleModel.WebAssistantAuthor) {
        // Drop the rule if the remaining rules already yield the same value.
        model._removeRule(rule);
        // Asks a context built from the rule's own left-hand side for the rule's key while the
        // rule is out of the model. If the rest of the model already answers "true" for
        // isServiceEnabled under serviceName=X, a rule assigning "true" stays removed.
        Object contextValue = context(rule.lhs()).valueForKey(rule.rhs().keyPath());
        if (!D2WSAUtil.stringEquals(rule.rhs().value(), contextValue)) {
          model._addRule(rule);
          if (testing) {
            System.out.println(rule.rhs().keyPath() + " <= " + rule.lhs());
            System.out.println(" rhs: " + rule.rhs().value() + " [" + D2WSAUtil.className(rule.rhs().value()) + "]");
            System.out.println(" context: " + contextValue + " [" + D2WSAUtil.className(contextValue) + "]");
          }
        }
      }
    }
  }

  protected D2WContext context(EOQualifier qualifier) {
    // Works on a copy from D2WSAUtil.safeContext so that keys set for one rule don't leak into
    // later lookups. A null qualifier, or any kind other than key/value or AND, leaves the copy
    // unchanged.
    D2WContext context = D2WSAUtil.safeContext(initialContext());
    if (qualifier instanceof EOKeyValueQualifier) {
      takeKeyValue(context, (EOKeyValueQualifier)qualifier);
    } else if (qualifier instanceof EOAndQualifier) {
      takeKeyValues(context, (EOAndQualifier)qualifier);
    }
    return context;
  }

  protected void takeKeyValue(NSKeyValueCoding coding, EOKeyValueQualifier keyValueQualifier) {
    // Replays the qualifier as an assignment: for serviceName = X, the context gets "serviceName"
    // set to X.
    coding.takeValueForKey(keyValueQualifier.value(), keyValueQualifier.key());
  }

  protected void takeKeyValues(NSKeyValueCoding coding, EOAndQualifier andQualifier) {
    // Each sub-qualifier is cast to EOKeyValueQualifier, which holds for every AND this class
    // builds, since each one combines only key/value qualifiers.
    NSArray qualifiers = andQualifier.qualifiers();
    int c = D2WSAUtil.count(qualifiers);
    for (int i = 0; i < c; i++) {
      takeKeyValue(coding, (EOKeyValueQualifier)qualifiers.objectAtIndex(i));
    }
  }

}
