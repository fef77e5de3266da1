/*
 * Checks how the ui records behave once inserted into an editing context. Each test gets one
 * server already linked to one service, and operation() adds operations wired to that service. The
 * tests expect three things: linking an operation creates a D2WSAFunction that joins it to the
 * service, deleting an operation also removes its functions and parameters but keeps the server
 * and service, and sortedFunctions orders the functions by operation name.
 */
package com.brimemex.d2wsassistant;

import static org.junit.Assert.*;

import com.brimemex.d2wsassistant.ui.*;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.foundation.NSDelayedCallbackCenter;
import org.junit.Test;

/** Rules of the meta model (D2WSA.xml) as the ui records use them through the editing context. */
public class MetaModelTest {
  private final EOEditingContext ec = new EOEditingContext();
  private final D2WSAServer server = new D2WSAServer();
  private final D2WSAService service = new D2WSAService();

  /**
   * JUnit builds a new instance for each test, so every test starts with exactly these two objects
   * registered and linked.
   */
  public MetaModelTest() {
    ec.insertObject(server);
    ec.insertObject(service);
    server.addObjectToBothSidesOfRelationshipWithKey(service, "services");
  }

  private D2WSAOperation operation(String name) {
    D2WSAOperation op = new D2WSAOperation();
    ec.insertObject(op);
    op.setOperationName(name);
    // The tests expect this link under "services" to give service.functions() an enabled function
    // that points back at the operation.
    op.addObjectToBothSidesOfRelationshipWithKey(service, "services");
    return op;
  }

  @Test
  public void insertGivesEmptyToManyArraysAndLinksBothSides() {
    D2WSAOperation op = operation("find");
    assertEquals(0, op.arguments().count());
    assertEquals("D2WSAOperation", op.entityName());
    assertSame(server, service.server());
    D2WSAFunction function = (D2WSAFunction) service.functions().objectAtIndex(0);
    assertSame(op, function.operation());
    assertSame(function, op.functions().objectAtIndex(0));
    assertEquals(Boolean.TRUE, function.enabled());
  }

  @Test
  public void deletingAnOperationTakesItsFunctionsAndParameters() {
    D2WSAOperation op = operation("find");
    D2WSAInputParameter argument = new D2WSAInputParameter();
    D2WSAOutputParameter result = new D2WSAOutputParameter();
    ec.insertObject(argument);
    ec.insertObject(result);
    op.addObjectToBothSidesOfRelationshipWithKey(argument, "arguments");
    op.addObjectToBothSidesOfRelationshipWithKey(result, "results");
    assertSame(op, argument.operation());

    // The cascade is only checked after eventEnded, once the delayed callback center has had its
    // turn.
    ec.deleteObject(op);
    NSDelayedCallbackCenter.defaultCenter().eventEnded();
    assertEquals(0, service.functions().count());
    assertEquals(1, server.services().count());
    // Two objects remain, the server and the service, and the operation, its function and both
    // parameters are gone.
    assertEquals(2, ec.registeredObjects().count());
  }

  @Test
  public void servicesSortFunctionsByOperationName() {
    // The operations are inserted with "beta" first, so a first place for "Alpha" must come from
    // the sort and not from insertion order.
    operation("beta");
    operation("Alpha");
    D2WSAFunction first = (D2WSAFunction) service.sortedFunctions().objectAtIndex(0);
    assertEquals("Alpha", first.operation().operationName());
  }
}
