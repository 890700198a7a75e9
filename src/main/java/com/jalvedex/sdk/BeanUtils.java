/*
 * Reads and writes bean-style properties by reflection along dot-separated paths. Each segment
 * becomes a getter or setter name through capitalize. Intermediate segments are walked with
 * getSimpleProperty, and a null step ends the walk. Failures are printed or swallowed, never
 * thrown.
 */
package com.jalvedex.sdk;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public final class BeanUtils
{
  private static final Object[] EMPTY_ARGS = new Object[0];
  private static final Pattern DOT_PATTERN = Pattern.compile("\\.");

  /**
   * Only the first character is upper-cased, so "userName" becomes "UserName"; a null, empty or
   * already-capitalized name comes back unchanged.
   */
  public static String capitalize(String name) {
    if (StringUtils.isEmpty(name))
      return name;
    if (Character.isUpperCase(name.charAt(0)))
      return name;
    return name.substring(0, 1).toUpperCase() + name.substring(1);
  }

  public static Object getProperty(Object obj, String path) {
    Object instance = null;
    if (obj == null)
      return null;
    try
    {
      if (path != null) {
        // "a.b" splits into ["a", "b"]. The walk starts from obj on the first segment and returns
        // null as soon as any getter is absent or yields null.
        String[] names = DOT_PATTERN.split(path);
        for (int j = 0; j < names.length; ++j) {
          String name = names[j];
          if (j == 0)
            instance = obj;
          if ((instance = getSimpleProperty(instance, name)) != null)
            continue;
          return null;
        }
      }
    }
    catch (Exception e) {
      e.printStackTrace();
      instance = null;
    }return instance;
  }

  public static Object getSimpleProperty(Object obj, String name) {
    if ((obj == null) || (name == null))
      return null;
    try
    {
      String getterName = "get" + capitalize(name);
      Method[] methods = obj.getClass().getMethods();
      // The first public method with a matching name is invoked with no arguments. An exception
      // from it is printed, and the result is null.
      for (Method method : methods)
        if (method.getName().equals(getterName))
          return method.invoke(obj, EMPTY_ARGS);
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  public static void setProperty(Object obj, String path, int value) {
    try {
      // The int is turned into a string by JsonObject.numberToString and passed to the String
      // overload, which parses it back into setter arguments.
      setProperty(obj, path, JsonObject.numberToString(Integer.valueOf(value)));
    }
    catch (JsonException e) {
      e.printStackTrace();
    }
  }

  public static void setProperty(Object obj, String path, String value) {
    try {
      if ((obj == null) || (path == null)) {
        return;
      }
      String[] names = DOT_PATTERN.split(path);
      Object instance = obj;
      for (int j = 0; j < names.length; ++j) {
        String name = names[j];
        // Every segment but the last is read through its getter, and only the last is written, so
        // "a.b" sets b on the object returned by getA().
        if (j < names.length - 1) {
          if ((instance = getSimpleProperty(instance, name)) == null)
            return;
        }
        else
          setSimpleProperty(instance, name, value);
      }
    }
    catch (Exception e)
    {
    }
  }

  public static void setSimpleProperty(Object obj, String name, String value) {
    try {
      if ((obj == null) || (name == null))
        return;
      String setterName = "set" + capitalize(name);
      Method[] methods = obj.getClass().getMethods();
      for (Method method : methods) {
        if (method.getName().equals(setterName)) {
          // The parsed arguments are tried against each method with the setter's name in turn. The
          // first call that succeeds ends the search, and a failing overload falls through to the
          // next.
          Object[] args = HttpJsonUtils.parseJsonAsArray(value);
          try {
            method.invoke(obj, args);
            return;
          } catch (Exception e) {
          }
        }
      }
    }
    catch (Exception e)
    {
    }
  }
}
