/*
 * Layout manager that stacks visible components top to bottom at their preferred sizes, separated
 * by vgap and inset horizontally by hgap. Each component's justification is stored in a map when
 * it is added and read back in layoutContainer. Constraints are compared with ==, so a component
 * shifts only when its constraint is the same object as JUSTIFY_RIGHT or JUSTIFY_CENTER; anything
 * else, including no constraint, leaves it at the left. The three size queries share one summing
 * routine that differs only in which component size it reads.
 */
package com.bradavo.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.HashMap;
import java.util.Map;

public class VerticalLayout implements LayoutManager2 {

  public static final String JUSTIFY_LEFT   = "left";
  public static final String JUSTIFY_CENTER = "center";
  public static final String JUSTIFY_RIGHT  = "right";

  private static final String MODE_MAX="max";
  private static final String MODE_MIN="min";
  private static final String MODE_PREF="pref";

  private Map comps=new HashMap();

  private int hgap;
  private int vgap;

  public VerticalLayout(int hgap, int vgap) {
    this.hgap=hgap;
    this.vgap=vgap;
  }
  
  public VerticalLayout(int vgap){
    this(5,vgap);
  }

  public VerticalLayout(){
    this(5,5);
  }

  public void addLayoutComponent(String ignored, Component comp) {
    // Components added by name are centered.
    addLayoutComponent(comp, JUSTIFY_CENTER);
  }

  public void removeLayoutComponent(Component comp) {
    comps.remove(comp);
  }

  public void layoutContainer(Container cont) {

    synchronized (cont.getTreeLock()) {

      int y = vgap;
      Insets insets = cont.getInsets();
      // Width available between the insets and side gaps; e.g. width 300, zero insets and hgap 5
      // give 290, so a 90-wide centered component lands at x=5+100=105 and a right-justified one
      // at 5+200=205.
      int maxwidth = cont.getWidth() - (insets.left + insets.right + 2 * hgap);
      int n = cont.getComponentCount();

      for (int i = 0; i < n; i++) {

        Component comp = cont.getComponent(i);

        if (comp.isVisible()) {
          Dimension d = comp.getPreferredSize();
          Object constraint = comps.get(comp);
          int x = hgap;
          if (constraint==JUSTIFY_RIGHT)
            x += maxwidth - d.width;
          else if (constraint==JUSTIFY_CENTER)
            x += (maxwidth - d.width) / 2;
          comp.setLocation(x, y);
          comp.setSize(d);
          y += (comp.getPreferredSize().height + vgap);
        }
      }
    }
  }

  public Dimension preferredLayoutSize(Container cont) {
    return getLayoutSize(cont,MODE_PREF);
  }

  public Dimension minimumLayoutSize(Container cont) {
    return getLayoutSize(cont,MODE_MIN);
  }

  public void addLayoutComponent(Component comp, Object constraint) {
    comps.put(comp, constraint);
  }

  public float getLayoutAlignmentX(Container target) {
    return 0f;
  }

  public float getLayoutAlignmentY(Container target) {
    return 0f;
  }

  /**
   * No sizes are cached, so there is nothing to reset.
   */
  public void invalidateLayout(Container target) {
  }

  public Dimension maximumLayoutSize(Container cont) {
    return getLayoutSize(cont,MODE_MAX);
  }

  private Dimension getLayoutSize(Container cont, String mode) {
    // Height is vgap plus height+vgap for each visible component, and width is the widest plus
    // both side gaps; heights 30 and 70 with vgap 5 give 5+35+75=115.
    int h=vgap;
    int w=0;
    synchronized (cont.getTreeLock()) {
      int n = cont.getComponentCount();
      for (int i = 0; i < n; i++) {
        Component comp = cont.getComponent(i);
        if (comp.isVisible()) {
          Dimension d=null;
          if (mode==MODE_MIN)
            d=comp.getMinimumSize();
          else if (mode==MODE_MAX)
            d=comp.getMaximumSize();
          else
            d=comp.getPreferredSize();
          if (w < d.width)
            w = d.width;
          h +=d.height+vgap;
        }
      }
    }
    w += 2 * hgap;
    return new Dimension(w, h);
  }

}
