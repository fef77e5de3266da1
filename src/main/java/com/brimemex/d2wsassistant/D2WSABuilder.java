package com.brimemex.d2wsassistant;

import com.brimemex.d2wsassistant.ui.D2WSAEntity;
import com.brimemex.d2wsassistant.ui.D2WSAFunction;
import com.brimemex.d2wsassistant.ui.D2WSAInputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAOperation;
import com.brimemex.d2wsassistant.ui.D2WSAOperator;
import com.brimemex.d2wsassistant.ui.D2WSAOutputParameter;
import com.brimemex.d2wsassistant.ui.D2WSAProperty;
import com.brimemex.d2wsassistant.ui.D2WSAServer;
import com.brimemex.d2wsassistant.ui.D2WSAService;
import com.brimemex.d2wsassistant.ui.D2WSATask;
import com.brimemex.directtoweb.D2WContext;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eoaccess.EOModel;
import com.brimemex.eoaccess.EOModelGroup;
import com.brimemex.eoaccess.EOProperty;
import com.brimemex.eoaccess.EORelationship;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableSet;
import com.brimemex.webservices.generation.WOServiceUtilities;

import java.util.Vector;

/**
 * Each accessor locks on its own, but one build sequence spans many accessor calls and cursor
 * reads, so the lock does not hold a whole sequence together.
 */
public class D2WSABuilder implements WOServiceUtilities.RuleSystemConstants {
	/**
	 * Given only to a server created in buildD2WSAServer; a server found by buildCaches keeps its
	 * own URL.
	 */
	protected static final String DefaultServerUrl = "http://localhost:8888";
	private final D2WContext _initialContext;
	private final EOEditingContext _editingContext;
	/**
	 * Cursor for the entity that buildD2WSAProperty attaches new properties to;
	 * buildD2WSAProperties and metaPropertyWithName move it before building.
	 */
	private D2WSAEntity _metaEntity;
	/**
	 * Name-to-entity map covering cached and newly built entities; null until buildD2WSAEntities
	 * has run.
	 */
	private NSDictionary _metaEntityMap;
	/**
	 * Only the entities already registered in the editing context when buildCaches ran.
	 */
	private NSDictionary _cachedMetaEntityMap;
	private D2WSAProperty _metaProperty;
	private D2WSAOperator _metaOperator;
	private NSDictionary _metaOperatorMap;
	private NSDictionary _cachedMetaOperatorMap;
	private D2WSATask _metaTask;
	private NSDictionary _metaTaskMap;
	private NSDictionary _cachedMetaTaskMap;
	private D2WSAOperation _metaOperation;
	private NSDictionary _metaOperationMap;
	private NSDictionary _cachedMetaOperationMap;
	/**
	 * Holds only the operations created by the last buildD2WSAOperations run, keyed by operation
	 * name; buildNewDefaultD2WSAFunctions reads its keys.
	 */
	private NSDictionary _insertedMetaOperationMap;
	private D2WSAInputParameter _metaInputParameter;
	private D2WSAOutputParameter _metaOutputParameter;
	private D2WSAServer _metaServer;
	/**
	 * Last D2WSAServer met while scanning registered objects, or null if there was none.
	 */
	private D2WSAServer _cachedMetaServer;
	private D2WSAService _metaService;
	private D2WSAFunction _metaFunction;

	public D2WSABuilder(D2WContext d2wContext, EOEditingContext editingContext) {
		if (null == d2wContext) throw new IllegalArgumentException("D2W context cannot be null");
		if (null == editingContext) throw new IllegalArgumentException("Editing context cannot be null");
		_initialContext = d2wContext;
		_editingContext = editingContext;
	}

	public D2WContext initialContext() {
		return _initialContext;
	}

	public EOEditingContext editingContext() {
		return _editingContext;
	}

	/**
	 * Null is skipped, so setMetaOperation(null) clears the operation cursor without touching the
	 * editing context.
	 */
	protected void registerMetaObject(EOEnterpriseObject enterpriseObject) {
		if (null != enterpriseObject) editingContext().insertObject(enterpriseObject);
	}

	public synchronized D2WSAEntity metaEntity() {
		return _metaEntity;
	}
	/**
	 * Like every public cursor setter, this both stores the value and inserts it into the editing
	 * context.
	 */
	public synchronized void setMetaEntity(D2WSAEntity newMetaEntity) {
		_metaEntity = newMetaEntity;
		registerMetaObject(newMetaEntity);
	}

	protected synchronized NSDictionary metaEntityMap() {
		return _metaEntityMap;
	}
	protected synchronized void setMetaEntityMap(NSDictionary newMetaEntityMap) {
		_metaEntityMap = newMetaEntityMap;
	}
	/**
	 * Returns null for an unknown name; metaEntityMap() is null before buildD2WSAEntities, so
	 * calling earlier throws NullPointerException.
	 */
	protected D2WSAEntity metaEntityWithName(String entityName) {
		return (D2WSAEntity)metaEntityMap().valueForKey(entityName);
	}

	protected synchronized NSDictionary cachedMetaEntityMap() {
		return _cachedMetaEntityMap;
	}
	protected synchronized void setCachedMetaEntityMap(NSDictionary newCachedMetaEntityMap) {
		_cachedMetaEntityMap = newCachedMetaEntityMap;
	}

	public synchronized D2WSAProperty metaProperty() {
		return _metaProperty;
	}
	public synchronized void setMetaProperty(D2WSAProperty newMetaProperty) {
		_metaProperty = newMetaProperty;
		registerMetaObject(newMetaProperty);
	}
	/**
	 * Scans the entity's properties in order and returns the first whose name matches exactly; the
	 * entity name must be in metaEntityMap, since a null entity fails at properties(). A miss
	 * creates a new non-adjunct property with no destination, and leaves both the metaEntity and
	 * metaProperty cursors moved to that entity and property.
	 */
	protected D2WSAProperty metaPropertyWithName(String entityName, String propertyName) {
		D2WSAEntity metaEntity = metaEntityWithName(entityName);
		NSArray properties = metaEntity.properties();
		int c = D2WSAUtil.count(properties);
		for (int i = 0; i < c; i++) {
			D2WSAProperty property = (D2WSAProperty)properties.objectAtIndex(i);
			if (property.name().equals(propertyName)) {
				return property;
			}
		}
		// If the property isn't found then this is an out-of-band property
		// which isn't represented in the meta-entity.  So, create this property
		// here.
		setMetaEntity(metaEntity);
		// Relies on the metaEntity cursor set just above, which is why setMetaEntity must come
		// first; the new property is then read back from the metaProperty cursor.
		buildD2WSAProperty(propertyName, null, false);
		return metaProperty();
	}

	public synchronized D2WSAOperator metaOperator() {
		return _metaOperator;
	}
	public synchronized void setMetaOperator(D2WSAOperator newMetaOperator) {
		_metaOperator = newMetaOperator;
		registerMetaObject(newMetaOperator);
	}

	protected synchronized NSDictionary metaOperatorMap() {
		return _metaOperatorMap;
	}
	protected synchronized void setMetaOperatorMap(NSDictionary newMetaOperatorMap) {
		_metaOperatorMap = newMetaOperatorMap;
	}
	/**
	 * Null when the name was not among the operator names, which leaves a parameter without a
	 * search operator.
	 */
	protected D2WSAOperator metaOperatorWithName(String operatorName) {
		return (D2WSAOperator)metaOperatorMap().valueForKey(operatorName);
	}

	protected synchronized NSDictionary cachedMetaOperatorMap() {
		return _cachedMetaOperatorMap;
	}
	protected synchronized void setCachedMetaOperatorMap(NSDictionary newCachedMetaOperatorMap) {
		_cachedMetaOperatorMap = newCachedMetaOperatorMap;
	}

	public synchronized D2WSATask metaTask() {
		return _metaTask;
	}
	public synchronized void setMetaTask(D2WSATask newMetaTask) {
		_metaTask = newMetaTask;
		registerMetaObject(newMetaTask);
	}

	protected synchronized NSDictionary metaTaskMap() {
		return _metaTaskMap;
	}
	protected synchronized void setMetaTaskMap(NSDictionary newMetaTaskMap) {
		_metaTaskMap = newMetaTaskMap;
	}
	/**
	 * Null for a task name the rules never listed; buildD2WSAOperation treats that as a reason to
	 * skip the operation.
	 */
	protected D2WSATask metaTaskWithName(String taskName) {
		return (D2WSATask)metaTaskMap().valueForKey(taskName);
	}

	protected synchronized NSDictionary cachedMetaTaskMap() {
		return _cachedMetaTaskMap;
	}
	protected synchronized void setCachedMetaTaskMap(NSDictionary newCachedMetaTaskMap) {
		_cachedMetaTaskMap = newCachedMetaTaskMap;
	}

	public synchronized D2WSAOperation metaOperation() {
		return _metaOperation;
	}
	public synchronized void setMetaOperation(D2WSAOperation newMetaOperation) {
		_metaOperation = newMetaOperation;
		registerMetaObject(newMetaOperation);
	}
	protected synchronized NSDictionary metaOperationMap() {
		return _metaOperationMap;
	}
	protected synchronized void setMetaOperationMap(NSDictionary newMetaOperationMap) {
		_metaOperationMap = newMetaOperationMap;
	}
	protected D2WSAOperation metaOperationWithName(String operationName) {
		return (D2WSAOperation)metaOperationMap().valueForKey(operationName);
	}

	protected synchronized NSDictionary cachedMetaOperationMap() {
		return _cachedMetaOperationMap;
	}
	protected synchronized void setCachedMetaOperationMap(NSDictionary newCachedMetaOperationMap) {
		_cachedMetaOperationMap = newCachedMetaOperationMap;
	}
	/**
	 * Null until buildD2WSAOperations has run.
	 */
	protected synchronized NSDictionary insertedMetaOperationMap() {
		return _insertedMetaOperationMap;
	}
	protected synchronized void setInsertedMetaOperationMap(NSDictionary newInsertedMetaOperationMap) {
		_insertedMetaOperationMap = newInsertedMetaOperationMap;
	}

	public synchronized D2WSAInputParameter metaInputParameter() {
		return _metaInputParameter;
	}
	public synchronized void setMetaInputParameter(D2WSAInputParameter newMetaInputParameter) {
		_metaInputParameter = newMetaInputParameter;
		registerMetaObject(newMetaInputParameter);
	}

	public synchronized D2WSAOutputParameter metaOutputParameter() {
		return _metaOutputParameter;
	}
	public synchronized void setMetaOutputParameter(D2WSAOutputParameter newMetaOutputParameter) {
		_metaOutputParameter = newMetaOutputParameter;
		registerMetaObject(newMetaOutputParameter);
	}

	public synchronized D2WSAServer metaServer() {
		return _metaServer;
	}
	public synchronized void setMetaServer(D2WSAServer newMetaServer) {
		_metaServer = newMetaServer;
		registerMetaObject(newMetaServer);
	}

	protected synchronized D2WSAServer cachedMetaServer() {
		return _cachedMetaServer;
	}
	protected synchronized void setCachedMetaServer(D2WSAServer newCachedMetaServer) {
		_cachedMetaServer = newCachedMetaServer;
	}
	/**
	 * Returns the first service in the server's list whose isDefault is true, or null if none is
	 * marked default.
	 */
	protected D2WSAService _defaultMetaService(D2WSAServer metaServer) {
		NSArray services = metaServer.services();
		int c = D2WSAUtil.count(services);
		for (int i = 0; i < c; i++) {
			D2WSAService service = (D2WSAService)services.objectAtIndex(i);
			if (D2WSAUtil.booleanValue(service.isDefault())) {
				return service;
			}
		}
		return null;
	}
	public synchronized D2WSAService metaService() {
		return _metaService;
	}
	public synchronized void setMetaService(D2WSAService newMetaService) {
		_metaService = newMetaService;
		registerMetaObject(newMetaService);
	}
	/**
	 * Sets the cursor without inserting, for a service taken from a server that is already
	 * registered.
	 */
	protected synchronized void _setMetaService(D2WSAService newMetaService) {
		_metaService = newMetaService;
	}

	public synchronized D2WSAFunction metaFunction() {
		return _metaFunction;
	}
	public synchronized void setMetaFunction(D2WSAFunction newMetaFunction) {
		_metaFunction = newMetaFunction;
		registerMetaObject(newMetaFunction);
	}

	protected D2WContext context() {
		return D2WSAUtil.safeContext(initialContext());
	}

	/**
	 * Each contextWith variant starts from context() and sets only the keys its rule lookups are
	 * keyed on.
	 */
	protected D2WContext contextWithOperator(String operatorName) {
		D2WContext context = context();
		context.takeValueForKey(operatorName, "operatorName");
		return context;
	}

	protected D2WContext contextWithOperation(String operationName) {
		D2WContext context = context();
		context.takeValueForKey(operationName, "operationName");
		return context;
	}

	/**
	 * Adds the model entity and the parameter as property key, so rules that match on entity and
	 * property can fire for one operation argument or result.
	 */
	protected D2WContext contextWithOperationAndEntityAndParameter(String operationName, String entityName, String parameterName) {
		D2WContext context = contextWithOperation(operationName);
		context.setEntity(modelGroup().entityNamed(entityName));
		context.setPropertyKey(parameterName);
		return context;
	}

	protected D2WContext contextWithService(String serviceName) {
		D2WContext context = context();
		context.takeValueForKey(serviceName, "serviceName");
		return context;
	}

	/**
	 * Setting the task to "WSDL" makes the isOperationEnabled rule answer whether WSDL generation
	 * is allowed for the service, not whether an operation is enabled.
	 */
	protected D2WContext contextWithServiceAndWSDLTask(String serviceName) {
		D2WContext context = contextWithService(serviceName);
		context.takeValueForKey("WSDL", "task");
		return context;
	}

	protected D2WContext contextWithServiceAndOperation(String serviceName, String operationName) {
		D2WContext context = contextWithService(serviceName);
		context.takeValueForKey(operationName, "operationName");
		return context;
	}

	/**
	 * Copies the Vector of inferred values into an NSArray in the same order; a null Vector gives
	 * an empty array.
	 */
	protected NSArray allPossibleValuesForKey(String key) {
		Vector vector = context().inferAllPossibleValuesForKey(key);
		int size = (null == vector) ? 0 : vector.size();
		NSMutableArray values = new NSMutableArray(size);
		for (int i = 0; i < size; i++) {
			values.addObject(vector.elementAt(i));
		}
		return values;
	}

	/**
	 * Throws IllegalStateException rather than returning null, so every caller can use the group
	 * directly.
	 */
	protected EOModelGroup modelGroup() {
		EOModelGroup modelGroup = (EOModelGroup)context().valueForKey("modelGroup");
		if (null == modelGroup) throw new IllegalStateException("Model group cannot be null!");
		return modelGroup;
	}

	protected NSArray operatorNames() {
		return allPossibleValuesForKey("assistantComparisonKey");
	}

	protected Boolean isOperatorDefault(String operatorName) {
		return D2WSAUtil.booleanObject(contextWithOperator(operatorName).valueForKey("isDefaultOperator"));
	}

	protected NSArray taskNames() {
		return allPossibleValuesForKey("assistantTaskName");
	}

	/**
	 * Union of the operation names over all services; the set drops duplicates, so services A with
	 * [x, y] and B with [y, z] give x, y and z once each.
	 */
	protected NSArray allOperationNames() {
		NSArray serviceNames = serviceNames();
		NSMutableSet set = new NSMutableSet();
		int c = D2WSAUtil.count(serviceNames);
		for (int i = 0; i < c; i++) {
			set.addObjectsFromArray(allOperationNames((String)serviceNames.objectAtIndex(i)));
		}
		return set.allObjects();
	}

	protected String operationClassName(String operationName) {
		return (String)contextWithOperation(operationName).valueForKey("operationClassName");
	}
	
	/**
	 * First service in serviceNames order whose isDefaultService rule is true; null when none is.
	 */
	protected String defaultServiceName() {
		NSArray serviceNames = serviceNames();
		int c = D2WSAUtil.count(serviceNames);
		for (int i = 0; i < c; i++) {
			String serviceName = (String)serviceNames.objectAtIndex(i);
			if (isServiceDefault(serviceName)) return serviceName;
		}
		return null;
	}

	protected NSArray operationNames(String serviceName) {
		return (NSArray)contextWithService(serviceName).valueForKey("operationNames");
	}
	
	/**
	 * Operations that a service has in allOperationNames but not in operationNames; for all [a, b,
	 * c] and operationNames [b] the result is [a, c]. The mutable clone keeps the rule's array
	 * unchanged.
	 */
	protected NSArray defaultOperationNames(String serviceName) {
		NSMutableArray defaultOperationNames = allOperationNames(serviceName).mutableClone();
		defaultOperationNames.removeObjectsInArray(operationNames(serviceName));
		return defaultOperationNames;
	}
	
	/**
	 * An operation counts as default only if it is among the default operations of the default
	 * service.
	 */
	protected Boolean isOperationDefault(String operationName) {
		return new Boolean(defaultOperationNames(defaultServiceName()).containsObject(operationName));
	}
	
	protected Boolean isOperationFrozen(String operationName) {
		return D2WSAUtil.booleanObject(contextWithOperation(operationName).valueForKey("isOperationFrozen"));
	}

	protected Boolean returnsSOAPStruct(String operationName) {
		return D2WSAUtil.booleanObject(contextWithOperation(operationName).valueForKey("returnsSOAPStruct"));
	}
  
	protected String taskName(String operationName) {
		return (String)contextWithOperation(operationName).valueForKey("task");
	}

	protected String entityName(String operationName) {
		return (String)contextWithOperation(operationName).valueForKey("entityName");
	}

	protected NSArray argumentKeys(String operationName) {
		return (NSArray)contextWithOperation(operationName).valueForKey("argumentKeys");
	}

	protected NSArray resultKeys(String operationName) {
		return (NSArray)contextWithOperation(operationName).valueForKey("outputPartNames");
	}

	/**
	 * Callers treat an empty result as "no translation" and use the parameter name itself as the
	 * property name.
	 */
	protected String translatedAttributeName(String operationName, String entityName, String parameterName) {
		return (String)contextWithOperationAndEntityAndParameter(operationName, entityName, parameterName).valueForKey("translatedAttributeName");
	}

	protected String operatorName(String operationName, String entityName, String parameterName) {
		return (String)contextWithOperationAndEntityAndParameter(operationName, entityName, parameterName).valueForKey("comparisonKey");
	}

	protected String gidArgumentKey() {
		return (String)context().valueForKey("gidArgumentKey");
	}

	protected String unspecifiedArgumentKey() {
		return (String)context().valueForKey("unspecifiedArgumentKey");
	}

	protected NSArray serviceNames() {
		return (NSArray)context().valueForKey("serviceNames");
	}

	protected Boolean isServiceEnabled(String serviceName) {
		return D2WSAUtil.booleanObject(contextWithService(serviceName).valueForKey("isServiceEnabled"));
	}

	protected Boolean isServiceDefault(String serviceName) {
		return D2WSAUtil.booleanObject(contextWithService(serviceName).valueForKey("isDefaultService"));
	}

	protected Boolean isTransactionEnabled(String serviceName) {
		return D2WSAUtil.booleanObject(contextWithService(serviceName).valueForKey("isTransactionEnabled"));
	}

	protected Boolean allowsWSDLGeneration(String serviceName) {
		return D2WSAUtil.booleanObject(contextWithServiceAndWSDLTask(serviceName).valueForKey("isOperationEnabled"));
	}

	protected NSArray publicEntityNames(String serviceName) {
		return (NSArray)contextWithService(serviceName).valueForKey("publicEntityNames");
	}

	protected NSArray allOperationNames(String serviceName) {
		return (NSArray)contextWithService(serviceName).valueForKey("allOperationNames");
	}

	protected Boolean isOperationEnabled(String serviceName, String operationName) {
		return D2WSAUtil.booleanObject(contextWithServiceAndOperation(serviceName, operationName).valueForKey("isOperationEnabled"));
	}

	/**
	 * The order matters: properties need the full entity map, operations need the task, entity and
	 * operator maps, and the server step needs the operation map and the inserted-operation map.
	 */
	public void buildD2WSA() {
		buildCaches();
		buildD2WSAEntities();
		buildD2WSAOperators();
		buildD2WSATasks();
		buildD2WSAOperations();
		buildD2WSAServer();
	}

	/**
	 * Indexes what is already in the editing context so the later steps do not build duplicates.
	 * Each map is keyed by the object's name; if two objects share a name, the later one in
	 * registeredObjects replaces the earlier, and with several servers the last one wins.
	 */
	public void buildCaches() {
		NSArray objects = editingContext().registeredObjects();
		NSMutableDictionary metaEntityMap = new NSMutableDictionary();
		NSMutableDictionary metaOperatorMap = new NSMutableDictionary();
		NSMutableDictionary metaTaskMap = new NSMutableDictionary();
		NSMutableDictionary metaOperationMap = new NSMutableDictionary();
		D2WSAServer metaServer = null;
		int c = D2WSAUtil.count(objects);
		for (int i = 0; i < c; i++) {
			Object object = objects.objectAtIndex(i);
			if (object instanceof D2WSAEntity) {
				metaEntityMap.takeValueForKey(object, ((D2WSAEntity)object).name());
			} else if (object instanceof D2WSAOperator) {
				metaOperatorMap.takeValueForKey(object, ((D2WSAOperator)object).operatorName());
			} else if (object instanceof D2WSATask) {
				metaTaskMap.takeValueForKey(object, ((D2WSATask)object).taskName());
			} else if (object instanceof D2WSAOperation) {
				metaOperationMap.takeValueForKey(object, ((D2WSAOperation)object).operationName());
			} else if (object instanceof D2WSAServer) {
				metaServer = (D2WSAServer)object;
			}
		}
		setCachedMetaEntityMap(metaEntityMap);
		setCachedMetaOperatorMap(metaOperatorMap);
		setCachedMetaTaskMap(metaTaskMap);
		setCachedMetaOperationMap(metaOperationMap);
		setCachedMetaServer(metaServer);
	}
	
	/**
	 * Runs in two passes: first every model entity missing from the cache gets a meta entity, then
	 * the map is stored, and only then are properties built for the new entities. Properties look
	 * up destination entities in metaEntityMap, so building them in the first pass would miss
	 * destinations created later in the loop.
	 */
	public void buildD2WSAEntities() {
		// Copies the cache so that cachedMetaEntityMap keeps only the entities that existed before
		// this run.
		NSDictionary map = new NSMutableDictionary(cachedMetaEntityMap());
		NSMutableArray insertedArray = new NSMutableArray(32);
		NSArray models = modelGroup().models();
		int c = D2WSAUtil.count(models);
		for (int i = 0; i < c; i++) {
			NSArray entities = ((EOModel)models.objectAtIndex(i)).entities();
			int d = D2WSAUtil.count(entities);
			for (int j = 0; j < d; j++) {
				EOEntity entity = (EOEntity)entities.objectAtIndex(j);
				String name = entity.name();
				if (null == map.valueForKey(name)) {
					buildD2WSAEntity(entity);
					// Reads back the cursor that buildD2WSAEntity has just set to the new entity.
					map.takeValueForKey(metaEntity(), name);
					insertedArray.addObject(entity);
				}
			}
		}
		setMetaEntityMap(map);
		int c2 = D2WSAUtil.count(insertedArray);
		for (int i = 0; i < c2; i++) {
			buildD2WSAProperties((EOEntity)insertedArray.objectAtIndex(i));
		}
	}

	public void buildD2WSAEntity(EOEntity entity) {
		setMetaEntity(new D2WSAEntity());
		metaEntity().setName(entity.name());
	}

	/**
	 * Builds one property per class property of the entity, giving relationships their destination
	 * and marking the property named by gidArgumentKey as adjunct. If no class property has that
	 * name, an adjunct property with that name is added. For class properties [name, owner→Person]
	 * and key "gid", the entity gets name, owner with destination Person, and an adjunct gid.
	 */
	public void buildD2WSAProperties(EOEntity entity) {
		// Moves the entity cursor because buildD2WSAProperty attaches each property to
		// metaEntity().
		setMetaEntity((D2WSAEntity)metaEntityMap().valueForKey(entity.name()));
		NSArray classProperties = entity.classProperties();
		String gidArgumentKey = gidArgumentKey();
		boolean hasGid = false;
		int c = D2WSAUtil.count(classProperties);
		for (int i = 0; i < c; i++) {
			EOProperty property = (EOProperty)classProperties.objectAtIndex(i);
			String name = property.name();
			boolean isAdjunct = D2WSAUtil.equals(gidArgumentKey, name);
			buildD2WSAProperty(name, property instanceof EORelationship ? ((EORelationship)property).destinationEntity() : null, isAdjunct);
			if (isAdjunct) hasGid = true;
		}
		if (!hasGid) {
			buildD2WSAProperty(gidArgumentKey, null, true);
		}
	}

	/**
	 * Attaches the new property to the current metaEntity cursor, so that cursor must be set
	 * first. The destination link is made only when the destination's meta entity is in
	 * metaEntityMap; otherwise the property has no destination.
	 */
	public void buildD2WSAProperty(String propertyName, EOEntity destinationEntity, boolean isAdjunct) {
		setMetaProperty(new D2WSAProperty());
		metaProperty().setName(propertyName);
		metaProperty().setIsAdjunct(new Boolean(isAdjunct));
		metaProperty().addObjectToBothSidesOfRelationshipWithKey(metaEntity(), "entity");
		if (destinationEntity != null) {
			D2WSAEntity destinationMetaEntity = (D2WSAEntity)metaEntityMap().valueForKey(destinationEntity.name());
			if (destinationMetaEntity != null) {
				metaProperty().addObjectToBothSidesOfRelationshipWithKey(destinationMetaEntity, "destinationEntity");
			}
		}
	}

	/**
	 * Same pattern as entities: copy the cache, then create an operator only for each
	 * rule-supplied name not yet mapped.
	 */
	public void buildD2WSAOperators() {
		NSDictionary map = new NSMutableDictionary(cachedMetaOperatorMap());
		NSArray names = operatorNames();
		int c = D2WSAUtil.count(names);
		for (int i = 0; i < c; i++) {
			String name = (String)names.objectAtIndex(i);
			if (null == map.valueForKey(name)) {
				buildD2WSAOperator(name);
				map.takeValueForKey(metaOperator(), name);
			}
		}
		setMetaOperatorMap(map);
	}

	/**
	 * The default flag comes from the isDefaultOperator rule evaluated with this operator name.
	 */
	public void buildD2WSAOperator(String operatorName) {
		setMetaOperator(new D2WSAOperator());
		metaOperator().setOperatorName(operatorName);
		metaOperator().setIsDefault(isOperatorDefault(operatorName));
	}
	
	/**
	 * Tasks carry only their name; operations find them by the name the task rule returns.
	 */
	public void buildD2WSATasks() {
		NSDictionary map = new NSMutableDictionary(cachedMetaTaskMap());
		NSArray names = taskNames();
		int c = D2WSAUtil.count(names);
		for (int i = 0; i < c; i++) {
			String name = (String)names.objectAtIndex(i);
			if (null == map.valueForKey(name)) {
				buildD2WSATask(name);
				map.takeValueForKey(metaTask(), name);
			}
		}
		setMetaTaskMap(map);
	}
	
	public void buildD2WSATask(String taskName) {
		setMetaTask(new D2WSATask());
		metaTask().setTaskName(taskName);
	}
	
	/**
	 * Creates operations for names missing from the cache and records the new ones a second time
	 * in insertedMap. A name whose operation has no known task is left out of both maps.
	 */
	public void buildD2WSAOperations() {
		NSArray names = allOperationNames();
		NSDictionary map = new NSMutableDictionary(cachedMetaOperationMap());
		NSDictionary insertedMap = new NSMutableDictionary();
		int c = D2WSAUtil.count(names);
		for (int i = 0; i < c; i++) {
			String name = (String)names.objectAtIndex(i);
			if (null == map.valueForKey(name)) {
				buildD2WSAOperation(name);
				// buildD2WSAOperation sets the cursor to null when it builds nothing, so a
				// previous operation is never mapped under this name.
				D2WSAOperation operation = metaOperation();
				if (null != operation) {
					map.takeValueForKey(operation, name);
					insertedMap.takeValueForKey(operation, name);
				}
			}
		}
		setMetaOperationMap(map);
		setInsertedMetaOperationMap(insertedMap);
	}
	
	/**
	 * Builds nothing unless the operation's task rule names a known task. The class name is set
	 * only for frozen operations. The entity must resolve to a known meta entity, because the
	 * parameter builders read metaOperation().entity().name().
	 */
	public void buildD2WSAOperation(String operationName) {
		D2WSATask task = metaTaskWithName(taskName(operationName));
		if (null != task) {
			setMetaOperation(new D2WSAOperation());
			metaOperation().setOperationName(operationName);
			Boolean isOperationFrozen = isOperationFrozen(operationName);
			metaOperation().setIsFrozen(isOperationFrozen);
			if (D2WSAUtil.booleanValue(isOperationFrozen)) {
				metaOperation().setClassName(operationClassName(operationName));
			}
			metaOperation().setIsDefault(isOperationDefault(operationName));
			metaOperation().setReturnsSOAPStruct(returnsSOAPStruct(operationName));
			metaOperation().setTask(task);
			metaOperation().setEntity(metaEntityWithName(entityName(operationName)));
			// Both parameter builders read the operation from the metaOperation cursor, so they
			// must run while it still points here.
			buildD2WSAInputParameters();
			buildD2WSAOutputParameters();
		} else {
			setMetaOperation(null);
		}
	}

	/**
	 * Parameter indexes follow the order of the argumentKeys array, starting at zero.
	 */
	public void buildD2WSAInputParameters() {
		NSArray parameterNames = argumentKeys(metaOperation().operationName());
		int c = D2WSAUtil.count(parameterNames);
		for (int i = 0; i < c; i++) {
			buildD2WSAInputParameter((String)parameterNames.objectAtIndex(i), i);
		}
	}

	/**
	 * Links the parameter to a property of the operation's entity, chosen by the translated
	 * attribute name or, when that is empty, by the public name. For parameter "customerName"
	 * translated to "name", the property "name" is used; with no translation it is "customerName".
	 * A missing property is created by metaPropertyWithName. The search operator comes from the
	 * comparisonKey rule and is null if that name is not in the operator map.
	 */
	protected void buildD2WSAInputParameter(String parameterName, int index) {
		String operationName = metaOperation().operationName();
		String entityName = metaOperation().entity().name();
		String translatedAttributeName = translatedAttributeName(operationName, entityName, parameterName);
		setMetaInputParameter(new D2WSAInputParameter());
		metaInputParameter().setPublicName(parameterName);
		metaInputParameter().setIndex(new Integer(index));
		// The lookup below may move the metaEntity and metaProperty cursors, but not metaOperation
		// or metaInputParameter, so the parameter and operation used here stay the same.
		metaOperation().addObjectToBothSidesOfRelationshipWithKey(metaInputParameter(), "arguments");
		metaInputParameter().setProperty(metaPropertyWithName(entityName, D2WSAUtil.isEmpty(translatedAttributeName) ? parameterName : translatedAttributeName));
		metaInputParameter().setSearchOperator(metaOperatorWithName(operatorName(operationName, entityName, parameterName)));
	}

	public void buildD2WSAOutputParameters() {
		NSArray parameterNames = resultKeys(metaOperation().operationName());
		int c = D2WSAUtil.count(parameterNames);
		for (int i = 0; i < c; i++) {
			buildD2WSAOutputParameter((String)parameterNames.objectAtIndex(i), i);
		}
	}

	/**
	 * Works like buildD2WSAInputParameter but adds to "results" and sets no search operator.
	 */
	protected void buildD2WSAOutputParameter(String parameterName, int index) {
		String operationName = metaOperation().operationName();
		String entityName = metaOperation().entity().name();
		String translatedAttributeName = translatedAttributeName(operationName, entityName, parameterName);
		setMetaOutputParameter(new D2WSAOutputParameter());
		metaOutputParameter().setPublicName(parameterName);
		metaOutputParameter().setIndex(new Integer(index));
		metaOperation().addObjectToBothSidesOfRelationshipWithKey(metaOutputParameter(), "results");
		metaOutputParameter().setProperty(metaPropertyWithName(entityName, D2WSAUtil.isEmpty(translatedAttributeName) ? parameterName : translatedAttributeName));
	}

	/**
	 * A server and its services are built only when none was registered before. If one exists, its
	 * services stay as they are and only operations created in this run are added as functions of
	 * its default service.
	 */
	public void buildD2WSAServer() {
		D2WSAServer server = cachedMetaServer();
		if (null == server) {
			setMetaServer(new D2WSAServer());
			metaServer().setServerUrl(DefaultServerUrl);
			metaServer().setUnspecifiedArgumentKey(unspecifiedArgumentKey());
			buildD2WSAServices();
		} else {
			buildNewDefaultD2WSAFunctions();
		}
	}

	public void buildD2WSAServices() {
		NSArray serviceNames = serviceNames();
		int c = D2WSAUtil.count(serviceNames);
		for (int i = 0; i < c; i++) {
			buildD2WSAService((String)serviceNames.objectAtIndex(i));
		}
	}

	/**
	 * Reads the service flags from rules keyed on the service name, then adds its public entities
	 * and functions, and links it to the server last.
	 */
	public void buildD2WSAService(String serviceName) {
		setMetaService(new D2WSAService());
		metaService().setServiceName(serviceName);
		metaService().setEnabled(isServiceEnabled(serviceName));
		metaService().setIsDefault(isServiceDefault(serviceName));
		metaService().setTransactionEnabled(isTransactionEnabled(serviceName));
		metaService().setAllowsWSDLGeneration(allowsWSDLGeneration(serviceName));
		buildD2WSAAppointments();
		buildD2WSAFunctions();
		metaService().addObjectToBothSidesOfRelationshipWithKey(metaServer(), "server");
	}

	public void buildD2WSAAppointments() {
		NSArray publicEntityNames = publicEntityNames(metaService().serviceName());
		int c = D2WSAUtil.count(publicEntityNames);
		for (int i = 0; i < c; i++) {
			buildD2WSAAppointment((String)publicEntityNames.objectAtIndex(i));
		}
	}

	public void buildD2WSAAppointment(String entityName) {
		// Uses whatever metaEntityWithName returns for the name the publicEntityNames rule
		// supplies.
		metaService().addObjectToBothSidesOfRelationshipWithKey(metaEntityWithName(entityName), "publicEntities");
	}

	public void buildD2WSAFunctions() {
		NSArray allOperationNames = allOperationNames(metaService().serviceName());
		int c = D2WSAUtil.count(allOperationNames);
		for (int i = 0; i < c; i++) {
			buildD2WSAFunction((String)allOperationNames.objectAtIndex(i));
		}
	}

	/**
	 * Skips names with no mapped operation, such as operations built without a task. The enabled
	 * flag comes from the rule keyed on both the current service and the operation.
	 */
	public void buildD2WSAFunction(String operationName) {
		D2WSAOperation operation = metaOperationWithName(operationName);
		if (null != operation) {
			setMetaFunction(new D2WSAFunction());
			metaFunction().setEnabled(isOperationEnabled(metaService().serviceName(), operationName));
			metaFunction().addObjectToBothSidesOfRelationshipWithKey(metaService(), "service");
			metaFunction().addObjectToBothSidesOfRelationshipWithKey(operation, "operation");
		}
	}

	/**
	 * The default service must exist whenever an operation was inserted, because
	 * buildD2WSAFunction reads metaService().serviceName(). _setMetaService is used because that
	 * service is already registered in the editing context.
	 */
	public void buildNewDefaultD2WSAFunctions() {
		_setMetaService(_defaultMetaService(cachedMetaServer()));
		NSArray newOperationNames = insertedMetaOperationMap().allKeys();
		int c = D2WSAUtil.count(newOperationNames);
		for (int i = 0; i < c; i++) {
			buildD2WSAFunction((String)newOperationNames.objectAtIndex(i));
		}
	}
}
