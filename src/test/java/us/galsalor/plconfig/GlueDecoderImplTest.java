/*
 * Tests decoding whole Glue documents through GlueDecoderImpl: wrappers, strings, enums and a
 * primitive array in a list; maps and linked lists with shared references; nested and two-level
 * arrays; a caller's Glueable pointing back to its parent; and bad input. Each test decodes one
 * document with the helper and checks the root it returns. Ids written as #n belong to the whole
 * document, so a later <Ref> #n yields that same instance, which the tests check with assertSame.
 * The failure tests check only that the GlueException message contains an expected fragment.
 */
package us.galsalor.plconfig;

import static org.junit.Assert.*;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import us.galsalor.plconfig.glue.GlueDecoder;
import us.galsalor.plconfig.glue.GlueException;
import us.galsalor.plconfig.glue.Glueable;

public class GlueDecoderImplTest
{
  /** A caller's Glueable class. */
  public static class Node
    implements Glueable
  {
    String name;
    Node child;
    Node parent;
    /**
     * Starts non-null so the test can see that decoding an absent title overwrites it with null.
     */
    Object missing = "unset";

    public void fromGlue(GlueDecoder decoder)
      throws GlueException
    {
      name = (String) decoder.decode("Name");
      // Name is read before the other blocks, so a node named bad fails the whole decode with this
      // message, as badInput expects.
      if("bad".equals(name))
        throw new GlueException("A node may not be named bad");
      child = (Node) decoder.decode("Child");
      // The outer node is registered under #1 before its contents are parsed (see
      // GlueParserState.newInstance), so this Ref gives the outer instance itself.
      parent = (Node) decoder.decode("Parent");
      missing = decoder.decode("Missing");
    }
  }

  private static Object decode(String text)
    throws GlueException
  {
    return new GlueDecoderImpl(new StringReader(text)).getObject();
  }

  @Test
  public void simpleValues()
    throws GlueException
  {
    // The Character block 65 decodes to 'A', -2.5e3 to -2500.0, and the escaped quotes to say
    // "hi". Thread$State names a nested class with a dollar sign.
    List list = (List) decode
      ("Root <ArrayList> #1 {\n" +
       "  <Boolean> #2 { true }\n" +
       "  <java.lang.Boolean> #3 { false }\n" +
       "  <Byte> #4 { -5 }\n" +
       "  <Short> #5 { 300 }\n" +
       "  <Integer> #6 { 70000 }\n" +
       "  <Long> #7 { 5000000000 }\n" +
       "  <Character> #8 { 65 }\n" +
       "  <Float> #9 { 1.5 }\n" +
       "  <Double> #10 { -2.5e3 }\n" +
       "  <String> #11 { \"\" }\n" +
       "  <String> #12 { \"say \\\"hi\\\"\" }\n" +
       "  <java.util.concurrent.TimeUnit> #13 { :SECONDS: }\n" +
       "  <Thread$State> #14 { :NEW: }\n" +
       "  <boolean[2]> #15 { 0 <boolean> { true } 1 <boolean> { false } }\n" +
       "}\n");
    // Only the first 13 scalar elements are compared here, because List equality would compare the
    // boolean array at index 13 by identity.
    assertEquals(Arrays.asList(true, false, (byte) -5, (short) 300, 70000, 5000000000L, 'A',
                               1.5f, -2500.0, "", "say \"hi\"", TimeUnit.SECONDS,
                               Thread.State.NEW),
                 list.subList(0, 13));
    assertArrayEquals(new boolean[] { true, false }, (boolean[]) list.get(13));
  }

  @Test
  public void collectionsAndMaps()
    throws GlueException
  {
    // Each map entry is a brace group of Key then Val, and the second entry's value refers back to
    // #3, the LinkedList.
    Map map = (Map) decode
      ("Root <HashMap> #1 {\n" +
       "  {\n" +
       "    Key <String> #2 { \"list\" }\n" +
       "    Val <LinkedList> #3 {\n" +
       "      <Integer> #4 { 1 }\n" +
       "      <String> #5 { \"two\" }\n" +
       "      <Null>\n" +
       "      <Ref> #5\n" +
       "    }\n" +
       "  }\n" +
       "  {\n" +
       "    Key <Integer> #6 { 7 }\n" +
       "    Val <Ref> #3\n" +
       "  }\n" +
       "}\n");
    List list = (List) map.get("list");
    assertEquals(Arrays.asList(1, "two", null, "two"), list);
    assertSame(list.get(1), list.get(3));
    assertSame(list, map.get(7));
  }

  @Test
  public void arrays()
    throws GlueException
  {
    // The int[3] block fills only indices 0 and 2, so index 1 keeps the default 0. long[3][]
    // yields a long[][] of length 3.
    Object[] root = (Object[]) decode
      ("Root <Object[3]> #1 {\n" +
       "  0 <int[3]> #2 { 0 <int> { 7 } 2 <int> { -1 } }\n" +
       "  1 <String[2]> #3 { 0 <String> #4 { \"a\" } 1 <String> { \"b\" } }\n" +
       "  2 <long[3][]> #5 {\n" +
       "    0 <long[2]> #6 { 0 <long> { 1 } 1 <long> { 2 } }\n" +
       "    1 <Null>\n" +
       "    2 <Ref> #6\n" +
       "  }\n" +
       "}\n");
    assertArrayEquals(new int[] { 7, 0, -1 }, (int[]) root[0]);
    assertArrayEquals(new String[] { "a", "b" }, (String[]) root[1]);
    long[][] twoLevel = (long[][]) root[2];
    assertEquals(3, twoLevel.length);
    assertArrayEquals(new long[] { 1, 2 }, twoLevel[0]);
    assertNull(twoLevel[1]);
    assertSame(twoLevel[0], twoLevel[2]);
  }

  @Test
  public void glueableObjects()
    throws GlueException
  {
    Node outer = (Node) decode
      ("Root <us.galsalor.plconfig.GlueDecoderImplTest$Node> #1 {\n" +
       "  Name <String> #2 { \"outer\" }\n" +
       "  Child <us.galsalor.plconfig.GlueDecoderImplTest$Node> #3 {\n" +
       "    Name <String> #4 { \"inner\" }\n" +
       "    Parent <Ref> #1\n" +
       "  }\n" +
       "}\n");
    assertEquals("outer", outer.name);
    assertEquals("inner", outer.child.name);
    assertSame(outer, outer.child.parent);
    assertNull(outer.child.child);
    // No Missing block exists, so decode returns null and replaces the "unset" default.
    assertNull(outer.missing);
  }

  private static void assertFails(String text, String message)
  {
    try {
      decode(text);
      // fail throws an AssertionError, not a GlueException, so it passes the catch and fails the
      // test whenever decoding succeeds.
      fail("decoded: " + text);
    }
    catch(GlueException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains(message));
    }
  }

  @Test
  public void badInput()
  {
    assertFails("Root <ArrayList> #1 {\n}\n", "line 2, column 1");
    assertFails("Root <ArrayList> #1 { % }\n", "Lexical error at line 1, column 23");
    assertFails("Root <Integer> #1 { 1.5 }\n",
                "value of type (java.lang.Double) cannot be assigned to objects of type " +
                "(java.lang.Integer)");
    assertFails("Root <NoSuchThing> #1 { 1 }\n", "Unable to locate class: NoSuchThing");
    // An interface has no constructor, so instantiation fails with this message.
    assertFails("Root <java.util.List> #1 { <Integer> #2 { 1 } }\n",
                "Unable to instantiate class: java.util.List");
    assertFails("Root <java.util.concurrent.TimeUnit> #1 { :WEEKS: }\n",
                "does not contain \"WEEKS\"");
    assertFails("Root <ArrayList> #1 { <Ref> #9 }\n",
                "Reference to unknown object encountered: #9");
    // Map entries must begin with Key.
    assertFails("Root <HashMap> #1 { { Name <String> #2 { \"a\" } Val <Null> } }\n",
                "Was expecting \"Key\" but found \"Name\"");
    assertFails("Root <us.galsalor.plconfig.GlueDecoderImplTest$Node> #1 {\n" +
                "  Name <String> #2 { \"bad\" }\n" +
                "}\n",
                "A node may not be named bad");
  }
}
