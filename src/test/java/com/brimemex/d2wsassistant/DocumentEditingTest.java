/*
 * Runs each editing action of D2WSADocument on the event thread against a StubServer serving
 * stubs/server/Movies. Each test then submits and loads a fresh document to show the change
 * reached the server. Every job gets a newly opened document through edt, and all windows are
 * closed when it ends, even on failure. Dialog questions are logged in asked and answered in order
 * from the answers queue, so a test queues answers before the action that asks them. Modal dialogs
 * are driven through EOModalDialogController.activationHook. Only submit is used, which
 * AssistantWindowTest shows leaves the rule file unchanged.
 */
package com.brimemex.d2wsassistant;

import static org.junit.Assert.*;

import com.brimemex.d2wsassistant.ui.*;
import com.brimemex.eoapplication.*;
import com.brimemex.eocontrol.*;
import com.brimemex.eogeneration.*;
import com.brimemex.eointerface.swing.*;
import com.brimemex.eotool.*;
import com.brimemex.foundation.NSArray;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;
import org.junit.*;

/** Editing jobs of the document window; each ends with Submit and a fresh load from the stand-in server. */
public class DocumentEditingTest {
  stubserver.StubServer server;
  /**
   * Static because the static open method connects to it.
   */
  static String url;
  final List<String> asked = new ArrayList<>();
  final List<Object> answers = new ArrayList<>();

  @Before public void startServerAndAnswerDialogs() throws Exception {
    server = new stubserver.StubServer(new File("stubs/server/Movies"), true);
    url = "http://localhost:" + server.start(0) + "/apps/Movies.woa";
    // Logs the question as its first and third elements, plus the fourth in brackets when present.
    // It answers with the head of answers, or null once the queue is empty; remove(0) removes by
    // index, so an Integer answer such as 0 is returned as is.
    EODialogs.answerer = a -> { asked.add(a[0] + ":" + a[2] + (a[3] != null ? "[" + a[3] + "]" : "")); return answers.isEmpty() ? null : answers.remove(0); };
  }

  @After public void reset() {
    server.stop();
    EODialogs.answerer = null;
    // Clears both hooks so a later test starts without them.
    EOModalDialogController.activationHook = null;
  }

  interface Job { void run(D2WSADocument d) throws Exception; }

  /** Runs the job on the event thread with a freshly opened document. */
  static void edt(Job job) throws Exception {
    Throwable[] failure = { null };
    SwingUtilities.invokeAndWait(() -> {
      try { job.run(open()); } catch (Throwable e) { failure[0] = e; }
      // Iterates over a copy, since closing a window changes the open window list.
      for (EOWindowController w : new ArrayList<>(EOWindowController._openWindows())) w.closeWindow();
    });
    if (failure[0] instanceof Exception) throw (Exception) failure[0];
    if (failure[0] != null) throw (Error) failure[0];
  }

  static D2WSADocument open() {
    // connectToURLWithDocumentType returns null when connecting fails, so a failed connect stops
    // the test here.
    D2WSADocument document = (D2WSADocument) new EOToolFactory().connectToURLWithDocumentType("assistant", new EOURLGlobalID(url));
    assertNotNull(document);
    return document;
  }

  /** Submit (continuing past warnings), close, and a fresh load. */
  D2WSADocument reload(D2WSADocument d) {
    // Queues TRUE before submit so a warning confirmation lets it continue; if submit asks
    // nothing, that TRUE answers the next question instead.
    answers.add(Boolean.TRUE);
    assertTrue(d.submit());
    d.closeWindow();
    return open();
  }

  static D2WSAServer root(D2WSADocument d) {
    return (D2WSAServer) controller(d, EOFormController.class, "entityName", "D2WSAServer").selectedObject();
  }

  static D2WSAService service(D2WSADocument d, String name) {
    for (Object s : root(d).services()) if (name.equals(((D2WSAService) s).serviceName())) return (D2WSAService) s;
    return null;
  }

  static D2WSAFunction function(D2WSADocument d, String service, String operation) {
    D2WSAService s = service(d, service);
    // Null when either the service or the operation is missing.
    if (s != null) for (Object f : s.functions()) if (operation.equals(((D2WSAFunction) f).operation().operationName())) return (D2WSAFunction) f;
    return null;
  }

  static Object selected(D2WSADocument d) {
    return controller(d, EOTreeController.class, null, null).selectedObject();
  }

  static void select(D2WSADocument d, Object o) {
    d.selectMetaObject((EOEnterpriseObject) o);
    // Ends the event as a real click would, so the inspectors follow the selection before the
    // caller checks them.
    EOSwingUtilities.eventEnded();
  }

  @Test public void newService() throws Exception {
    edt(d -> {
      assertTrue(d.performActionNamed("newService"));
      // The new service is named "Service" and becomes the selection.
      assertSame(service(d, "Service"), selected(d));
      assertEquals("enabled, allows WSDL generation", service(d, "Service").state());
      assertNotNull(service(reload(d), "Service"));
    });
  }

  static <T> T controller(EOController c, Class<T> type, String key, String value) {
    return type.cast(c.controllerWithKeyValuePair(EOController.SubcontrollersEnumeration, type, key, value));
  }

  @Test public void newOperationDialog() throws Exception {
    edt(d -> {
      D2WSAService reports = service(d, "Reports");
      select(d, reports);
      List<String> steps = new ArrayList<>();
      // Runs each time the new-operation dialog opens. The first opening walks through every check
      // and then accepts; the second, with steps already longer than one, cancels right after
      // recording the defaults.
      EOModalDialogController.activationHook = dialog -> {
        D2WSANewOperationController form = controller(dialog, D2WSANewOperationController.class, null, null);
        D2WSAOperation op = (D2WSAOperation) form.selectedObject();
        // Records the dialog's starting values, here Operation, search, Movie and the selected
        // Reports.
        steps.add(op.operationName() + " " + op.task().taskName() + " " + op.entity().name() + " " + op.services().valueForKey("serviceName"));
        if (steps.size() > 1) { dialog.performActionNamed("cancel"); return; }
        EOMultipleValuesEnumerationController services = controller(dialog, EOMultipleValuesEnumerationController.class, null, null);
        // Selects and removes every service, which must disable OK.
        services.detailDisplayGroup().setSelectedObjects(services.detailDisplayGroup().allObjects());
        assertTrue(dialog.performActionNamed("remove"));
        steps.add("noService:" + form.canPerformActionNamed("ok"));
        services.titlesDisplayGroup().setSelectedObject(reports);
        assertTrue(dialog.performActionNamed("add"));
        // An empty name disables OK as well.
        op.setOperationName("");
        steps.add("empty:" + form.canPerformActionNamed("ok"));
        op.setOperationName("addTalent");
        // A name already in use shows an error and keeps the dialog open, so another name can
        // still be tried.
        dialog.performActionNamed("ok");
        steps.add("duplicate:" + asked);
        op.setOperationName("findStudios");
        dialog.performActionNamed("ok");
      };
      d.performActionNamed("newOperation");
      D2WSAFunction f = function(d, "Reports", "findStudios");
      assertSame(f, selected(d));
      d.performActionNamed("newOperation");
      // Cancelling the second dialog keeps the earlier selection and creates nothing.
      assertSame(f, selected(d));
      assertEquals("[Operation search Movie (\"Reports\"), noService:false, empty:false, duplicate:[error:There is already an operation with the name addTalent!], "
          + "Operation search Movie (\"Reports\")]", steps.toString());
      assertNull(function(d, "Reports", "Operation"));
      d = reload(d);
      assertNotNull(function(d, "Reports", "findStudios"));
    });
  }

  @Test public void deleteServicesAndOperations() throws Exception {
    edt(d -> {
      select(d, service(d, "MovieData"));
      // Neither the default service nor its generated functions can be deleted.
      assertFalse(d.canPerformActionNamed("deleteItem"));
      select(d, function(d, "MovieData", "searchMovie"));
      assertFalse(d.canPerformActionNamed("deleteItem"));
      d.performActionNamed("newService");
      // A new empty service is deleted without any question, since asked stays empty.
      assertTrue(d.performActionNamed("deleteItem"));
      assertNull(service(d, "Service"));
      assertEquals("[]", asked.toString());
      select(d, service(d, "Reports"));
      // Reports is not the default service, so cloning asks only for the new name.
      answers.add("Shared");
      d.performActionNamed("cloneItem");
      select(d, function(d, "Shared", "addTalent"));
      // The answer 0 makes the delete remove addTalent from Shared alone, leaving it in Reports.
      answers.add(0);
      d.performActionNamed("deleteItem");
      assertNull(function(d, "Shared", "addTalent"));
      assertNotNull(function(d, "Reports", "addTalent"));
      select(d, service(d, "Reports"));
      // Refusing the confirmation keeps Reports; the next TRUE deletes it.
      answers.add(Boolean.FALSE);
      d.performActionNamed("deleteItem");
      assertNotNull(service(d, "Reports"));
      answers.add(Boolean.TRUE);
      d.performActionNamed("deleteItem");
      assertNull(service(d, "Reports"));
      NSArray names = (NSArray) root(d).allOperations().valueForKey("operationName");
      // findMoviesByTitle survives through Shared, while addTalent, by then only in Reports, is
      // gone from every service.
      assertTrue(names.containsObject("findMoviesByTitle") && !names.containsObject("addTalent"));
      d = reload(d);
      assertNull(service(d, "Reports"));
      assertNotNull(function(d, "Shared", "findMoviesByTitle"));
      assertEquals(1, service(d, "Shared").functions().count());
    });
  }

  @Test public void cloneServiceAndOperation() throws Exception {
    edt(d -> {
      select(d, service(d, "MovieData"));
      // Cloning the default service first asks for confirmation about default operations, then
      // asks for a name.
      answers.add(Boolean.TRUE);
      answers.add("MovieCopy");
      d.performActionNamed("cloneItem");
      assertSame(service(d, "MovieCopy"), selected(d));
      select(d, function(d, "Reports", "findMoviesByTitle"));
      answers.add("findTitles");
      d.performActionNamed("cloneItem");
      assertSame(function(d, "Reports", "findTitles"), selected(d));
      assertTrue(asked.get(0).startsWith("confirm:Default operations can only exist in the default service"));
      // The name prompts propose the item's name with Clone appended.
      assertTrue(asked.get(1).endsWith("[MovieDataClone]") && asked.get(2).endsWith("[findMoviesByTitleClone]"));
      d = reload(d);
      // The cloned service keeps both public entities but none of the default service's functions.
      assertEquals("(\"Movie\", \"Studio\")", service(d, "MovieCopy").publicEntityNames().toString());
      assertEquals(0, service(d, "MovieCopy").functions().count());
      D2WSAOperation op = (D2WSAOperation) function(d, "Reports", "findTitles").operation();
      // The cloned operation keeps its argument keys, its result keys and the like operator.
      assertEquals("(\"movieTitle\") (\"title\", \"year\", \"category\") like", op.argumentKeys() + " " + op.resultKeys() + " "
          + ((D2WSAInputParameter) op.arguments().objectAtIndex(0)).operatorName());
    });
  }

  /**
   * Returns the frozen flag, the class name and whether the frozen-state inspector is shown,
   * joined by spaces.
   */
  static String frozen(D2WSADocument d, String operation) {
    D2WSAOperation op = (D2WSAOperation) function(d, "Reports", operation).operation();
    EOComponentController view = controller(d, EOComponentController.class, "inspectorFrozenState", "true");
    return op.isFrozen() + " " + op.className() + " " + view.isShownInSupercontroller();
  }

  @Test public void freezeRenameAndUnfreeze() throws Exception {
    edt(d -> {
      select(d, function(d, "Reports", "addTalent"));
      // With the URL pointed at port 1, the freeze call fails: an error dialog appears and the
      // operation stays unfrozen, though the action itself returns true.
      d.setURL("http://localhost:1/apps/Movies.woa");
      answers.add("Talents");
      assertTrue(d.performActionNamed("freeze"));
      assertTrue(asked.get(asked.size() - 1).startsWith("error:Freeze failed: "));
      assertEquals("false null false", frozen(d, "addTalent"));
      d.setURL(url);
      select(d, function(d, "Reports", "findMoviesByTitle"));
      answers.add("FrozenFind");
      assertTrue(d.performActionNamed("freeze"));
      // The class name prompt proposes the operation name with its first letter capitalised.
      assertTrue(asked.get(asked.size() - 1).endsWith("[FindMoviesByTitle]"));
      assertEquals("true FrozenFind true", frozen(d, "findMoviesByTitle"));
      answers.add("Renamed");
      // setFrozenName asks for a new class name, and after reload the operation is still frozen
      // under that name.
      d.performActionNamed("setFrozenName");
      d = reload(d);
      select(d, function(d, "Reports", "findMoviesByTitle"));
      assertEquals("true Renamed true", frozen(d, "findMoviesByTitle"));
      d.performActionNamed("unfreeze");
      // Unfreezing clears the flag and the class name and hides the frozen inspector, and the next
      // reload keeps it that way.
      assertEquals("false null false", frozen(d, "findMoviesByTitle"));
      d = reload(d);
      select(d, function(d, "Reports", "findMoviesByTitle"));
      assertEquals("false null false", frozen(d, "findMoviesByTitle"));
    });
  }

  static void clickEnabled(D2WSADocument d, String inspector) {
    EOFormController form = controller(d, EOFormController.class, "inspectorEntity", inspector);
    // doClick toggles the enabled check box in the inspector form for the given entity, as a user
    // click would.
    controller(form, EOCheckBoxController.class, "valueKey", "enabled").widget().doClick();
  }

  @Test public void disableServiceAndOperation() throws Exception {
    edt(d -> {
      D2WSAService reports = service(d, "Reports");
      select(d, reports);
      clickEnabled(d, "D2WSAService");
      // The service's state text and icon switch to disabled at once.
      assertEquals("disabled, allows WSDL generation", reports.state());
      assertSame(reports.disabledIcon(), reports.icon());
      D2WSAFunction f = function(d, "Reports", "addTalent");
      select(d, f);
      clickEnabled(d, "D2WSAFunction");
      assertEquals("disabled", f.state());
      assertSame(((D2WSAOperation) f.operation()).disabledIcon(), f.icon());
      d = reload(d);
      // After reload, the service and addTalent are disabled, while findMoviesByTitle in the same
      // service stays enabled.
      assertEquals("disabled disabled enabled", service(d, "Reports").state().substring(0, 8) + " "
          + function(d, "Reports", "addTalent").state() + " " + function(d, "Reports", "findMoviesByTitle").state());
      select(d, service(d, "Reports"));
      // Clicking again enables the service.
      clickEnabled(d, "D2WSAService");
      d = reload(d);
      assertTrue(service(d, "Reports").state().startsWith("enabled"));
    });
  }

  static Object named(NSArray objects, String name) {
    // Returns the first object whose name key equals name, or null if none does.
    for (Object o : objects) if (name.equals(((EOEnterpriseObject) o).valueForKey("name"))) return o;
    return null;
  }

  static void entity(D2WSADocument d, String service, String action, String entity) {
    select(d, service(d, service));
    D2WSAEntitySelectController editor = controller(d, D2WSAEntitySelectController.class, null, null);
    // Adding selects the entity in the titles group and removing selects it in the detail group
    // before the action runs.
    boolean add = action.equals("add");
    (add ? editor.titlesDisplayGroup() : editor.detailDisplayGroup()).setSelectedObject(named((add ? editor.titlesDisplayGroup() : editor.detailDisplayGroup()).allObjects(), entity));
    assertTrue(editor.performActionNamed(action));
  }

  static String operations(D2WSADocument d, String service) {
    return service(d, service).publicEntityNames() + " " + ((NSArray) service(d, service).operations().valueForKey("operationName")).componentsJoinedByString(",");
  }

  @Test public void publicEntities() throws Exception {
    edt(d -> {
      entity(d, "MovieData", "add", "Talent");
      entity(d, "MovieData", "remove", "Studio");
      entity(d, "Reports", "remove", "Talent");
      String expected = "(\"Movie\", \"Talent\") searchMovie,insertMovie,updateMovie,deleteMovie,searchTalent,insertTalent,updateTalent,deleteTalent"
          + " (\"Movie\") findMoviesByTitle,addTalent";
      // The default service regenerates its operations grouped by entity, gaining four for Talent
      // and losing Studio's. Reports, not the default, keeps its operations after Talent is
      // removed.
      assertEquals(expected, operations(d, "MovieData") + " " + operations(d, "Reports"));
      d = reload(d);
      assertEquals(expected, operations(d, "MovieData") + " " + operations(d, "Reports"));
    });
  }

  static JTree tree(java.awt.Container c) {
    // Depth-first search for the first JTree among the container's descendants.
    for (java.awt.Component child : c.getComponents())
      if (child instanceof JTree) return (JTree) child;
      else if (child instanceof java.awt.Container && tree((java.awt.Container) child) != null) return tree((java.awt.Container) child);
    return null;
  }

  static TreePath path(JTree tree, String... names) {
    // Walks down from the root, taking for each name a child with that name; if none matches, the
    // path stays where it is. The final path is selected.
    TreePath path = new TreePath(tree.getModel().getRoot());
    for (String name : names) {
      Object parent = path.getLastPathComponent();
      for (int i = 0; i < tree.getModel().getChildCount(parent); i++)
        if (name.equals(((D2WSAProperty) tree.getModel().getChild(parent, i)).name())) path = path.pathByAddingChild(tree.getModel().getChild(parent, i));
    }
    tree.setSelectionPath(path);
    return path;
  }

  @Test public void argumentsAndResults() throws Exception {
    edt(d -> {
      select(d, function(d, "Reports", "findMoviesByTitle"));
      D2WSASearchPropertySelectController arguments = controller(d, D2WSASearchPropertySelectController.class, null, null);
      JTree tree = tree(arguments.component());
      java.awt.Rectangle row = tree.getPathBounds(path(tree, "year"));
      // A double-click event on the year row adds year as an argument.
      tree.dispatchEvent(new java.awt.event.MouseEvent(tree, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, row.x + 2, row.y + 2, 2, false));
      path(tree, "studio", "name");
      assertTrue(arguments.performActionNamed("add"));
      answers.add("studio.budget");
      // create asks for a key path, and the new argument's key is that path in camel case:
      // studio.budget gives studioBudget, just as studio.name gave studioName.
      assertTrue(arguments.performActionNamed("create"));
      D2WSAOperation op = (D2WSAOperation) function(d, "Reports", "findMoviesByTitle").operation();
      assertEquals("(\"movieTitle\", \"year\", \"studioName\", \"studioBudget\")", op.argumentKeys().toString());
      arguments.detailDisplayGroup().setSelectedObject(arguments.detailDisplayGroup().allObjects().lastObject());
      // Removing the last argument drops studioBudget.
      assertTrue(arguments.performActionNamed("remove"));
      arguments.detailDisplayGroup().setSelectedObject(arguments.detailDisplayGroup().allObjects().objectAtIndex(1));
      // Moving index 1 up puts year before movieTitle.
      assertTrue(arguments.performActionNamed("up"));
      javax.swing.table.TableModel table = ((EOTable) arguments.widget()).table().getModel();
      // Column 1 holds the argument key: row 2, studioName, becomes theStudio, and after the move
      // row 0 is already year.
      table.setValueAt("theStudio", 2, 1);
      table.setValueAt("year", 0, 1);
      for (Object o : EOTitlesController._objectsInEditingContextWithEntityName(d.editingContext(), "D2WSAOperator"))
        if (">".equals(((D2WSAOperator) o).operatorName())) table.setValueAt(o, 0, 2);
      D2WSAPropertySelectController results = controller(d, D2WSAPropertySelectController.class, "inspectorTypeReturnValues", "search");
      results.detailDisplayGroup().setSelectedObject(results.detailDisplayGroup().allObjects().lastObject());
      // Removing the last result drops category, leaving title and year.
      assertTrue(results.performActionNamed("remove"));
      d = reload(d);
      op = (D2WSAOperation) function(d, "Reports", "findMoviesByTitle").operation();
      // Sorted by the index key so the check follows argument order.
      NSArray args = EOSortOrdering.sortedArrayUsingKeyOrderArray(op.arguments(), new NSArray(new EOSortOrdering("index", EOSortOrdering.CompareAscending)));
      assertEquals("(\"year\", \"movieTitle\", \"theStudio\") (\">\", \"like\", \"=\") (\"year\", \"title\", \"studio.name\") (\"title\", \"year\")",
          op.argumentKeys() + " " + args.valueForKey("operatorName") + " " + args.valueForKey("propertyName") + " " + op.resultKeys());
    });
  }
}
