/*
 * Stand-in for Oracle DMS's Noun, which no registry serves and a real server provides itself:
 * nouns kept by path, each holding its phase events.
 */
package oracle.dms.instrument;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Noun {

   private static final Map<String, Noun> nouns = new ConcurrentHashMap<>();

   final String path;
   final Map<String, PhaseEvent> events = new ConcurrentHashMap<>();

   private Noun(String path) {
      this.path = path;
   }

   public static Noun create(String path) {
      return nouns.computeIfAbsent(path, Noun::new);
   }

   /**
    * Stub ignores type; DMS nouns keep their type.
    */
   public static Noun create(String path, String type) {
      return create(path);
   }

   /**
    * Removes this noun and every noun under it, with their events.
    */
   public void destroy() {
      nouns.keySet().removeIf(p -> p.equals(path) || p.startsWith(path + "/"));
   }
}
