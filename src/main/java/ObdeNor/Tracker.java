package ObdeNor;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.util.List;

public class Tracker {
    public List<Face> FaceList;
    List<Attribute> _attributeList;
    List<Merge> _mergeList;
    List<Profile> _profileList;
    List<Reassignment> _reassignmentList;
    long _facesNum;
    long _framesNum;
    int _maxId;
    int _maxSeqId;


  public SourceType sourceType;
  int _version;
  String  _info;

  final String JSON_EXTENSION = ".json";
  final String BINARY_EXTENSION = ".dat";

  final String FSDK_INFO = "FSDK";
  /**
   * Packs 'F' into the lowest byte and 'K' into the highest byte.
   */
  final int FSDK_SIGNATURE = 'F' | 'S' << 8 | 'D' << 16 | 'K' << 24;
  final int FSDK_TEMPLATE_SIZE = 1040;


  public Tracker(String file) {
    // A file that can't be opened or holds fewer than four bytes is refused.
    try (FileInputStream fis = new FileInputStream(file);
         DataInputStream dis =  new DataInputStream(fis))
    {
      // binary trackers start with the FSDK signature, anything else is treated as json
      int signature = Integer.reverseBytes(dis.readInt());
      sourceType = signature == FSDK_SIGNATURE ? SourceType.binary : SourceType.json;
    }
    catch (Exception ex)
    {
      throw new IllegalArgumentException("Cannot read tracker file " + file, ex);
    }    
    
    
    
    
  }
  
  void Validate() {
      if (_info == FSDK_INFO && _version != 6) {
      }
  }


  
}
