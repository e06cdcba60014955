/*
 * Associates an integer id with a name, both set by the constructor.
 */
package ObdeNor;

public class Profile {

  public Profile(int id, String name) {
      this.Id = id;
      this.Name = name;
  }

  public int Id;
  public String Name;
}
