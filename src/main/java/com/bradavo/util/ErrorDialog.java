/*
 * Error window that shows a caller message, the exception's message and its full stack trace as
 * read-only scrolling text areas under labels, stacked by VerticalLayout above a Finish button.
 * The window is sized, fixed and centered during construction, and doModal then shows it. Both the
 * button and closing the window call terminate, which ends the whole process with status -1.
 * reportException does the same from the console without any window.
 */
package com.bradavo.util;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class ErrorDialog extends JFrame implements ActionListener {

  Button dismiss;
  Container base;

  public ErrorDialog(String title,String message,Exception e){
    super(title);
    // The trace is printed into a StringWriter so it can be shown as text.
    StringWriter trace=new StringWriter();
    PrintWriter traceWriter=new PrintWriter(trace);
    e.printStackTrace(traceWriter);
    base=getContentPane();
    base.setLayout(new VerticalLayout());
    dismiss=new Button("Finish");
    addLineLabel("Error Message");
      addTextArea(message,5);
    addLineLabel("Exception");
      addTextArea(e.getMessage(),5);
    addLineLabel("Stack Trace");
      addTextArea(trace.toString(),5);
    addComponent(dismiss,100,80,30);
    pack();
    setResizable(false);
    // Centering must follow pack, since it reads the packed window size.
    centerWindow();
    addWindowListener(new java.awt.event.WindowAdapter(){
      public void windowClosing(WindowEvent e){ terminate(); } 
    });
  }
    
  /**
   * setVisible on a JFrame returns at once, so this shows, raises and beeps without waiting for
   * the user.
   */
  public void doModal(){
    setVisible(true);
    toFront();
    Toolkit.getDefaultToolkit().beep();
  }

  public void actionPerformed(ActionEvent e){
    if (e.getSource()==dismiss)
      terminate();
  }

  private void addComponent(Component c,int x,int w,int h){
    // Registering the dialog on buttons lets actionPerformed recognise dismiss.
    if(c instanceof Button)
      ((Button)c).addActionListener(this);
    c.setSize(w,h);
    base.add(c);
  }

  private void addLineLabel(String s){
    addComponent(new Label(s),10,120,30);
  }

  private void addTextArea(String s,int rows){
    JTextComponent ta=new JTextArea(s,rows,40);
    JScrollPane jsp=new JScrollPane(ta);
    ta.setEditable(false);
    addComponent(jsp,10,280,70);
  }

  private void centerWindow(){
    Dimension scrDim=Toolkit.getDefaultToolkit().getScreenSize();
    Dimension winDim=getSize();
    base=getContentPane();
    setLocation((scrDim.width-winDim.width)/2,(scrDim.height-winDim.height)/2);
  }

  final void terminate(){
    setVisible(false);
    dispose();
    System.exit(-1);
  }

  /**
   * Prints the class name and message to standard output and the trace to standard error, then
   * exits.
   */
  public static void reportException(Class c,Exception e){
    System.out.println(c.getName()+": Exception: "+e.getMessage());
    e.printStackTrace();
    System.exit(-1);
  }

}
