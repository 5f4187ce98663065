package us.galsalor.plconfig;

import java.lang.reflect.Array;
import java.util.HashMap;

/**
 * The objects that a GlueParser has restored so far, by object id, and the title-to-value table
 * of the Glueable that is about to be restored.
 */
class GlueParserState
{
  private HashMap<Long,Object> pObjects = new HashMap<Long,Object>();
  /**
   * This starts empty rather than null, so decode before any table is set returns null instead of
   * throwing.
   */
  private HashMap pCurrentTable = new HashMap();

  public Object lookupObject(Long objID)
  {
    return pObjects.get(objID);
  }

  public void insertObject(Long objID, Object value)
  {
    // A repeated id replaces the earlier object, so later references reach the newer one.
    pObjects.put(objID, value);
  }

  /**
   * A new instance made with the class's no-argument constructor, registered under objID
   * before its contents are parsed, so that references inside it resolve to it.
   */
  public Object newInstance(Long objID, Class theClass)
    throws ParseException
  {
    Object value;
    try {
      // Only a public no-argument constructor is found, so interfaces such as java.util.List fail
      // here.
      value = theClass.getConstructor().newInstance();
    }
    catch(ReflectiveOperationException ex) {
      throw new ParseException("Unable to instantiate class: " + theClass.getName());
    }
    // The object is registered before its contents are parsed, so a nested reference back to this
    // id resolves.
    insertObject(objID, value);
    return value;
  }

  /**
   * A new array of size elements and depth dimensions whose innermost component is theClass.
   */
  public Object newArrayInstance(Long objID, Class theClass, int size, int depth)
  {
    Class component = theClass;
    // A depth of 1 keeps theClass. For long at depth 2 the component is long[], so size 3 gives
    // long[3][] with null rows.
    for(int wk=1; wk<depth; wk++)
      component = component.arrayType();
    Object value = Array.newInstance(component, size);
    insertObject(objID, value);
    return value;
  }

  public void setCurrentTable(HashMap table)
  {
    pCurrentTable = table;
  }

  public HashMap getCurrentTable()
  {
    return pCurrentTable;
  }
}
