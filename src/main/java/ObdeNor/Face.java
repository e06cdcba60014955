/*
 * Holds one face record: its id, frame and face identifiers, a raw template byte array and the
 * Image attached to it.
 */
package ObdeNor;

import com.google.gson.Gson;

public class Face {
  public Face(int id, long frameId, long faceId, byte[] template, Image image) {
      this.Id = id;
      this.FrameId = frameId;
      this.FaceId = faceId;
      this.Template = template;
      this.Image = image;
  }

  public int Id;
  public long FrameId;
  public long FaceId;
  public byte[] Template;
  public Image Image;
  
  
  /**
   * Builds a new Gson on each call and serializes the attached Image's fields, byte arrays
   * included, to JSON.
   */
  public String ImageJson() {
    return new Gson().toJson(Image);
  }
}
