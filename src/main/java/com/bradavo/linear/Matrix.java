/*
 * Dense real matrix held row by row in vals[r][c]; product, transpose and identity build new
 * Matrix objects and leave their inputs unchanged. Constructors reject any dimension below one, so
 * vals[0] exists on every constructed instance, and the one-argument forms build a single-row
 * vector. Dimension and indexing failures surface as the checked LinearException. trace and
 * determinant first demand a square shape through getSquareDim.
 */
package com.bradavo.linear;

public class Matrix {

  double vals[][];

  public Matrix(int r,int c) throws LinearException {
    if(r<1 || c<1)
      throw new LinearException("zero or negative matrix dimension");
    vals=new double[r][c];
  }

  public Matrix(int c) throws LinearException {
    this(1,c);
  }

  public Matrix(double[] va) throws LinearException {
    this(va.length);
    for(int i=0;i<va.length;i++)
      vals[0][i]=va[i];
  }

  /**
   * Any exception from the array access, such as a negative or too-large index, is rethrown as
   * LinearException.
   */
  public double get(int r,int c) throws LinearException {
    try {
      return vals[r][c];
    }
    catch(Exception e){
      throw new LinearException("array access out of bounds");
    }
  }

  public void set(double v,int r,int c) throws LinearException {
    try {
      vals[r][c]=v;
    }
    catch(Exception e){
      throw new LinearException("array access out of bounds");
    }
  }

  /**
   * Needs this l×k and m k×n and gives l×n; e.g. row [1,2] times column [[3],[4]] gives
   * 1·3+2·4=11.
   */
  public Matrix product(Matrix m) throws LinearException {
    int l=vals.length;
    int k=m.vals.length;
    int n=m.vals[0].length;
    Matrix mr=new Matrix(l,n);
    if(vals[0].length!=k)
      throw new LinearException("incompatible martix dimensions");
    double v;
    try {
      for(int i=0;i<l;i++)
        for(int j=0;j<n;j++){
          v=0.0;
          for(int h=0;h<k;h++)
            v+=vals[i][h]*m.vals[h][j];
          mr.vals[i][j]=v;
        }
    }
    catch(Exception e){
      throw new LinearException("inner product error: "+e.getMessage());
    }
    return mr;
  }

  public Matrix transpose() throws LinearException {
    int l=vals.length;
    int c=vals[0].length;
    Matrix m=new Matrix(c,l);
    for(int i=0;i<l;i++)
      for(int j=0;j<c;j++)
        m.vals[j][i]=vals[i][j];
    return m;
  }

  public double trace() throws LinearException {
    int l=getSquareDim();
    double t=0;
    for(int i=0;i<l;i++)
      t+=vals[i][i];
    return t;
  }

  /**
   * Expands along column 0 with alternating signs, building each minor from every row other than
   * i; [[a,b],[c,d]] yields a·d minus c·b. The minor is refilled for each row and reused, which
   * works because each recursive call allocates its own.
   */
  public double determinant() throws LinearException {
    int l=getSquareDim();
    if(l==1)
      return vals[0][0];
    double t=0;
    Matrix m=new Matrix(l-1,l-1);
    int l2;
    // cofactor expansion along the first column
    for(int i=0;i<l;i++){
      l2=0;
      for(int j=0;j<l;j++){
        if(j!=i){
          for(int k=1;k<l;k++)
            m.vals[l2][k-1]=vals[j][k];
          l2++;
        }
      }
      if(i%2==0)
        t+=vals[i][0]*m.determinant();
      else
        t-=vals[i][0]*m.determinant();
    }
    return t;
  }

  private int getSquareDim() throws LinearException {
    int l=vals.length;
    if(l!=vals[0].length)
      throw new LinearException("non-square Matrix");
    return l;
  }

  public static Matrix identity(int d) throws LinearException {
    Matrix m=new Matrix(d,d);
    for(int i=0;i<d;i++)
      m.vals[i][i]=1.0;
    return m;
  }

}
