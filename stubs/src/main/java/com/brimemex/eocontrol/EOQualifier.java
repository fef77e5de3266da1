// Stand-in for the framework's EOQualifier: a serializable condition evaluated on an object through key-value
// coding; the operator selectors used by EOKeyValueQualifier.
package com.brimemex.eocontrol;

import com.brimemex.foundation.NSSelector;
import java.io.Serializable;

public abstract class EOQualifier implements Serializable {
  private static final long serialVersionUID = 1L;

  private static final Class<?>[] _ObjectParameter = new Class<?>[] {Object.class};

  public static final NSSelector QualifierOperatorEqual = new NSSelector("isEqualTo", _ObjectParameter);
  public static final NSSelector QualifierOperatorNotEqual = new NSSelector("isNotEqualTo", _ObjectParameter);
  public static final NSSelector QualifierOperatorLessThan = new NSSelector("isLessThan", _ObjectParameter);
  public static final NSSelector QualifierOperatorGreaterThan = new NSSelector("isGreaterThan", _ObjectParameter);
  public static final NSSelector QualifierOperatorLessThanOrEqualTo = new NSSelector("isLessThanOrEqualTo", _ObjectParameter);
  public static final NSSelector QualifierOperatorGreaterThanOrEqualTo = new NSSelector("isGreaterThanOrEqualTo", _ObjectParameter);
  public static final NSSelector QualifierOperatorCaseInsensitiveLike = new NSSelector("isCaseInsensitiveLike", _ObjectParameter);

  /** True when the object (anything key-value coding reaches) satisfies this qualifier. */
  public abstract boolean evaluateWithObject(Object object);
}
