/*
 * Holds one attribute record: an integer id plus one integer and one float value.
 */
package ObdeNor;

public class Attribute {

  public Attribute(int id, int info1, float info2) {
      this.Id = id;
      this.Info1 = info1;
      this.Info2 = info2;
  }
  
  public int Id;
  public int Info1;
  public float Info2;

  
}
