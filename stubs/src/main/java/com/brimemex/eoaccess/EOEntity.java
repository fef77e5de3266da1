// Stand-in for the framework's EOEntity: a named entity of an EOModel with attributes, relationships, class
// properties, primary key attributes and named fetch specifications.
package com.brimemex.eoaccess;

import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import java.io.Serializable;

public class EOEntity implements Serializable {
  private static final long serialVersionUID = 1L;

  private String _name;
  private EOModel _model;
  private final NSMutableArray _attributes = new NSMutableArray();
  private final NSMutableArray _relationships = new NSMutableArray();
  private NSArray _classProperties = NSArray.EmptyArray;
  private NSArray _primaryKeyAttributes = NSArray.EmptyArray;
  private final NSMutableDictionary _fetchSpecifications = new NSMutableDictionary();

  public EOEntity() {
  }

  public String name() {
    return _name;
  }

  public void setName(String name) {
    _name = name;
  }

  public EOModel model() {
    return _model;
  }

  void _setModel(EOModel model) {
    _model = model;
  }

  public NSArray attributes() {
    return _attributes.immutableClone();
  }

  /**
   * Adds the attribute without checking its name, so a name already used by another attribute or
   * relationship is accepted and attributeNamed then gives the first match; the framework's
   * EOEntity throws instead when the name is already in use.
   */
  public void addAttribute(EOAttribute attribute) {
    attribute._setEntity(this);
    _attributes.addObject(attribute);
  }

  public EOAttribute attributeNamed(String name) {
    for (Object a : _attributes) if (java.util.Objects.equals(((EOAttribute) a).name(), name)) return (EOAttribute) a;
    return null;
  }

  public void addRelationship(EORelationship relationship) {
    relationship._setEntity(this);
    _relationships.addObject(relationship);
  }

  public EORelationship relationshipNamed(String name) {
    for (Object r : _relationships) if (java.util.Objects.equals(((EORelationship) r).name(), name)) return (EORelationship) r;
    return null;
  }

  /** The attributes and relationships that objects of the entity show (EOProperty elements). */
  public NSArray classProperties() {
    return _classProperties;
  }

  public void setClassProperties(NSArray properties) {
    _classProperties = properties == null ? NSArray.EmptyArray : properties.immutableClone();
  }

  public void setPrimaryKeyAttributes(NSArray attributes) {
    _primaryKeyAttributes = attributes == null ? NSArray.EmptyArray : attributes.immutableClone();
  }

  public NSArray primaryKeyAttributeNames() {
    return (NSArray) _primaryKeyAttributes.valueForKey("name");
  }

  public void addFetchSpecification(EOFetchSpecification fetchSpecification, String name) {
    _fetchSpecifications.setObjectForKey(fetchSpecification, name);
  }

  public String toString() {
    return "EOEntity[" + _name + "]";
  }
}
