/*
 * Maps an integer id to a new id, both kept as public fields.
 */
package ObdeNor;

public class Reassignment {
  public Reassignment(int id, int newID) {
      this.Id = id;
      this.NewId = newID;
  }

  public int Id;
  public int NewId;
  
}
