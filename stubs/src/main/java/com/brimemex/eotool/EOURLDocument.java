// Stand-in for the framework's EOURLDocument: a document window for a URL with its own editing
// context and the actions save, submit and revert. Subclasses fill in the template methods
// loadDocument, clearDocument, validateSave/saveDocument, validateSubmit/submitDocument; errors they
// throw are shown in an error dialog. Any change in the editing context marks the document edited.
package com.brimemex.eotool;

import com.brimemex.eoapplication.EOAction;
import com.brimemex.eoapplication.EODialogs;
import com.brimemex.eoapplication.EOWindowController;
import com.brimemex.eoapplication.EOXMLUnarchiver;
import com.brimemex.eocontrol.EOEditingContext;
import com.brimemex.eocontrol.EOEnterpriseObject;
import com.brimemex.eointerface.swing.EOSwingUtilities;
import com.brimemex.foundation.NSArray;

public class EOURLDocument extends EOWindowController {
  private String _url;
  private EOEditingContext _editingContext;
  private boolean _edited;
  private boolean _loading;
  private final EOEditingContext.Listener _listener = new EOEditingContext.Listener() {
    public void editingContextChanged(EOEditingContext ec, EOEnterpriseObject object, String change) {
      if (!_loading && !EOEditingContext.ChangesProcessed.equals(change)) setEdited(true);
      EOSwingUtilities._setNeedsUpdate();
    }
  };

  public EOURLDocument() {
    super();
    _setEditingContext(new EOEditingContext());
  }

  public EOURLDocument(EOXMLUnarchiver unarchiver) {
    super(unarchiver);
    _setEditingContext(new EOEditingContext());
  }

  private void _setEditingContext(EOEditingContext editingContext) {
    if (_editingContext != null) _editingContext.removeListener(_listener);
    _editingContext = editingContext;
    _editingContext.addListener(_listener);
  }

  public EOEditingContext editingContext() {
    return _editingContext;
  }

  public String url() {
    return _url;
  }

  public void setURL(String url) {
    _url = url;
  }

  public void setEdited(boolean edited) {
    _edited = edited;
  }

  protected String _derivedLabel() {
    return _url == null ? null : _url + (_edited ? " (edited)" : "");
  }

  protected NSArray defaultActions() {
    return new NSArray(new Object[] { new EOAction("save", "Save"), new EOAction("submit", "Submit"), new EOAction("revert", "Revert") });
  }

  // ---- template methods

  protected void loadDocument(String url) throws IllegalStateException {
  }

  protected void clearDocument() {
  }

  protected boolean validateSave() {
    return true;
  }

  protected void saveDocument(String url) throws IllegalStateException {
  }

  protected boolean validateSubmit() {
    return true;
  }

  protected void submitDocument(String url) throws IllegalStateException {
  }

  /** Loads the document for the URL into this (shown) window; false after an error dialog. */
  public boolean _loadURL(String url) {
    _url = url;
    _loading = true;
    try {
      loadDocument(url);
      _editingContext.processRecentChanges();
      return true;
    } catch (RuntimeException e) {
      _showError("Open", e);
      return false;
    } finally {
      _loading = false;
      _edited = false;
    }
  }

  private void _showError(String title, Exception e) {
    String message = e.getMessage() != null ? e.getMessage() : e.toString();
    EODialogs.runErrorDialog(title, message);
  }

  // ---- actions

  public boolean save() {
    if (!endEditing() || !validateSave()) return false;
    try {
      saveDocument(_url);
      _edited = false;
      return true;
    } catch (RuntimeException e) {
      _showError("Save", e);
      return false;
    }
  }

  public boolean submit() {
    if (!endEditing() || !validateSubmit()) return false;
    try {
      submitDocument(_url);
      _edited = false;
      return true;
    } catch (RuntimeException e) {
      _showError("Submit", e);
      return false;
    }
  }

  public boolean revert() {
    endEditing();
    try {
      return _revert();
    } catch (RuntimeException e) {
      _showError("Revert", e);
      return false;
    }
  }

  /** Clears the document and loads it again from its URL with a fresh editing context. */
  protected boolean _revert() {
    clearDocument();
    _setEditingContext(new EOEditingContext());
    _loading = true;
    try {
      loadDocument(_url);
      _editingContext.processRecentChanges();
    } finally {
      _loading = false;
      _edited = false;
    }
    return true;
  }
}
