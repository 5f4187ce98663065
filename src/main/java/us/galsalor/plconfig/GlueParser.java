/*
 * Turns a tagged text description of an object graph into live Java objects. Decode reads a root
 * name and a typed body, and the rule methods below call one another recursively, choosing a
 * branch by peeking at the next token kind. Along the way they resolve type names to Class
 * objects, convert literals to the declared type, and build collections, maps, arrays or Glueable
 * objects. Each object with an id is recorded in the shared GlueParserState so that later REF
 * bodies can point back to it. Decode must run first, because it sets pDecoder and pState, which
 * the other rules read.
 */
package us.galsalor.plconfig;

import java.io.InputStream;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import us.galsalor.plconfig.glue.GlueDecoder;
import us.galsalor.plconfig.glue.GlueException;
import us.galsalor.plconfig.glue.Glueable;


class GlueParser
  implements GlueParserConstants
{
  /**
   * Package prefixes tried, in this order, when a type identifier does not load as written. For
   * example "HashMap" fails as written and as "java.lang.HashMap", then loads as
   * "java.util.HashMap".
   */
  private static final String[] sPackages = 
    new String[] { 
      "java.lang",
      "java.util",
      "us.galsalor.pipeline"
    };

  /**
   * Class objects loaded once and compared by identity (==) in SimpleValue and PrimArrayEntry to
   * classify parsed literals and target types, so they must be the same objects that the wrapper
   * keyword rules return.
   */
  private static Class sGlueable;
  private static Class sCollection;
  private static Class sMap;

  private static Class sBooleanClass;
  private static Class sByteClass;
  private static Class sShortClass; 
  private static Class sIntegerClass;
  private static Class sLongClass; 
  private static Class sFloatClass;
  private static Class sDoubleClass;
  private static Class sCharacterClass;
  private static Class sStringClass; 

  static {
    try {
      sGlueable = Class.forName("us.galsalor.plconfig.glue.Glueable");
      sCollection = Class.forName("java.util.Collection");
      sMap = Class.forName("java.util.Map");

      sBooleanClass   = Class.forName("java.lang.Boolean");      
      sByteClass      = Class.forName("java.lang.Byte");      
      sShortClass     = Class.forName("java.lang.Short");        
      sIntegerClass   = Class.forName("java.lang.Integer"); 
      sLongClass      = Class.forName("java.lang.Long");         
      sFloatClass     = Class.forName("java.lang.Float");       
      sDoubleClass    = Class.forName("java.lang.Double"); 
      sCharacterClass = Class.forName("java.lang.Character");   
      sStringClass    = Class.forName("java.lang.String");   
    }
    catch(ClassNotFoundException ex) {
      assert(false);
    }
  }

  /**
   * Only builds the exception; callers throw it themselves. The value's type is named first, then
   * the target type, e.g. "value of type (java.lang.Long) cannot be assigned to objects of type
   * (java.lang.String)".
   */
  private ParseException typeMismatch
  (
    Class tclass, 
    Class vclass
  ) 
  {
    return new ParseException
      ("Type mismatch, value of type (" + vclass.getName() + ") cannot be assigned" + 
       " to objects of type (" + tclass.getName() + ")!");
  }

  /*-- GLUE TEXT GRAMMAR -----------------------------------------------------------------------*/ 

  private GlueDecoder    pDecoder;
  /**
   * Holds the id-to-object table, creates instances for ids, and carries the field table that a
   * Glueable reads while it decodes.
   */
  private GlueParserState pState;

  /**
   * Reads the root: a name, a tag and a typed body, which may not be NULL or REF here. EOF must
   * follow, so any trailing text fails the parse. The decoder and state are stored before parsing
   * starts because nested rules such as RefBody and GlueableValues use them.
   */
  final public Object Decode
  (
   GlueDecoder dec,
   GlueParserState state
  ) 
    throws ParseException, GlueException
  {
    assert(dec != null);
    pDecoder = dec;
    
    assert(state != null); 
    pState = state;

    // The root name is parsed and thrown away; only the value is returned.
    Identifier();
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(OPEN_TAG);
    Object value = ComplexBody();
    jj_consume_token(EOF);
    return value;
  }

  /**
   * Parses one named field and returns {name, value}, where the value may be null or a
   * back-reference. MapValue and GlueableValue use it to read map entries and object fields.
   */
  final public Object[] Block() throws ParseException {
    String key = Identifier();
    Object value;
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(OPEN_TAG);
    // Peeks at the kind of the next token without consuming it. A value of -1 means no token has
    // been looked at since the last consume.
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case PRIM_BOOLEAN:
    case PRIM_BYTE:
    case PRIM_SHORT:
    case PRIM_INT:
    case PRIM_LONG:
    case PRIM_FLOAT:
    case PRIM_DOUBLE:
    case PRIM_CHAR:
    case BOOLEAN_CLASS:
    case BYTE_CLASS:
    case SHORT_CLASS:
    case INTEGER_CLASS:
    case LONG_CLASS:
    case FLOAT_CLASS:
    case DOUBLE_CLASS:
    case CHARACTER_CLASS:
    case STRING_CLASS:
    case IDENTIFIER:
      value = ComplexBody();
      break;
    case NULL:
      value = NullBody();
      break;
    case REF:
      value = RefBody();
      break;
    default:
      // Stamping this choice point with jj_gen marks it as failed at the current position, so
      // generateParseException lists its expected kinds. Consuming kind -1 can never match, so
      // that call always throws.
      jj_la1[0] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return new Object[] { key, value };
  }

  /**
   * Parses "REF", a close tag, and an object id, then returns the object already recorded under
   * that id. An id with no entry is reported, e.g. "Reference to unknown object encountered: #42".
   */
  final public Object RefBody() throws ParseException {
    jj_consume_token(REF);
    jj_consume_token(CLOSE_TAG);
    jj_consume_token(WHITE_SPACE);
    Long objID = ObjectID();
    jj_consume_token(WHITE_SPACE);
    
    Object value = pState.lookupObject(objID);
    if(value == null) 
      throw new ParseException("Reference to unknown object encountered: #" + objID);
    return value;
  }

  /**
   * An explicit null value: it consumes the tag and returns null, so the field, element or map
   * entry holds null.
   */
  final public Object NullBody() throws ParseException {
    jj_consume_token(NULL);
    jj_consume_token(CLOSE_TAG);
    jj_consume_token(WHITE_SPACE);
    return null;
  }

  /**
   * Reads the type first. A close tag then means a single object follows; an open bracket means
   * the type is an array element type and array dimensions come next.
   */
  final public Object ComplexBody() throws ParseException {
    Class theClass;
    theClass = AnyClass();
    Object value;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case CLOSE_TAG:
      value = ObjectBody(theClass);
      break;
    case OPEN_ARRAY:
      value = ArrayBody(theClass);
      break;
    default:
      jj_la1[1] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return value;
  }

  /**
   * After the id and an open body, the first token of the content decides how to build the object.
   * A literal gives a simple value, an open tag gives collection elements, an open body gives map
   * entries, and an identifier gives Glueable fields. Each kind needs at least one entry, so an
   * empty body fails.
   */
  final public Object ObjectBody
  (
    Class theClass
  ) 
    throws ParseException
  {
    jj_consume_token(CLOSE_TAG);
    jj_consume_token(WHITE_SPACE);
    Long objID = ObjectID();
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(OPEN_BODY);
    jj_consume_token(WHITE_SPACE);
    Object value;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case TRUE:
    case FALSE:
    case INT_VALUE:
    case REAL_VALUE:
    case EMPTY_STRING:
    case OPEN_STRING:
    case ENUM_DELIM:
      value = SimpleValue(theClass, objID);
      break;
    case OPEN_TAG:
      value = CollectionValues(theClass, objID);
      break;
    case OPEN_BODY:
      value = MapValues(theClass, objID);
      break;
    case IDENTIFIER:
      value = GlueableValues(theClass, objID);
      break;
    default:
      jj_la1[2] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    jj_consume_token(CLOSE_BODY);
    jj_consume_token(WHITE_SPACE);
    return value;
  }

  /**
   * Converts a parsed literal to the declared class and records the result under objID. Long
   * narrows by truncation, e.g. 300 declared as Byte becomes 44 (300 - 256), and 65 declared as
   * Character becomes 'A'. Double narrows to Float. A String matches String or an enum constant of
   * the same name; every other pairing is a type mismatch.
   */
  final public Object SimpleValue
  (
    Class theClass, 
    Long objID
  )
    throws ParseException 
  {
    Object value = Value();
    jj_consume_token(WHITE_SPACE);
    
    Object fixupvalue = null;
    // Value returns only Boolean, Long, Double or String, so vclass is always one of these four.
    Class vclass = value.getClass();
   
    if(vclass == sBooleanClass) 
      if(theClass == sBooleanClass) 
	fixupvalue = value;
      else 
	throw typeMismatch(theClass, vclass);
    else if(vclass == sLongClass) {
      Long v = (Long) value;
      
      if(theClass == sByteClass) 
	fixupvalue = new Byte(v.byteValue());
      else if(theClass == sShortClass) 
	fixupvalue = new Short(v.shortValue());
      else if(theClass == sIntegerClass) 
	fixupvalue = new Integer(v.intValue());
      else if(theClass == sLongClass) 
	fixupvalue = value;
      else if(theClass == sCharacterClass) 
	fixupvalue = new Character((char) v.intValue());
      else 
	throw typeMismatch(theClass, vclass);
    }
    else if(vclass == sDoubleClass) {
      Double v = (Double) value;

      if(theClass == sFloatClass) 
	fixupvalue = new Float(v.floatValue());
      else if(theClass == sDoubleClass) 
	fixupvalue = value;
      else 
	throw typeMismatch(theClass, vclass);
    }
    else if(vclass == sStringClass) {
      if(theClass == sStringClass) 
	fixupvalue = value;
      else if(theClass.isEnum()) {
	try {
	  // Enum.valueOf needs the exact constant name; an unknown name throws
	  // IllegalArgumentException, which is rewrapped with the enum class name.
	  fixupvalue = Enum.valueOf(theClass, (String) value);
	}
	catch(IllegalArgumentException ex) {
	  throw new ParseException
	      ("The \"" + theClass.getName() + "\" enumeration does not " + 
	       "contain " + "\"" + value + "\"!");
	}
      }
      else
	throw typeMismatch(theClass, vclass);
    }
    else 
      throw new ParseException("Interal Error in GlueParser.SimpleValue()");

    // Recording the converted value lets a later REF to this id return it.
    pState.insertObject(objID, fixupvalue);

    return fixupvalue;
  }

  /**
   * Creates the collection through the state under objID, then adds elements in text order. The
   * first element is required, and the loop stops at the first token that is not an open tag,
   * leaving the close body for ObjectBody.
   */
  final public Object CollectionValues
  (
    Class theClass, 
    Long objID
  ) 
    throws ParseException 
  {
    Object value = pState.newInstance(objID, theClass);

    entries:
    while (true) {
      CollectionValue((Collection) value);
      // The next token is only peeked, so the token that ends the loop is left for the caller to
      // consume.
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case OPEN_TAG:
        ;
        break;
      default:
        jj_la1[3] = jj_gen;
        break entries;
      }
    }
    return value;
  }

  /**
   * Each element is a tagged body without a name. Nulls and references are allowed, and each is
   * added with Collection.add, so a Set drops duplicate elements.
   */
  final public void CollectionValue
  (
    Collection value 
  ) 
    throws ParseException 
  {
    Object element; 

    jj_consume_token(OPEN_TAG);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case PRIM_BOOLEAN:
    case PRIM_BYTE:
    case PRIM_SHORT:
    case PRIM_INT:
    case PRIM_LONG:
    case PRIM_FLOAT:
    case PRIM_DOUBLE:
    case PRIM_CHAR:
    case BOOLEAN_CLASS:
    case BYTE_CLASS:
    case SHORT_CLASS:
    case INTEGER_CLASS:
    case LONG_CLASS:
    case FLOAT_CLASS:
    case DOUBLE_CLASS:
    case CHARACTER_CLASS:
    case STRING_CLASS:
    case IDENTIFIER:
      element = ComplexBody();
      break;
    case NULL:
      element = NullBody();
      break;
    case REF:
      element = RefBody();
      break;
    default:
      jj_la1[4] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    value.add(element);
  }

  /**
   * Same pattern as CollectionValues, but each entry begins with an open body token and the
   * created object is treated as a Map.
   */
  final public Object MapValues
  (
    Class theClass, 
    Long objID
  ) 
    throws ParseException 
  {
    Object value = pState.newInstance(objID, theClass);

    entries:
    while (true) {
      MapValue((Map) value);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case OPEN_BODY:
        ;
        break;
      default:
        jj_la1[5] = jj_gen;
        break entries;
      }
    }
    return value;
  }

  /**
   * An entry must hold two blocks in order, the first named "Key" and the second named "Val". Both
   * are fully parsed before their names are checked, so a wrong name is reported only after both
   * values are built. Map.put lets a later duplicate key replace an earlier value.
   */
  final public void MapValue
  (
    Map value
  ) 
    throws ParseException 
  {
    jj_consume_token(OPEN_BODY);
    jj_consume_token(WHITE_SPACE);

    Object[] key = Block();
    Object[] element = Block();
    
    jj_consume_token(CLOSE_BODY);
    jj_consume_token(WHITE_SPACE);
    
    // key[0] is the String from Identifier, so the name comparison is exact and case-sensitive.
    if(!key[0].equals("Key")) 
      {
	throw new ParseException
	  ("Was expecting \"Key\" but found " + 
	   "\"" + key[0] + "\"!");
      }

    if(!element[0].equals("Val")) 
      {
	throw new ParseException
	  ("Was expecting \"Val\" but found " + 
	   "\"" + element[0] + "\"!"); 
      }

    value.put(key[1], element[1]);
  }

  /**
   * Creates the instance, collects every named field block into a table, where a repeated name
   * keeps its last value, then hands the table to the state and calls fromGlue with the decoder. A
   * GlueException becomes a ParseException that keeps only its message.
   */
  final public Object GlueableValues
  (
    Class theClass, 
    Long objID
  ) 
    throws ParseException 
  {
    Object value = pState.newInstance(objID, theClass);

    HashMap table = new HashMap();

    entries:
    while (true) {
      GlueableValue(table);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case IDENTIFIER:
        ;
        break;
      default:
        jj_la1[6] = jj_gen;
        break entries;
      }
    }
    
    // Nested Glueable fields run their own GlueableValues, which sets their own table, while this
    // loop is still filling this table. Setting this object's table only after the loop makes it
    // current when this object's fromGlue runs.
    pState.setCurrentTable(table);
    
    try {
      ((Glueable) value).fromGlue(pDecoder);
      return value;
    }
    catch(GlueException ex) {
      throw new ParseException(ex.getMessage());
    }
  }

  final public void GlueableValue
  (
    HashMap table
  ) 
    throws ParseException 
  {
    Object[] v = Block();
    table.put(v[0], v[1]);
  }

  /**
   * Returns the identifier text as written; it serves as a field name, a type name or an enum
   * constant name.
   */
  final public String Identifier() throws ParseException {
    Token id;
    id = jj_consume_token(IDENTIFIER);
    return id.image;
  }

  /**
   * An object id is the id marker followed by an integer, returned as a Long.
   */
  final public Long ObjectID() throws ParseException {
    jj_consume_token(OBJECT_ID);
    Long objID = IntValue();
    return objID;
  }

  /**
   * The element type has already been read by ComplexBody. This reads the dimensions, the array's
   * own id and the indexed entries, then the closing body.
   */
  final public Object ArrayBody
  (
    Class theClass
  ) 
    throws ParseException 
  {
    int[] decl = ArrayDecl();
    jj_consume_token(CLOSE_TAG);
    jj_consume_token(WHITE_SPACE);
    Long objID = ObjectID();
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(OPEN_BODY);
    jj_consume_token(WHITE_SPACE);
    Object value = ArrayValue(theClass, decl[0], decl[1], objID);
    jj_consume_token(CLOSE_BODY);
    jj_consume_token(WHITE_SPACE);
    return value;
  }

  /**
   * The first bracket pair carries the length and each further empty pair adds one level of depth.
   * For example "[3][][]" gives {3, 3}: the depth starts at 1 and ArrayDepth adds two levels. A
   * negative length is rejected only after the whole declaration is parsed.
   */
  final public int[] ArrayDecl() throws ParseException {
    int depth = 1;
    jj_consume_token(OPEN_ARRAY);
    Long size = IntValue();
    jj_consume_token(CLOSE_ARRAY);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case OPEN_ARRAY:
      depth = ArrayDepth();
      break;
    default:
      jj_la1[7] = jj_gen;
      ;
    }
    if(size.intValue() < 0) 
      throw new ParseException("Illegal array size: " + size);
    return new int[] { size.intValue(), depth };
  }

  /**
   * Level counter shared by ArrayDepth and ArrayDepthLevel; ArrayDepth resets it to 1 on each
   * call.
   */
  private int pArrayDepth;

  final public int ArrayDepth() throws ParseException {
    pArrayDepth = 1;
    levels:
    while (true) {
      ArrayDepthLevel();
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case OPEN_ARRAY:
        ;
        break;
      default:
        jj_la1[8] = jj_gen;
        break levels;
      }
    }
    return pArrayDepth;
  }

  final public void ArrayDepthLevel() throws ParseException {
    jj_consume_token(OPEN_ARRAY);
    jj_consume_token(CLOSE_ARRAY);
    pArrayDepth++;
  }

  /**
   * The state creates the array from the element class, length and depth under objID. Entries name
   * their own index, so indexes left out keep the array's default values and order does not
   * matter. An index outside the length makes Array.set throw ArrayIndexOutOfBoundsException. At
   * least one entry is required.
   */
  final public Object ArrayValue
  (
    Class theClass, 
    int size, 
    int depth, 
    Long objID
  ) 
    throws ParseException 
  {
    Object value = 
      pState.newArrayInstance(objID, theClass, size, depth);

    entries:
    while (true) {
      ArrayEntry(value);
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case INT_VALUE:
        ;
        break;
      default:
        jj_la1[9] = jj_gen;
        break entries;
      }
    }
    return value;
  }

  /**
   * An entry is an index followed by a tag. The tag holds a type with either a nested array or a
   * single element, or a REF, or a NULL. The NULL branch stores nothing, so that slot keeps its
   * default value.
   */
  final public void ArrayEntry
  (
    Object value
  )
    throws ParseException 
  {
    Long idx = IntValue();
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(OPEN_TAG);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case PRIM_BOOLEAN:
    case PRIM_BYTE:
    case PRIM_SHORT:
    case PRIM_INT:
    case PRIM_LONG:
    case PRIM_FLOAT:
    case PRIM_DOUBLE:
    case PRIM_CHAR:
    case BOOLEAN_CLASS:
    case BYTE_CLASS:
    case SHORT_CLASS:
    case INTEGER_CLASS:
    case LONG_CLASS:
    case FLOAT_CLASS:
    case DOUBLE_CLASS:
    case CHARACTER_CLASS:
    case STRING_CLASS:
    // This type belongs to the entry and may differ from the array's element class; for a
    // primitive array it picks the setter in PrimArrayEntry.
    case IDENTIFIER:{
      Class theClass = AnyClass();
      switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
      case OPEN_ARRAY:
        SubArrayEntry(theClass, value, idx.intValue());
        break;
      case CLOSE_TAG:
        SimpleArrayEntry(theClass, value, idx.intValue());
        break;
      default:
        jj_la1[10] = jj_gen;
        jj_consume_token(-1);
        throw new ParseException();
      }
      break;
      }
    case REF:
      RefArrayEntry(value, idx.intValue());
      break;
    case NULL:
      NullBody();
      break;
    default:
      jj_la1[11] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * After the close tag, an open body means a bare value with no id, as used for primitives. An
   * object id means a full object that is recorded in the state and can be referenced.
   */
  final public void SimpleArrayEntry
  (
    Class theClass, 
    Object value,
    int idx
  )
    throws ParseException 
  {
    jj_consume_token(CLOSE_TAG);
    jj_consume_token(WHITE_SPACE);
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case OPEN_BODY:
      PrimArrayEntry(theClass, value, idx);
      break;
    case OBJECT_ID:
      ObjectArrayEntry(theClass, value, idx);
      break;
    default:
      jj_la1[12] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
  }

  /**
   * Stores a literal through the typed Array setter picked by the entry's primitive class,
   * truncating as needed. For example Long 70000 with type short stores 4464 (70000 - 65536). A
   * Boolean is accepted only for boolean. A String is stored with Array.set as is. Nothing is
   * recorded in the state, so these values cannot be referenced.
   */
  final public void PrimArrayEntry
  (
    Class theClass, 
    Object value,
    int idx
  )
    throws ParseException 
  {
    jj_consume_token(OPEN_BODY);
    jj_consume_token(WHITE_SPACE);
    Object element = Value();
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(CLOSE_BODY);
    jj_consume_token(WHITE_SPACE);
    
    Class vclass = element.getClass();

    // Only the primitive class objects such as Boolean.TYPE match in this chain; a wrapper class
    // given as the entry type leads to a mismatch.
    if(vclass == sBooleanClass) {
      if(theClass != Boolean.TYPE) 
	throw typeMismatch(theClass, vclass);
      Array.setBoolean(value, idx, ((Boolean) element).booleanValue());	
    }
    else if(vclass == sLongClass) {
      Long v = (Long) element;
      
      if(theClass == Byte.TYPE) 
	Array.setByte(value, idx, v.byteValue());
      else if(theClass == Short.TYPE) 
	Array.setShort(value, idx, v.shortValue());
      else if(theClass == Integer.TYPE) 
	Array.setInt(value, idx, v.intValue());
      else if(theClass == Long.TYPE) 
	Array.setLong(value, idx, v.longValue());
      else if(theClass == Character.TYPE) 
	Array.setChar(value, idx, (char) v.intValue());
      else 
	throw typeMismatch(theClass, vclass);
    }
    else if(vclass == sDoubleClass) {
      Double v = (Double) element;

      if(theClass == Float.TYPE) 
	Array.setFloat(value, idx, v.floatValue());
      else if(theClass == Double.TYPE) 
	Array.setDouble(value, idx, v.doubleValue());
      else 
	throw typeMismatch(theClass, vclass);
    }
    else 
      Array.set(value, idx, element);
  }

  /**
   * Accepts the same body forms as ObjectBody, so the element is converted or built and recorded
   * under its own id before it is placed in the slot.
   */
  final public void ObjectArrayEntry
  (
    Class theClass, 
    Object value,
    int idx
  )
    throws ParseException 
  {
    Long objID = ObjectID();
    jj_consume_token(WHITE_SPACE);
    jj_consume_token(OPEN_BODY);
    jj_consume_token(WHITE_SPACE);

    Object element;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case TRUE:
    case FALSE:
    case INT_VALUE:
    case REAL_VALUE:
    case EMPTY_STRING:
    case OPEN_STRING:
    case ENUM_DELIM:
      element = SimpleValue(theClass, objID);
      break;
    case OPEN_TAG:
      element = CollectionValues(theClass, objID);
      break;
    case OPEN_BODY:
      element = MapValues(theClass, objID);
      break;
    case IDENTIFIER:
      element = GlueableValues(theClass, objID);
      break;
    default:
      jj_la1[13] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }

    jj_consume_token(CLOSE_BODY);
    jj_consume_token(WHITE_SPACE);

    Array.set(value, idx, element);
  }

  /**
   * The nested array is parsed with its own length, depth and id and is placed whole into the
   * slot.
   */
  final public void SubArrayEntry
  (
    Class theClass, 
    Object value,
    int idx
  )
    throws ParseException 
  {
    Array.set(value, idx, ArrayBody(theClass));
  }

  /**
   * Places the previously recorded object into the slot, so one object can fill several slots or
   * sit inside its own ancestors.
   */
  final public void RefArrayEntry
  (
    Object value, 
    int idx
  )
    throws ParseException 
  {
    Array.set(value, idx, RefBody());
  }
 
  /**
   * Returns a Boolean, Long, Double or String. An enum name also comes back as a plain String and
   * becomes a constant only in SimpleValue.
   */
  final public Object Value() throws ParseException {
    Object value;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case TRUE:
    case FALSE:
      value = BooleanValue();
      break;
    case INT_VALUE:
      value = IntValue();
      break;
    case REAL_VALUE:
      value = RealValue();
      break;
    case EMPTY_STRING:
    case OPEN_STRING:
      value = StringValue();
      break;
    case ENUM_DELIM:
      value = EnumValue();
      break;
    default:
      jj_la1[14] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return value;
  }

  final public Boolean BooleanValue() throws ParseException {
    Boolean value;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case TRUE:
      value = True();
      break;
    case FALSE:
      value = False();
      break;
    default:
      jj_la1[15] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return value;
  }

  final public Boolean True() throws ParseException {
    jj_consume_token(TRUE);
    return new Boolean(true);
  }

  final public Boolean False() throws ParseException {
    jj_consume_token(FALSE);
    return new Boolean(false);
  }

  /**
   * The token text is parsed by the Long constructor; text outside the long range throws
   * NumberFormatException rather than ParseException.
   */
  final public Long IntValue() throws ParseException {
    Token num;
    num = jj_consume_token(INT_VALUE);
    return new Long(num.image);
  }

  /**
   * The token text is parsed by the Double constructor, with the same unchecked failure on text it
   * cannot parse.
   */
  final public Double RealValue() throws ParseException {
    Token real;
    real = jj_consume_token(REAL_VALUE);
    return new Double(real.image);
  }

  final public String StringValue() throws ParseException {
    String val = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case EMPTY_STRING:
      val = EmptyString();
      break;
    case OPEN_STRING:
      val = StringLiteral();
      break;
    default:
      jj_la1[16] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }
    return val;
  }

  /**
   * For example the text say \"hi\" becomes say "hi", while a backslash before any other character
   * is kept, so C:\temp stays unchanged.
   */
  final public String StringLiteral() throws ParseException {
    Token string;
    jj_consume_token(OPEN_STRING);
    string = jj_consume_token(STRING_CHARS);
    jj_consume_token(CLOSE_STRING);
    char[] chars = string.image.toCharArray();
    StringBuffer sb = new StringBuffer();
    /* drop the backslash of each escaped double quote */
    for(int i=0; i<chars.length; i++) 
      if(chars[i]!='\\' || i+1>=chars.length || chars[i+1]!='\"') 
	sb.append(chars[i]);
   
    return sb.toString();
  }

  /**
   * The empty string has its own token, so the literal rule always sees at least one character
   * between the quotes.
   */
  final public String EmptyString() throws ParseException {
    jj_consume_token(EMPTY_STRING);
    
    return "";
  }

  /**
   * Returns the name between the two delimiters as a String; it is looked up against the target
   * enum in SimpleValue.
   */
  final public String EnumValue() throws ParseException {
    String value;
    jj_consume_token(ENUM_DELIM);
    value = Identifier();
    jj_consume_token(ENUM_DELIM);
    return value;
  }

  /**
   * Keyword tokens map to fixed primitive or wrapper classes. An identifier is loaded first
   * exactly as written, then with each sPackages prefix in order, and the first class found wins.
   * If none loads, the parse fails and names the identifier.
   */
  final public Class AnyClass() throws ParseException {
    Class theClass = null;
    String qualified = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case PRIM_BOOLEAN:
      theClass = PrimBooleanClass();
      break;
    case PRIM_BYTE:
      theClass = PrimByteClass();
      break;
    case PRIM_SHORT:
      theClass = PrimShortClass();
      break;
    case PRIM_INT:
      theClass = PrimIntClass();
      break;
    case PRIM_LONG:
      theClass = PrimLongClass();
      break;
    case PRIM_FLOAT:
      theClass = PrimFloatClass();
      break;
    case PRIM_DOUBLE:
      theClass = PrimDoubleClass();
      break;
    case PRIM_CHAR:
      theClass = PrimCharClass();
      break;
    case BOOLEAN_CLASS:
      theClass = BooleanClass();
      break;
    case BYTE_CLASS:
      theClass = ByteClass();
      break;
    case SHORT_CLASS:
      theClass = ShortClass();
      break;
    case INTEGER_CLASS:
      theClass = IntegerClass();
      break;
    case LONG_CLASS:
      theClass = LongClass();
      break;
    case FLOAT_CLASS:
      theClass = FloatClass();
      break;
    case DOUBLE_CLASS:
      theClass = DoubleClass();
      break;
    case CHARACTER_CLASS:
      theClass = CharacterClass();
      break;
    case STRING_CLASS:
      theClass = StringClass();
      break;
    case IDENTIFIER:
      qualified = Identifier();
      break;
    default:
      jj_la1[17] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }

    if(theClass != null) 
      return theClass;
    
    try {
      return Class.forName(qualified);
    }
    catch(ClassNotFoundException ex) {
      for(int wk=0; wk<sPackages.length; wk++) 
	try {
	  return Class.forName(sPackages[wk] + "." + qualified);
	}
	catch(ClassNotFoundException ign) {
	  continue;
	}
    }
    
    throw new ParseException("Unable to locate class: " + qualified);
  }

  /**
   * Same lookup as AnyClass but without the primitive keywords, so a primitive type token fails
   * here.
   */
  final public Class NonPrimClass() throws ParseException {
    Class theClass = null;
    String qualified = null;
    switch ((jj_ntk==-1)?jj_ntk():jj_ntk) {
    case BOOLEAN_CLASS:
      theClass = BooleanClass();
      break;
    case BYTE_CLASS:
      theClass = ByteClass();
      break;
    case SHORT_CLASS:
      theClass = ShortClass();
      break;
    case INTEGER_CLASS:
      theClass = IntegerClass();
      break;
    case LONG_CLASS:
      theClass = LongClass();
      break;
    case FLOAT_CLASS:
      theClass = FloatClass();
      break;
    case DOUBLE_CLASS:
      theClass = DoubleClass();
      break;
    case CHARACTER_CLASS:
      theClass = CharacterClass();
      break;
    case STRING_CLASS:
      theClass = StringClass();
      break;
    case IDENTIFIER:
      qualified = Identifier();
      break;
    default:
      jj_la1[18] = jj_gen;
      jj_consume_token(-1);
      throw new ParseException();
    }

    if(theClass != null) 
      return theClass;
    
    try {
      return Class.forName(qualified);
    }
    catch(ClassNotFoundException ex) {
      for(int wk=0; wk<sPackages.length; wk++) 
	try {
	  return Class.forName(sPackages[wk] + "." + qualified);
	}
	catch(ClassNotFoundException ign) {
	  continue;
	}
    }
    
    throw new ParseException("Unable to locate class: " + qualified);
  }

  /**
   * Returns the primitive class object; boolean.class is the same object as Boolean.TYPE, which
   * the PrimArrayEntry checks rely on.
   */
  final public Class PrimBooleanClass() throws ParseException {
    jj_consume_token(PRIM_BOOLEAN);
    
    return boolean.class;
  }

  final public Class PrimByteClass() throws ParseException {
    jj_consume_token(PRIM_BYTE);

    
    return byte.class;
  }

  final public Class PrimShortClass() throws ParseException {
    jj_consume_token(PRIM_SHORT);
    
    return short.class;
  }

  final public Class PrimIntClass() throws ParseException {
    jj_consume_token(PRIM_INT);
    
    return int.class;
  }

  final public Class PrimLongClass() throws ParseException {
    jj_consume_token(PRIM_LONG);
    
    return long.class;
  }

  final public Class PrimFloatClass() throws ParseException {
    jj_consume_token(PRIM_FLOAT);
    
    return float.class;
  }

  final public Class PrimDoubleClass() throws ParseException {
    jj_consume_token(PRIM_DOUBLE);
    
    return double.class;
  }

  final public Class PrimCharClass() throws ParseException {
    jj_consume_token(PRIM_CHAR);
    
    return char.class;
  }

  /**
   * Returns the cached wrapper class so the identity checks in SimpleValue match it.
   */
  final public Class BooleanClass() throws ParseException {
    jj_consume_token(BOOLEAN_CLASS);
    
    return sBooleanClass;
  }

  final public Class ByteClass() throws ParseException {
    jj_consume_token(BYTE_CLASS);
    
    return sByteClass;
  }

  final public Class ShortClass() throws ParseException {
    jj_consume_token(SHORT_CLASS);
    
    return sShortClass;
  }

  final public Class IntegerClass() throws ParseException {
    jj_consume_token(INTEGER_CLASS);
    
    return sIntegerClass;
  }

  final public Class LongClass() throws ParseException {
    jj_consume_token(LONG_CLASS);
    
    return sLongClass;
  }

  final public Class FloatClass() throws ParseException {
    jj_consume_token(FLOAT_CLASS);
    
    return sFloatClass;
  }

  final public Class DoubleClass() throws ParseException {
    jj_consume_token(DOUBLE_CLASS);
    
    return sDoubleClass;
  }

  final public Class CharacterClass() throws ParseException {
    jj_consume_token(CHARACTER_CLASS);
    
    return sCharacterClass;
  }

  final public Class StringClass() throws ParseException {
    jj_consume_token(STRING_CLASS);
    
    return sStringClass;
  }

  /** Generated Token Manager. */
  public GlueParserTokenManager token_source;
  /** Input stream of the token manager. */
  SimpleCharStream jj_input_stream;
  /** Current token. */
  public Token token;
  /** Next token. */
  public Token jj_nt;
  /**
   * Kind of the next token, or -1 when it has not been looked at since the last consume.
   */
  private int jj_ntk;
  /**
   * Counts successful consumes, so a choice point stamped with the current count failed at the
   * current position.
   */
  private int jj_gen;
  /**
   * One slot per choice point, 19 in all, holding the jj_gen value at which that choice last
   * failed; -1 means it has not failed.
   */
  private final int[] jj_la1 = new int[19];
  /* expected token kinds per choice point, one bit per kind (0-31 and 32-63) */
  static private int[] jj_la1_0;
  static private int[] jj_la1_1;
  static {
      // Fills the two expected-kind tables once, when the class loads.
      jj_la1_0();
      jj_la1_1();
   }
   private static void jj_la1_0() {
      jj_la1_0 = new int[] {0xffff0000,0x24,0xf70a,0x2,0xffff0000,0x8,0x0,0x20,0x20,0x400,0x24,0xffff0000,0x88,0xf70a,0xf700,0x300,0x6000,0xffff0000,0xff000000,};
   }
   private static void jj_la1_1() {
      jj_la1_1 = new int[] {0xf,0x0,0x8,0x0,0xf,0x0,0x8,0x0,0x0,0x0,0x0,0xf,0x0,0x8,0x0,0x0,0x0,0x9,0x9,};
   }

  /** Constructor with InputStream. */
  public GlueParser(InputStream stream) {
     this(stream, null);
  }
  /** Constructor with InputStream and supplied encoding */
  public GlueParser(InputStream stream, String encoding) {
    // An unsupported encoding name becomes an unchecked RuntimeException, so the constructor
    // declares no checked exception.
    try { jj_input_stream = new SimpleCharStream(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source = new GlueParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    // Clearing every slot keeps expectations from an earlier parse out of error messages.
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(InputStream stream) {
     ReInit(stream, null);
  }
  /** Reinitialise. */
  public void ReInit(InputStream stream, String encoding) {
    // Reuses the existing stream and token manager for new input. pDecoder and pState are not
    // reset; Decode sets them again.
    try { jj_input_stream.ReInit(stream, encoding, 1, 1); } catch(UnsupportedEncodingException e) { throw new RuntimeException(e); }
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /** Constructor. */
  public GlueParser(Reader stream) {
    jj_input_stream = new SimpleCharStream(stream, 1, 1);
    token_source = new GlueParserTokenManager(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(Reader stream) {
    jj_input_stream.ReInit(stream, 1, 1);
    token_source.ReInit(jj_input_stream);
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /** Constructor with generated Token Manager. */
  public GlueParser(GlueParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /** Reinitialise. */
  public void ReInit(GlueParserTokenManager tm) {
    token_source = tm;
    token = new Token();
    jj_ntk = -1;
    jj_gen = 0;
    for (int i = 0; i < 19; i++) jj_la1[i] = -1;
  }

  /**
   * Advances one token, reusing a token already fetched by lookahead. On a kind mismatch it steps
   * back to the previous token, so the error reports the last good position, and records the
   * wanted kind for the message.
   */
  private Token jj_consume_token(int kind) throws ParseException {
    Token oldToken;
    if ((oldToken = token).next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    if (token.kind == kind) {
      jj_gen++;
      return token;
    }
    token = oldToken;
    jj_kind = kind;
    throw generateParseException();
  }

  /** Get the next Token. */
  public final Token getNextToken() {
    // Moves ahead one token without checking its kind and counts it as a successful consume.
    if (token.next != null) token = token.next;
    else token = token.next = token_source.getNextToken();
    jj_ntk = -1;
    jj_gen++;
    return token;
  }

  /** Get the specific Token. */
  public final Token getToken(int index) {
    // Index 0 is the current token and 1 the next. Tokens are fetched as needed and linked into
    // the list, but the current position does not move.
    Token t = token;
    for (int i = 0; i < index; i++) {
      if (t.next != null) t = t.next;
      else t = t.next = token_source.getNextToken();
    }
    return t;
  }

  /**
   * Fetches the next token if needed and caches its kind in jj_ntk without consuming it.
   */
  private int jj_ntk() {
    if ((jj_nt=token.next) == null)
      return (jj_ntk = (token.next=token_source.getNextToken()).kind);
    else
      return (jj_ntk = jj_nt.kind);
  }

  private Vector jj_expentries = new Vector();
  private int[] jj_expentry;
  private int jj_kind = -1;

  /** Generate ParseException. */
  public ParseException generateParseException() {
    // Collects the expected kinds: the kind a failed consume wanted, plus every kind allowed at
    // each choice point that failed at the current position. There are 39 kinds, and bit j of
    // jj_la1_1 stands for kind 32 + j.
    jj_expentries.removeAllElements();
    boolean[] la1tokens = new boolean[39];
    for (int i = 0; i < 39; i++) {
      la1tokens[i] = false;
    }
    if (jj_kind >= 0) {
      la1tokens[jj_kind] = true;
      jj_kind = -1;
    }
    for (int i = 0; i < 19; i++) {
      // Only choice points stamped since the last successful consume apply to the current
      // position.
      if (jj_la1[i] == jj_gen) {
        for (int j = 0; j < 32; j++) {
          if ((jj_la1_0[i] & (1<<j)) != 0) {
            la1tokens[j] = true;
          }
          if ((jj_la1_1[i] & (1<<j)) != 0) {
            la1tokens[32+j] = true;
          }
        }
      }
    }
    for (int i = 0; i < 39; i++) {
      if (la1tokens[i]) {
        jj_expentry = new int[1];
        jj_expentry[0] = i;
        jj_expentries.addElement(jj_expentry);
      }
    }
    int[][] exptokseq = new int[jj_expentries.size()][];
    for (int i = 0; i < jj_expentries.size(); i++) {
      exptokseq[i] = (int[])jj_expentries.elementAt(i);
    }
    // Each expected kind becomes a sequence of one token. The message text comes from tokenImage,
    // and the error is reported at the last successfully consumed token.
    return new ParseException(token, exptokseq, tokenImage);
  }

  /** Enable tracing. */
  final public void enable_tracing() {
  }

  /** Disable tracing. */
  final public void disable_tracing() {
  }

}
