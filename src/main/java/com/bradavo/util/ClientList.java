/*
 * Vertically scrolling Swing list of name strings that reports one fixed size and forwards each
 * selection change to at most one ClientSelectionListener. Names enter through add, and
 * removeAllClients clears them all. Selection can be read back as names, or set by name or
 * wholesale with selectAll.
 */
package com.bradavo.util;

import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ClientList extends JScrollPane implements ListSelectionListener {

  Dimension dim;

  JList list=new JList();
  DefaultListModel model=new DefaultListModel();

  ClientSelectionListener listener=null;

  public ClientList(Dimension d,boolean enableMultiSelect){
    super(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    dim=new Dimension(d);
    list.addListSelectionListener(this);
    setViewportView(list);
    if(!enableMultiSelect)
      list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setModel(model);
  }

  /**
   * Maps the selected indices back to names in ascending index order; with nothing selected the
   * result is an empty array.
   */
  public String[] getSelected(){
    int is[]=list.getSelectedIndices();
    String s[]=new String[is.length];
    for(int i=0;i<is.length;i++)
      s[i]=(String)model.getElementAt(is[i]);
    return s;
  }

  public void removeAllClients(){
    model.removeAllElements();
  }

  public void add(String name){
    model.addElement(name);
  }

  public synchronized void selectAll(){
    ListSelectionModel lsm=list.getSelectionModel();
    int k=model.getSize();
    if(k>0)
      lsm.setSelectionInterval(0,k-1);
  }

  /**
   * The scan does not stop at a match, so with duplicate names the last one is selected; an
   * unknown name clears the selection and returns false.
   */
  public synchronized boolean select(String name){
    ListSelectionModel lsm=list.getSelectionModel();
    int k=model.getSize();
    int v=-1;
    for(int i=0;i<k;i++)
      if(((String)model.elementAt(i)).equals(name))
        v=i;
    boolean b=v>=0;
    if(b)
      list.setSelectedIndex(v);
    else
      list.clearSelection();
    return b;
  }

  public int noClients(){
    return model.getSize();
  }

  /**
   * All three sizes return the copy made in the constructor, so layout managers see one fixed size
   * that later changes to the caller's Dimension do not affect.
   */
  public Dimension getPreferredSize(){
    return dim;
  }

  public Dimension getMinimumSize(){
    return dim;
  }

  public Dimension getMaximumSize(){
    return dim;
  }

  public void setListener(ClientSelectionListener listener){
    this.listener=listener;
  }
    
  /**
   * Forwards every event, including those fired while a selection is still being adjusted.
   */
  public void valueChanged(ListSelectionEvent e) {
    if(listener!=null)
      listener.clientSelectionChanged(this);
  }

}
