/*
 * Checks Matrix arithmetic against results worked by hand, then checks that bad sizes and
 * out-of-range indices raise LinearException. Matrices are built from row arrays and compared cell
 * by cell within 1e-9.
 */
package com.bradavo.linear;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class MatrixTest {

  static Matrix of(double[][] v) throws LinearException {
    // The size comes from the first row, so every row of v must be at least that long; set takes
    // the value before row and column.
    Matrix m=new Matrix(v.length,v[0].length);
    for(int r=0;r<v.length;r++)
      for(int c=0;c<v[0].length;c++)
        m.set(v[r][c],r,c);
    return m;
  }

  static void assertMatrix(double[][] v,Matrix m) throws LinearException {
    for(int r=0;r<v.length;r++)
      for(int c=0;c<v[0].length;c++)
        assertEquals(v[r][c],m.get(r,c),1e-9);
  }

  interface Call { void run() throws LinearException; }

  static void assertFails(Call call) {
    try {
      call.run();
      // fail throws an AssertionError, which the catch below does not take, so a missing exception
      // reaches JUnit.
      fail("no LinearException");
    }
    catch(LinearException e) {
    }
  }

  @Test
  public void productTransposeTraceDeterminantIdentity() throws LinearException {
    Matrix a=of(new double[][]{{1,2,3},{4,5,6}});
    Matrix b=of(new double[][]{{7,8},{9,10},{11,12}});
    // The top-left cell, for example, is 1·7 + 2·9 + 3·11 = 58.
    assertMatrix(new double[][]{{58,64},{139,154}},a.product(b));
    assertMatrix(new double[][]{{1,4},{2,5},{3,6}},a.transpose());
    Matrix s=of(new double[][]{{2,0,1},{1,3,2},{1,1,2}});
    assertEquals(7,s.trace(),1e-9);
    // Expanding along the first row: 2·(3·2 − 2·1) − 0 + 1·(1·1 − 3·1) = 8 − 2 = 6.
    assertEquals(6,s.determinant(),1e-9);
    assertEquals(-2,of(new double[][]{{1,2},{3,4}}).determinant(),1e-9);
    assertEquals(5,of(new double[][]{{5}}).determinant(),1e-9);
    Matrix d=of(new double[][]{{1,2,0,1},{0,1,3,2},{2,0,1,1},{1,1,1,0}});
    assertEquals(-15,d.determinant(),1e-9);
    assertMatrix(new double[][]{{1,0,0},{0,1,0},{0,0,1}},Matrix.identity(3));
    assertMatrix(new double[][]{{2,0,1},{1,3,2},{1,1,2}},s.product(Matrix.identity(3)));
    // The array constructor gives a single row.
    assertMatrix(new double[][]{{1,2,3}},new Matrix(new double[]{1,2,3}));
  }

  @Test
  public void badSizesAndIndicesFail() throws LinearException {
    Matrix a=new Matrix(2,3);
    assertFails(() -> new Matrix(0,3));
    assertFails(() -> new Matrix(2,-1));
    assertFails(() -> Matrix.identity(0));
    // This is 2×3 times 2×3, and 3 columns cannot meet 2 rows.
    assertFails(() -> a.product(new Matrix(2,3)));
    assertFails(() -> a.trace());
    assertFails(() -> a.determinant());
    // Indices start at 0, so row 2 is past the last of the 2 rows.
    assertFails(() -> a.get(2,0));
    assertFails(() -> a.get(0,-1));
    assertFails(() -> a.set(1.0,0,3));
  }
}
