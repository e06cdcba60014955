/*
 * Pairs a name string with a data string, both stored as given.
 */
package ObdeNor;

public class Merge {
  public Merge(String name, String data) {
      this.Name = name;
      this.Data = data;
  }
  
  public String Name;
  public String Data;
}
