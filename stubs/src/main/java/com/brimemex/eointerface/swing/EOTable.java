// Stand-in for the framework's EOTable: a JTable in a scroll pane, shown by the to-many editors
// (EOMultipleValuesEnumerationController) for their titles and detail lists.
package com.brimemex.eointerface.swing;

import javax.swing.JScrollPane;
import javax.swing.JTable;

public class EOTable extends JScrollPane {
  private final JTable _table;

  public EOTable() {
    _table = new JTable();
    _table.setFillsViewportHeight(true);
    _table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    setViewportView(_table);
  }

  public JTable table() {
    return _table;
  }
}
